/*
 * Builds and posts status-bar notifications from push message bundles. NotificationHandle reads
 * the message type and the string fields r1, r2 and r3 (plus a phone or email for some types). It
 * puts message, agent and client ids into a base Intent and hands that Intent to the builder
 * method for the type. Each builder starts from createBuilder and adds content, button and delete
 * PendingIntents that target SplashScreenActivity or NotificationReceiver; setNotification then
 * posts the result under the client id parsed as an int. Every PendingIntent takes a fresh request
 * code from getRequestCode, whose counter is kept in SharedPreferences. Some types also queue the
 * client id for removal and announce it with a local broadcast.
 */
package com.jalvivex.agent;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalvivex.agent.activity.SplashScreenActivity;
import com.jalvivex.agent.commons.Consistent;
import com.jalvivex.agent.model.MessageType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Notifications {
    /**
     * Used as the prefix of the request-code preferences file name, and as an extra key on the
     * base Intent whose value is GCM.
     */
    public static final String TAG = "com.jalvivex.agent.Notifications";

    /**
     * Action set on the base Intent built in NotificationHandle. AddDeleteContent replaces it for
     * dismiss broadcasts, so the receiver can tell a dismissal from a button press by the action
     * alone.
     */
    public static final String GCM = "com.jalvivex.agent.Notifications.GCM";
    public static final String CLIENT_ID_KEY = "com.jalvivex.agent.Notifications.CLIENT_ID";
    public static final String EMAIL_KEY = "com.jalvivex.agent.Notifications.EMAIL_KEY";
    public static final String PHONE_KEY = "com.jalvivex.agent.Notifications.PHONE_KEY";
    public static final String CLIENT_NAME_KEY = "com.jalvivex.agent.Notifications.CLIENT_NAME_KEY";
    public static final String MESSAGE_TYPE_KEY = "com.jalvivex.agent.Notifications.MESSAGE_TYPE";
    public static final String AGENT_ID = "com.jalvivex.agent.Notifications.AGENT_ID";
    public static final String MESSAGE_ID = "com.jalvivex.agent.Notifications.MESSAGE_ID";
    /**
     * Value for BUTTON_ACTION_KEY that only UpdateRequired sends, both from its Download button
     * and from a tap on the notification body.
     */
    public static final String ACTION_DOWNLOAD = "download";

    /**
     * Extra key that NotificationReceiver broadcasts carry to say which button was pressed; its
     * values are the ACTION_* strings below.
     */
    public static final String BUTTON_ACTION_KEY = "com.jalvivex.agent.BUTTON_ACTION_KEY";
    public static final String ACTION_IGNORE = "ignore";
    public static final String ACTION_SNOOZE = "snooze";
    public static final String ACTION_CALL = "call_now";
    public static final String ACTION_YES = "yes";
    public static final String ACTION_NO = "no";
    public static final String ACTION_RETURN = "return_client";
    public static final String ACTION_SET_REMINDER = "set_reminder";
    public static final String ACTION_EMAIL = "email_client";
    public static final String ACTION_CALL_JALVIVEX = "call_jalvivex";

    /**
     * Local broadcast action sent by SendRemoveClientBroadcast. It carries the package name as a
     * category and the client id under CLIENT_ID_KEY.
     */
    public static final String ACTION_CLIENT_IS_REMOVED = "com.jalvivex.agent.Notifications.ACTION_CLIENT_IS_REMOVED";
    public static final String ACTION_DELETE_NOTIFICATION = "com.jalvivex.agent.Notifications.ACTION_DELETE_NOTIFICATION";

    /**
     * Returns a new request code on each call by reading, incrementing and storing a counter, so
     * the first call ever returns 1, then 2, and so on. Android treats two PendingIntents whose
     * Intents differ only in extras as the same one, so the distinct code keeps each button's
     * extras apart. The method is synchronized on the class so two threads in the process cannot
     * read the same stored value. commit() writes before returning, so the next call sees the new
     * value. Past Integer.MAX_VALUE the int increment wraps to Integer.MIN_VALUE.
     */
    static synchronized int getRequestCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TAG + ".RequestCode", Context
                .MODE_PRIVATE);
        int requestCode = preferences.getInt("requestCode", 0);
        requestCode++;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("requestCode", requestCode);
        editor.commit();
        return requestCode;
    }

    /**
     * Dispatches one push message to the builder method for its type, and posts the result with
     * client_id as the notification id. A later message for the same client therefore replaces the
     * earlier notification. A type that matches no branch posts nothing. Every field is read with
     * a default, so a missing key yields "" rather than null.
     */
    public static void NotificationHandle(Context context, MessageType mType, Bundle bundle) {
        Notification notification = null;
        String message_id = bundle.getString("message_id", "");
        String agent_id = bundle.getString("agent_id", "");
        String client_id = bundle.getString("client_id", "0");//keep client_id to prevent exception
        // The base Intent has no target class yet. Each builder copies it and sets the class for
        // SplashScreenActivity or NotificationReceiver, so the extras added here reach every
        // button, tap and dismiss action.
        Intent mIntent = new Intent();
        mIntent.setAction(GCM);
        mIntent.putExtra(TAG, GCM);
        mIntent.putExtra(MESSAGE_ID, message_id);
        mIntent.putExtra(MESSAGE_TYPE_KEY, mType.getCode());
        mIntent.putExtra(AGENT_ID, agent_id);
        mIntent.putExtra(CLIENT_ID_KEY, client_id);
        mIntent.putExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", "system_level");

        // N1 to N3 and N13 share the Call Now layout. CallNowNotification itself shows Ignore only
        // for N3, and Snooze for the others routed here.
        if (MessageType.isN1_N3(mType)
                || MessageType.isN13(mType)) {
            //Call Now notification
            String title = bundle.getString("r1", "");
            String holder = bundle.getString("r2", "");
            String text = bundle.getString("r3", "");
            String client_phone = bundle.getString("p", "");
            notification = CallNowNotification(context, mType, title, holder, text, client_phone, mIntent);
            setNotification(context, client_id, notification);

        } else if (MessageType.isN9_N11(mType)) {
            //321 notification
            String message = bundle.getString("r1", "");
            String address = bundle.getString("r2", "");
            notification = ThreeTwoOneNotification(context, message, address, mIntent);
            setNotification(context, client_id, notification);

        } else if (MessageType.is4HrRef(mType) || MessageType.isN6(mType)) {
            //4hr Failed or client returned notification
            String text;
            if (MessageType.is4HrRef(mType)) {
                //4hr Failed notification
                text = bundle.getString("r2", "");
                notification = FourHRFailedNotification(context,
                        bundle.getString("r1", ""),
                        text, mIntent);
            } else {
                //client returned
                text = bundle.getString("r2", "");
                notification = ClientReturned(context,
                        bundle.getString("r1", ""),
                        text, mIntent);
            }
            setNotification(context, client_id, notification);
            SendRemoveClientBroadcast(context, client_id);

        } else if (MessageType.isN7(mType)) {
            //Appointment Reminder
            String title = bundle.getString("r1", "");
            String holder = bundle.getString("r2", "");
            String text = bundle.getString("r3", "");
            String client_email = bundle.getString("e", "");
            notification = AppointReminder(context, title, holder, text, client_email, mIntent);
            setNotification(context, client_id, notification);

        } else if (MessageType.isN5(mType)
                || MessageType.isN8(mType)) {
            //update message notifications
            String title = bundle.getString("r1", "");
            String text = bundle.getString("r2", "");
            notification = UpdateFollowUp(context, title, text, mIntent);
            setNotification(context, client_id, notification);

        } else if (MessageType.isN12(mType)) {
            //day Methodology notification
            String title = bundle.getString("r1", "");
            String holder = bundle.getString("r2", "");
            String text = bundle.getString("r3", "");
            notification = DayMethodology(context, title, holder, text, mIntent);
            setNotification(context, client_id, notification);

        } else if (MessageType.isAR(mType)) {
            String title = bundle.getString("r1", "");
            String holder = bundle.getString("r2", "");
            String text = bundle.getString("r3", "");
            notification = AR(context, title, holder, text, mIntent);
            setNotification(context, client_id, notification);

        } else if (MessageType.isUpdateRequired(mType)) {
            String title = bundle.getString("r1", "");
            String holder = bundle.getString("r2", "");
            String text = bundle.getString("r3", "");
            notification = UpdateRequired(context, title, holder, text, mIntent);
            setNotification(context, client_id, notification);

        }
    }

    /**
     * Builds the update-required notification. The collapsed view shows holder and text; when
     * expanded, the InboxStyle shows title above those two lines. One one-shot download
     * PendingIntent serves both the Download button and a tap on the body, so either path delivers
     * the same ACTION_DOWNLOAD broadcast to NotificationReceiver. The second button sends
     * ACTION_CALL_JALVIVEX.
     */
    public static Notification UpdateRequired(Context context,
                                              String title, String holder,
                                              String text, Intent intent) {

        NotificationCompat.Builder mBuilder = createBuilder(context);
        // The dismiss action is built from the base Intent. AddDeleteContent sets its own class
        // and action, so the missing target here does not matter.
        mBuilder = AddDeleteContent(context, mBuilder, intent);
        PendingIntent downloadPIntent = PendingIntent.getBroadcast(
                context, getRequestCode(context),
                new Intent(intent).setClass(context, NotificationReceiver.class).
                        putExtra(BUTTON_ACTION_KEY, ACTION_DOWNLOAD), PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentTitle(holder).setContentText(text)
                .setStyle(new NotificationCompat
                        .InboxStyle()
                        .setBigContentTitle(title)
                        .addLine(holder)
                        .addLine(text))
                .addAction(R.drawable.ic_file_download, context.getString(R.string.download_now),
                        downloadPIntent)
                .addAction(R.drawable.ic_action_call, context.getString(R.string.call_jalvivex),
                        PendingIntent.getBroadcast(
                                context, getRequestCode(context),
                                new Intent(intent).setClass(context,
                                        NotificationReceiver.class).
                                        putExtra(BUTTON_ACTION_KEY, ACTION_CALL_JALVIVEX), PendingIntent.FLAG_ONE_SHOT))
                .setContentIntent(downloadPIntent)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX);

        return mBuilder.build();
    }

    /**
     * Builds a yes/no prompt. The No and Yes buttons each send their own one-shot broadcast to
     * NotificationReceiver with ACTION_NO or ACTION_YES, and tapping the body opens
     * SplashScreenActivity in a cleared new task. The collapsed and expanded text follow the same
     * holder/text/title layout as UpdateRequired.
     */
    public static Notification AR(Context context,
                                  String title, String holder, String text, Intent intent) {
        NotificationCompat.Builder mBuilder = createBuilder(context);
        mBuilder = AddDeleteContent(context, mBuilder, intent);
        mBuilder.setContentTitle(holder).setContentText(text)
                .setStyle(new NotificationCompat
                        .InboxStyle()
                        .setBigContentTitle(title)
                        .addLine(holder)
                        .addLine(text))
                .addAction(R.drawable.ic_action_cancel, context.getString(R.string.no), PendingIntent
                        .getBroadcast(context, getRequestCode(context),
                                new Intent(intent).
                                        setClass(context, NotificationReceiver.class).
                                        putExtra(BUTTON_ACTION_KEY, ACTION_NO), PendingIntent.FLAG_ONE_SHOT))
                .addAction(R.drawable.ic_action_accept, context.getString(R.string.yes), PendingIntent.getBroadcast(
                        context, getRequestCode(context),
                        new Intent(intent).setClass(context, NotificationReceiver.class)
                                .putExtra(BUTTON_ACTION_KEY, ACTION_YES)
                        , PendingIntent.FLAG_ONE_SHOT))
                .setContentIntent(PendingIntent.getActivity(
                        context, getRequestCode(context),
                        new Intent(intent).setClass(context, SplashScreenActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        , PendingIntent.FLAG_ONE_SHOT))
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX);
        return mBuilder.build();
    }

    /**
     * Appends client_id to the list kept in the Consistent app host under the removal-flag key,
     * creating a one-slot list if none is stored yet. It then announces the removal to local
     * receivers. The id is appended without a duplicate check, so the same client can appear more
     * than once. The value read back is cast to ArrayList<String> without a type check.
     */
    public static void SendRemoveClientBroadcast(Context context, String client_id) {
        ArrayList<String> mList = (ArrayList<String>) Consistent.getInstance(context)
                .getAppHost()
                .get("com.jalvivex.agent.commons.CLIENT_SHOULD_BE_REMOVE_FLAG_KEY");

        if (mList == null)
            mList = new ArrayList<>(1);
        mList.add(client_id);
        // The list is put back after the append, so a freshly created list gets stored and later
        // calls find it.
        Consistent.getInstance(context)
                .getAppHost().put("com.jalvivex.agent.commons.CLIENT_SHOULD_BE_REMOVE_FLAG_KEY", mList);
        // LocalBroadcastManager delivers only to receivers registered in this process. Listeners
        // read the id from CLIENT_ID_KEY.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent().setAction(ACTION_CLIENT_IS_REMOVED)
                        .addCategory(context.getPackageName()).putExtra(CLIENT_ID_KEY, client_id)
        );
    }

    /**
     * Builds the Call Now notification. Every action derives from mIntent, which targets
     * NotificationReceiver and carries the client phone under PHONE_KEY, so the Call button and
     * the receiver have the number to dial. The left button depends on the type: N3 gets Ignore,
     * and any other type routed here gets Snooze. The right button is always Call Now.
     */
    public static Notification CallNowNotification(Context context,
                                                   MessageType messageType,
                                                   String title,
                                                   String holder,
                                                   String text,
                                                   String client_phone,
                                                   Intent intent) {
        NotificationCompat.Builder mBuilder = createBuilder(context);
        Intent mIntent = new Intent(intent).setClass(context, NotificationReceiver.class).putExtra(PHONE_KEY,
                client_phone);

        mBuilder = AddDeleteContent(context, mBuilder, mIntent);

        // Copied from mIntent rather than from intent, so the activity also receives PHONE_KEY.
        Intent mainActivityIntent = new Intent(mIntent)
                .setClass(context, SplashScreenActivity.class);

        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        mBuilder.setContentTitle(holder).setContentText(text)
                .setStyle(new NotificationCompat
                        .InboxStyle()
                        .setBigContentTitle(title)
                        .addLine(holder)
                        .addLine(text));
        if (MessageType.isN3(messageType)) {
            mBuilder.addAction(R.drawable.ic_action_cancel,
                    context.getString(R.string.ignore), PendingIntent.
                            getBroadcast(context, getRequestCode(context),
                                    new Intent(mIntent).putExtra(BUTTON_ACTION_KEY, ACTION_IGNORE),
                                    PendingIntent.FLAG_ONE_SHOT));
        } else {
            mBuilder.addAction(R.drawable.ic_action_alarms, context.getString(R.string.notificationSnooze), PendingIntent
                    .getBroadcast(context, getRequestCode(context),
                            new Intent(mIntent).putExtra(BUTTON_ACTION_KEY, ACTION_SNOOZE),
                            PendingIntent.FLAG_ONE_SHOT));
        }

        mBuilder.addAction(R.drawable.ic_action_call, context.getString(R.string.call_now),
                PendingIntent.getBroadcast(
                        context,
                        getRequestCode(context),
                        new Intent(mIntent).
                                putExtra(BUTTON_ACTION_KEY, ACTION_CALL),
                        PendingIntent.FLAG_ONE_SHOT));

        // Unlike the other builders, this content tap uses only NEW_TASK and CLEAR_TASK, without
        // CLEAR_TOP.
        mBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                getRequestCode(context),
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_ONE_SHOT));
        return mBuilder.build();
    }

    /**
     * Builds a plain high-priority message with no style or buttons. Tapping it opens
     * SplashScreenActivity in a cleared new task, and the dismiss action is attached last, just
     * before build().
     */
    public static Notification FourHRFailedNotification(Context context,
                                                        String title, String content, Intent intent) {

        NotificationCompat.Builder mBuilder = createBuilder(context);
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE).setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                getRequestCode(context),
                new Intent(intent)
                        .setClass(context, SplashScreenActivity.class).
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_ONE_SHOT));
        return AddDeleteContent(context, mBuilder, intent).build();
    }

    /**
     * Builds a plain high-priority message like FourHRFailedNotification. Its tap target is a
     * SplashScreenActivity copy of the base Intent launched in a cleared new task.
     */
    public static Notification ClientReturned(Context context,
                                              String title, String text, Intent intent) {
        NotificationCompat.Builder mBuilder = createBuilder(context);
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE).setContentTitle(title).setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        Intent mainActivityIntent = new Intent(intent)
                .setClass(context, SplashScreenActivity.class);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                getRequestCode(context),
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_ONE_SHOT));
        return AddDeleteContent(context, mBuilder, intent).build();
    }

    /**
     * Builds the appointment reminder. Each action copies mIntent, which targets
     * NotificationReceiver and carries the client email under EMAIL_KEY, so the Email button can
     * address the client. The Snooze and Email buttons send ACTION_SNOOZE and ACTION_EMAIL. The
     * body tap opens SplashScreenActivity, and the email extra travels with it.
     */
    public static Notification AppointReminder(Context context,
                                               String title, String holder, String text,
                                               String email, Intent intent) {
        NotificationCompat.Builder mBuilder;
        Intent mIntent;
        mIntent = new Intent(intent).setClass(context, NotificationReceiver.class)
                .putExtra(EMAIL_KEY, email);

        mBuilder = createBuilder(context);
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE).setContentTitle(holder)
                .setContentText(text).setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat
                        .InboxStyle()
                        .setBigContentTitle(title)
                        .addLine(holder)
                        .addLine(text))
                .addAction(R.drawable.ic_action_alarms, context.getString(R.string.notificationSnooze),
                        PendingIntent.getBroadcast(
                                context, getRequestCode(context),
                                new Intent(mIntent).putExtra(BUTTON_ACTION_KEY, ACTION_SNOOZE),
                                PendingIntent.FLAG_ONE_SHOT))
                .addAction(R.drawable.ic_action_email, context.getString(R.string.notificationEmail),
                        PendingIntent.getBroadcast(
                                context, getRequestCode(context),
                                new Intent(mIntent).putExtra(BUTTON_ACTION_KEY, ACTION_EMAIL),
                                PendingIntent.FLAG_ONE_SHOT))
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        getRequestCode(context),
                        new Intent(mIntent).setClass(context, SplashScreenActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_ONE_SHOT));
        return AddDeleteContent(context, mBuilder, mIntent).build();
    }

    /**
     * Builds a plain high-priority update message whose tap opens SplashScreenActivity in a
     * cleared new task.
     */
    public static Notification UpdateFollowUp(Context context, String title, String text, Intent intent) {
        Intent mainActivityIntent = new Intent(intent)
                .setClass(context, SplashScreenActivity.class);
        NotificationCompat.Builder mBuilder = createBuilder(context);
        mBuilder.setContentTitle(title).setContentText(text).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                getRequestCode(context),
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent
                        .FLAG_ONE_SHOT));
        // The dismiss action is built from the activity Intent. AddDeleteContent resets its flags
        // to 0 and its class to NotificationReceiver, so neither the activity flags nor the
        // activity target carry over.
        return AddDeleteContent(context, mBuilder, mainActivityIntent).build();
    }

    /**
     * NotificationHandle passes r2 as content and r3 as to. Those two lines fill the collapsed
     * view and the expanded InboxStyle under title. The two buttons broadcast ACTION_RETURN and
     * ACTION_SET_REMINDER to NotificationReceiver, and the body tap opens SplashScreenActivity.
     */
    public static Notification DayMethodology(Context context, String title, String content, String to, Intent intent) {
        NotificationCompat.Builder mBuilder = createBuilder(context);

        mBuilder.setContentTitle(content).setContentText(to)
                .setStyle(new NotificationCompat
                        .InboxStyle()
                        .setBigContentTitle(title)
                        .addLine(content)
                        .addLine(to))
                .addAction(R.drawable.ic_action_discard, context.getString(R.string.return_client),
                        PendingIntent.getBroadcast(
                                context, getRequestCode(context),
                                new Intent(intent).setClass(context, NotificationReceiver.class).
                                        putExtra(
                                                BUTTON_ACTION_KEY, ACTION_RETURN),
                                PendingIntent.FLAG_ONE_SHOT))
                .addAction(R.drawable.ic_action_add_alarm, context.getString(R.string.set_reminder), PendingIntent
                        .getBroadcast(context, getRequestCode(context)
                                , new Intent(intent).setClass(context, NotificationReceiver.class)
                                .putExtra(BUTTON_ACTION_KEY, ACTION_SET_REMINDER), PendingIntent.FLAG_ONE_SHOT))
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        getRequestCode(context),
                        new Intent(intent).setClass(context,
                                SplashScreenActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        , PendingIntent.FLAG_ONE_SHOT))
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL);
        return AddDeleteContent(context, mBuilder, intent).build();
    }

    /**
     * NotificationHandle passes the message as title and the address as content. No buttons are
     * added, so the only actions are the body tap into SplashScreenActivity and the dismiss
     * broadcast.
     */
    public static Notification ThreeTwoOneNotification(Context context,
                                                       String title, String content, Intent intent) {
        NotificationCompat.Builder mBuilder = createBuilder(context);
        Intent mainActivityIntent = new Intent(intent)
                .setClass(context, SplashScreenActivity.class);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle(title).setContentText(content);
        // A fresh copy receives the launch flags, so mainActivityIntent itself keeps none.
        mBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                getRequestCode(context),
                new Intent(mainActivityIntent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_ONE_SHOT));
        return AddDeleteContent(context, mBuilder, intent).build();
    }

    /**
     * Returns the base builder every notification starts from. It plays the raw notification sound
     * through an android.resource URI built from the package name and resource id, and flashes the
     * LED 5000 ms on and 5000 ms off. Its vibrate pattern alternates delay and vibrate periods of
     * 500 ms each, starting with a delay. The full content shows on the lock screen, and the
     * notification clears itself when tapped.
     */
    public static NotificationCompat.Builder createBuilder(Context context) {
        Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw
                .notification);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setLights(Color
                        .parseColor("#2E6AD7"), 5000, 5000)
                .setVibrate(new long[]
                        {500, 500, 500, 500, 500, 500, 500, 500, 500})
                .setSound(path)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true);

        // From Lollipop on, the small icon uses notificationbar_icon with an accent color; older
        // releases use the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.
                    setSmallIcon(R.drawable.notificationbar_icon)
                    .setColor(Color.parseColor("#97b038"))
            ;
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        return mBuilder;
    }

    /**
     * Fills the custom notification_layout_1 view. It sets the title, the current time, two text
     * lines, and two action buttons, each with an icon, a label and a click PendingIntent.
     */
    private static RemoteViews getRemoteViewsLayout1(Context context,
                                                    String title, String holder, String text,
                                                    int action_icon_1, String action_title_1,
                                                    PendingIntent action1,
                                                    int action_icon_2, String action_title_2,
                                                    PendingIntent action2) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout_1);
        remoteViews.setTextViewText(R.id.notification_title_holder, title);
        // The time is formatted in 12-hour form with an AM/PM marker in the default locale at call
        // time; for example, 14:05 becomes "02:05 PM".
        remoteViews.setTextViewText(R.id.notification_time_holder, new SimpleDateFormat("hh:mm a").format(new Date()));
        remoteViews.setTextViewText(R.id.notification_sub_line1_holder, holder);
        remoteViews.setTextViewText(R.id.notification_sub_line2_holder, text);
        remoteViews.setImageViewResource(R.id.notification_action_1_icon_holder, action_icon_1);
        remoteViews.setImageViewResource(R.id.notification_action_2_icon_holder, action_icon_2);
        remoteViews.setTextViewText(R.id.notification_action_1_text_holder, action_title_1);
        remoteViews.setTextViewText(R.id.notification_action_2_text_holder, action_title_2);
        remoteViews.setOnClickPendingIntent(R.id.notification_action_1_holder, action1);
        remoteViews.setOnClickPendingIntent(R.id.notification_action_2_holder, action2);
        return remoteViews;
    }

    private static Bitmap convertBitmap(Context context, Bitmap src, int color) {
        // Each channel is scaled by the matching channel of color, and alpha passes through
        // unchanged. For example, color 0xFF808080 gives a factor of about 0.502, so a white pixel
        // becomes roughly grey 128.
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float colorMatrix[] = {
                r, 0, 0, 0, 0,// rRed
                0, g, 0, 0, 0,// rGreen
                0, 0, b, 0, 0,// rBlue
                0, 0, 0, 1, 0};
        Bitmap resultBitmap;
        // The output has the same size and config as src, and src is only read, never changed.
        resultBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        ColorMatrixColorFilter colorMatrixColorFilter = new
                ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(src, new Matrix(), paint);
        canvas.save();
        return resultBitmap;
    }

    /**
     * Cancels the notification posted for this client, using the same int parse of client_id as
     * setNotification. A non-numeric or null id makes the parse throw, and the exception is only
     * logged.
     */
    public static void removeNotification(Context context, String client_id) {
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.cancel(Integer.parseInt(client_id));
        } catch (Exception e) {
            Log.e("Remove Notification Error", e.getMessage(), e);
        }
    }


    /**
     * Posts under the client id parsed as an int, so a new post replaces any notification already
     * shown for that client. A parse or notify failure is logged and the notification is dropped.
     */
    public static void setNotification(Context context, String client_id, Notification notification) {
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(Integer.parseInt(client_id), notification);
        } catch (Exception e) {
            Log.e("Notify a notification Error", e.getMessage(), e);
        }
    }

    /**
     * Sets the broadcast that fires when the user dismisses the notification, and returns the same
     * builder so callers can chain build(). The copy keeps every extra of the given Intent. Its
     * flags are cleared so launch flags from an activity Intent do not carry over, its action
     * becomes ACTION_DELETE_NOTIFICATION, and its class becomes NotificationReceiver.
     */
    public static NotificationCompat.Builder AddDeleteContent(Context context, NotificationCompat.Builder builder,
                                                              Intent intent) {
        return builder.setDeleteIntent(PendingIntent.getBroadcast(
                context,
                getRequestCode(context),
                new Intent(intent).setFlags(0).setAction(ACTION_DELETE_NOTIFICATION).setClass(context,
                        NotificationReceiver.class),
                PendingIntent.FLAG_ONE_SHOT));
    }
}
