/*
 * Stand-in for the Apptentive feedback SDK (1.x API), which no registry serves. It keeps the
 * agent's e-mail and the events the app engages. It has no feedback service, so no message centre
 * to show; the count of unread replies is whatever {@link #setUnreadMessageCount} last set (0).
 */
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Apptentive {

    private static String initialUserEmail;
    private static final List<String> engagedEvents = new ArrayList<>();
    private static int messageCenterRequests;
    private static int unreadMessageCount;

    public static void onStart(Activity activity) {
        // The SDK counts sessions here; the stand-in has no session to keep.
    }

    public static void onStop(Activity activity) {
    }

    public static synchronized void setInitialUserEmail(Context context, String email) {
        initialUserEmail = email;
    }

    public static synchronized String getInitialUserEmail() {
        return initialUserEmail;
    }

    /**
     * Records the event. No interaction is configured for it, so nothing is shown: false.
     */
    public static synchronized boolean engage(Activity activity, String event) {
        engagedEvents.add(event);
        return false;
    }

    public static synchronized List<String> getEngagedEvents() {
        return new ArrayList<>(engagedEvents);
    }

    /**
     * Records the request. Without the feedback service there is no message centre to show: false.
     */
    public static synchronized boolean showMessageCenter(Activity activity) {
        messageCenterRequests++;
        return false;
    }

    public static synchronized int getMessageCenterRequests() {
        return messageCenterRequests;
    }

    /**
     * The replies the feedback service would hold unread for this user.
     */
    public static synchronized int getUnreadMessageCount(Context context) {
        return unreadMessageCount;
    }

    /**
     * Plays the feedback service: sets how many of its replies are unread.
     */
    public static synchronized void setUnreadMessageCount(int count) {
        unreadMessageCount = count;
    }
}
