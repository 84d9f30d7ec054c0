/*
 * Shows the directly referred client from the intent and puts the decline behind a confirmation
 * dialog. Only the dialog's positive button sends the decline request. While it runs, a mask
 * progress covers the screen. Its outcome either replaces this screen with the declined or
 * not-available screen, or shows a generic alert and keeps the agent here.
 */
package com.jalvivex.agent.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

/**
 * A client referred straight to the agent (direct-referral push): shows the client and lets the
 * agent decline it, which hands the client back for another agent (request 28).
 */
public class ReferralActivity extends ReferralOutcomeActivity {

    /**
     * Must be present for a decline to be sent, since the confirmation reads its client id
     * directly.
     */
    private ClientInfo clientInfo;
    private MessageType messageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOutcomeView(R.layout.activity_referral);

        clientInfo = getIntent().getParcelableExtra("com.jalvivex.agent.model.clientinfo");
        // Decoded from the intent's integer code, which reads as 0 when the extra is missing.
        messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
        showClient(clientInfo);

        findViewById(R.id.bt_declineclient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the decline button; Cancel closes the dialog with no
                // request.
                new AlertDialog.Builder(ReferralActivity.this).setTitle(R.string.decline_client)
                        .setMessage(R.string.re_referred)
                        .setPositiveButton(R.string.decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The agent id comes from the session, and the client id and type
                                // string from what onCreate read.
                                Request(TaskId.DECLINE_REFERRAL_TASK, TaskId.getDecline(ReferralActivity.this,
                                        JalvivexAgentSession.getInstance().getAgentId(),
                                        clientInfo.getClientId(), messageType.toString()));
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    @Override
    public void start(long requestid) {
        super.start(requestid);
        // Only the decline request raises or drops the mask; other ids just reach the base class.
        if (requestid == TaskId.DECLINE_REFERRAL_TASK) {
            startMaskProgress();
        }
    }

    @Override
    public void stop(long requestid) {
        super.stop(requestid);
        if (requestid == TaskId.DECLINE_REFERRAL_TASK) {
            stopMaskProgress();
        }
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        super.error(requestid, bundle);
        if (requestid == TaskId.DECLINE_REFERRAL_TASK) {
            AlertDialogFragment.showError(this, getFragmentManager(), bundle);
        }
    }

    /**
     * Declined: the declined screen follows. A client that is no longer the agent's (93) opens the
     * not-available screen.
     */
    @Override
    public void completed(long requestid, Bundle bundle) {
        super.completed(requestid, bundle);
        if (requestid == TaskId.DECLINE_REFERRAL_TASK) {
            SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                // The declined screen takes this one's place.
                openInstead(DeclineActivity.class);
            } else if (result.getFailedObject() != null && result.getFailedObject().getResponseCode() == 93) {
                openInstead(NoAvailableActivity.class);
            } else {
                // Any other failure, including one with no error object, gets the generic alert
                // and keeps the screen, so the decline can be tried again.
                CommonAlert.woopsAlert(this);
            }
        }
    }
}
