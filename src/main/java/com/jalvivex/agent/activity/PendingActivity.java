/*
 * Loads the pending time once per screen instance. onResume asks while pendingInfo is null, and
 * completed stores the success object and fills the message with it. A result with no success
 * object leaves the field null, so the next resume asks again.
 */
package com.jalvivex.agent.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.PendingInfo;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

/**
 * The answer to a referral request is pending: asks how long the decision takes (request 21,
 * which always yields a PendingInfo, 5 minutes when the server gives none) and says so.
 */
public class PendingActivity extends ReferralOutcomeActivity {

    private PendingInfo pendingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOutcomeView(R.layout.activity_pending);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingInfo == null) {
            MessageType messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
            // The message id comes from the intent and the type goes as its string form.
            Request(TaskId.PENDINGTIMETASK, TaskId.getPendingTime(this,
                    getIntent().getStringExtra("com.jalvivex.agent.Notifications.MESSAGE_ID"), messageType.toString()));
        }
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        super.completed(requestid, bundle);
        if (requestid == TaskId.PENDINGTIMETASK) {
            // The success object is taken without checking isSuccess; only a non-null one fills
            // the text.
            pendingInfo = new SimpleResult<PendingInfo, SimpleAPIError>(bundle).getSuccessObject();
            if (pendingInfo != null) {
                ((TextView) findViewById(R.id.pending_content)).setText(
                        getString(R.string.pending_msg_format, pendingInfo.getPendingTime()));
            }
        }
    }
}
