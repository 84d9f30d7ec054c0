package com.jalvivex.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvivex.agent.model.MessageType;

/**
 * Receives the pushes the messaging service delivers (action com.google.android.c2dm.intent.RECEIVE,
 * sent with com.google.android.c2dm.permission.SEND) and hands their data to
 * {@link Notifications#NotificationHandle}. The data keys are those NotificationHandle reads
 * (message_id, agent_id, client_id, r1 to r3, p, e); the type string ("n1", "arrequest"...) comes
 * as message_type. The service's own broadcasts (message_type "deleted_messages" or
 * "send_error") read as MessageType.Null, for which nothing is posted.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Notifications.NotificationHandle(context,
                MessageType.fromNotification(extras.getString("message_type")), extras);
    }
}
