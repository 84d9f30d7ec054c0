package com.jalvivex.agent;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvivex.agent.activity.MainActivity;
import com.jalvivex.agent.activity.SplashScreenActivity;
import com.jalvivex.agent.commons.TrackStatusEnum;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.service.ServiceHelper;

/**
 * Gets the buttons and dismissals of the notifications that {@link Notifications} posts. The
 * intents carry the base extras of NotificationHandle, the button in
 * {@link Notifications#BUTTON_ACTION_KEY}, and the client's phone or e-mail for the call and e-mail
 * buttons; a dismissal comes with the action {@link Notifications#ACTION_DELETE_NOTIFICATION} and
 * no button.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String clientId = intent.getStringExtra(Notifications.CLIENT_ID_KEY);
        // Only a tap on the body closes a notification by itself; a button leaves it shown.
        Notifications.removeNotification(context, clientId);

        String action = intent.getStringExtra(Notifications.BUTTON_ACTION_KEY);
        if (Notifications.ACTION_DELETE_NOTIFICATION.equals(intent.getAction()) || action == null) {
            return;
        }
        JalvivexAgentSession session = JalvivexAgentSession.getInstance();
        switch (action) {
            case Notifications.ACTION_YES:
            case Notifications.ACTION_NO:
                // MainActivity shows the request and replies at once (FragmentNewClient.onResume).
                context.startActivity(new Intent(intent).setClass(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(MainActivity.HAS_ANSWERED_KEY, Notifications.ACTION_YES.equals(action)
                                ? MainActivity.REPLY_YES : MainActivity.REPLY_NO));
                return;
            case Notifications.ACTION_RETURN:
            case Notifications.ACTION_SET_REMINDER:
                // Returning a client needs a reason and a reminder needs a date: both are given on
                // the notification's own screen, opened as a tap on the body opens it.
                context.startActivity(new Intent(intent).setClass(context, SplashScreenActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            case Notifications.ACTION_CALL:
                String phone = intent.getStringExtra(Notifications.PHONE_KEY);
                UIHelper.requestAfterCallNotification(context, clientId, session.getAgentId());
                UIHelper.trackCall(context, clientId, session.getAgentId(), phone);
                Utils.Call(context, phone, true);
                break;
            case Notifications.ACTION_EMAIL:
                String email = intent.getStringExtra(Notifications.EMAIL_KEY);
                UIHelper.trackEmail(context, clientId, session.getAgentId(), email);
                Utils.Email(context, email, true);
                break;
            case Notifications.ACTION_CALL_JALVIVEX:
                Utils.Call(context, context.getString(R.string.jalvivex_agent_hotline_phone), true);
                break;
            case Notifications.ACTION_DOWNLOAD:
                gotoGooglePlay(context);
                break;
            default:
                // snooze and ignore: the notification stays in the pending list only.
                break;
        }
        // The tracking request needs the signed-in agent's e-mail.
        if (session.isLogin()) {
            ServiceHelper.getInstance(context).Request(TaskId.TRACK_NOTIFICATION, TaskId.getTrackingNotification(context,
                    TrackStatusEnum.Read, session.getEmail(),
                    intent.getStringExtra(Notifications.MESSAGE_ID),
                    MessageType.valueOfCode(intent.getIntExtra(Notifications.MESSAGE_TYPE_KEY, 0)).toString(),
                    action), MyService.class, 0L);
        }
    }

    /**
     * AppVersionCheck.gotoGooglePlay for a context that is not an activity.
     */
    private static void gotoGooglePlay(Context context) {
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
