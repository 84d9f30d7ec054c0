/*
 * Shows a client who has become the agent's and offers a contact reminder. The client comes from
 * the intent's clientinfo extra when present. Otherwise onResume sends the client-info lookup, and
 * completed stores and shows the result, or sends the agent to the not-available screen or a
 * generic alert. The reminder button passes on whatever client is held when it is pressed.
 */
package com.jalvivex.agent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

/**
 * The client is the agent's now: a stale-referral push passes the client's details, an accepted
 * referral request passes only the ids, and the details are then fetched with request 23. From
 * here the agent sets a contact reminder or goes back to the client list.
 */
public class AcceptActivity extends ReferralOutcomeActivity {

    /**
     * Null until the intent carries the client or the lookup succeeds; while it stays null, every
     * resume sends the lookup again.
     */
    private ClientInfo clientInfo;
    /**
     * Decoded from the intent's integer code, which reads as 0 when the extra is missing.
     */
    private MessageType messageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOutcomeView(R.layout.activity_accept);

        clientInfo = getIntent().getParcelableExtra("com.jalvivex.agent.model.clientinfo");
        messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
        // Called before any lookup, so it may get null when the intent carried only the ids.
        showClient(clientInfo);

        findViewById(R.id.bt_schedule_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clientInfo is read at click time, so a client fetched after onCreate is the one
                // passed; the boolean extra, false when absent, is handed on as it stands.
                UIHelper.enterContactReminderActivity(AcceptActivity.this, clientInfo, messageType,
                        getIntent().getBooleanExtra("com.jalvivex.agent.NotificationManagerActivity", false));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failed or interrupted lookup is therefore retried when the agent returns, and once a
        // client is held no request goes out.
        if (clientInfo == null) {
            Intent intent = getIntent();
            // The type travels as its string form; client id, message id and notification source
            // come from the intent, the agent id from the session.
            Request(TaskId.REQUEST_CLIENT_INFORMATION, TaskId.getClientInfo(this, messageType.toString(),
                    intent.getStringExtra("com.jalvivex.agent.Notifications.CLIENT_ID"),
                    JalvivexAgentSession.getInstance().getAgentId(),
                    intent.getStringExtra("com.jalvivex.agent.Notifications.MESSAGE_ID"),
                    intent.getStringExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY")));
        }
    }

    @Override
    public void start(long requestid) {
        super.start(requestid);
        // Only the client lookup drives the progress bar; other request ids just reach the base
        // class.
        if (requestid == TaskId.REQUEST_CLIENT_INFORMATION) {
            startProgressBar();
        }
    }

    @Override
    public void stop(long requestid) {
        super.stop(requestid);
        if (requestid == TaskId.REQUEST_CLIENT_INFORMATION) {
            stopProgressBar();
        }
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        super.error(requestid, bundle);
        if (requestid == TaskId.REQUEST_CLIENT_INFORMATION) {
            AlertDialogFragment.showError(this, getFragmentManager(), bundle);
        }
    }

    /**
     * A client that is no longer the agent's (93) opens the not-available screen, as on the
     * referral request screen.
     */
    @Override
    public void completed(long requestid, Bundle bundle) {
        super.completed(requestid, bundle);
        if (requestid == TaskId.REQUEST_CLIENT_INFORMATION) {
            SimpleResult<ClientInfo, SimpleAPIError> result = new SimpleResult<ClientInfo, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                clientInfo = result.getSuccessObject();
                showClient(clientInfo);
            } else if (result.getFailedObject() != null && result.getFailedObject().getResponseCode() == 93) {
                openInstead(NoAvailableActivity.class);
            } else {
                CommonAlert.woopsAlert(this);
            }
        }
    }
}
