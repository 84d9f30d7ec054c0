/*
 * Stand-in for the Apptentive feedback SDK (1.x API), which no registry serves. Like the SDK it
 * keeps its state on the device (its own preferences): the agent's e-mail, the events the app
 * engages, how often the message centre was asked for, and the replies the feedback service
 * delivered that are still unread. Without that service it has no message centre to show.
 */
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Apptentive {

    private static final String EVENTS = "engaged_events";
    private static final String UNREAD = "unread_replies";

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("apptentive", Context.MODE_PRIVATE);
    }

    private static List<String> list(Context context, String key) {
        String value = store(context).getString(key, "");
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    private static void add(Context context, String key, String item) {
        List<String> items = list(context, key);
        items.add(item.replace('\n', ' '));
        store(context).edit().putString(key, String.join("\n", items)).apply();
    }

    public static void onStart(Activity activity) {
        // The SDK counts sessions here; the stand-in has no session to keep.
    }

    public static void onStop(Activity activity) {
    }

    public static void setInitialUserEmail(Context context, String email) {
        store(context).edit().putString("initial_user_email", email).apply();
    }

    public static String getInitialUserEmail(Context context) {
        return store(context).getString("initial_user_email", null);
    }

    /**
     * Records the event. No interaction is configured for it, so nothing is shown: false.
     */
    public static boolean engage(Activity activity, String event) {
        add(activity, EVENTS, event);
        return false;
    }

    public static List<String> getEngagedEvents(Context context) {
        return list(context, EVENTS);
    }

    /**
     * Records the request. Without the feedback service there is no message centre to show: false.
     */
    public static boolean showMessageCenter(Activity activity) {
        store(activity).edit().putInt("message_center_requests", getMessageCenterRequests(activity) + 1).apply();
        return false;
    }

    public static int getMessageCenterRequests(Context context) {
        return store(context).getInt("message_center_requests", 0);
    }

    /**
     * Plays the feedback service delivering a reply to this user; it stays unread.
     */
    public static void deliverReply(Context context, String reply) {
        add(context, UNREAD, reply);
    }

    public static int getUnreadMessageCount(Context context) {
        return list(context, UNREAD).size();
    }
}
