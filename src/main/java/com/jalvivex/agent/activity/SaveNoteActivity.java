/*
 * Records the outcome of a call for one client. onCreate reads the client, the event code and the
 * message type from the launching intent and titles the screen, and the action bar's save button
 * sends them with the typed note as a save-note request. The task callbacks start, stop, error and
 * completed then drive the screen: a progress mask covers the request and a failure opens an error
 * dialog. Success chains into NiceWorkActivity, and its return sends the agent to the client list.
 */
package com.jalvivex.agent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

/**
 * After a call: saves what happened (the event code, talked or left voicemail, and an optional
 * note) with request 47, then shows NiceWorkActivity and goes back to the client list.
 */
public class SaveNoteActivity extends AgentActionbarActivity {

    /** Request code of NiceWorkActivity. */
    private static final int NICE_WORK = 4096;

    private ClientInfo clientInfo;
    private int eventCode;
    private MessageType messageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savenote);
        setCustomActionBar(R.layout.actionbar_save_note);

        Intent intent = getIntent();
        clientInfo = intent.getParcelableExtra("com.jalvivex.agent.model.clientinfo");
        // A missing extra counts as TALKED. The title uses the voicemail string only for
        // LEFT_VOICEMAIL, so every other code gets the talked string.
        eventCode = intent.getIntExtra(UpdateUsActivity.EVENTCODE, UpdateUsActivity.TALKED);
        // A missing extra reads as code 0. The resulting type's toString is what the request
        // sends.
        messageType = MessageType.valueOfCode(intent.getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));

        ((TextView) findViewById(R.id.title)).setText(getString(
                eventCode == UpdateUsActivity.LEFT_VOICEMAIL ? R.string.note_type_voicemail : R.string.note_type_talked,
                clientInfo.getName()));

        getActionBar().getCustomView().findViewById(R.id.update_notes_btn_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the network check, so it closes even when no
                // request is sent.
                hideKeyboard();
                if (checkNet()) {
                    // The note is trimmed and may end up empty; it is sent as it is.
                    String note = ((EditText) findViewById(R.id.note_input)).getText().toString().trim();
                    Request(TaskId.SAVE_NOTE_TASK, TaskId.getSaveNote(SaveNoteActivity.this, clientInfo.getClientId(),
                            JalvivexAgentSession.getInstance().getAgentId(), eventCode, note, messageType.toString()));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from NiceWorkActivity, including a cancel by Back, leads to the client
        // list. Other request codes only reach super.
        if (requestCode == NICE_WORK) {
            UIHelper.backToHome(this);
        }
    }

    @Override
    public void start(long requestid) {
        super.start(requestid);
        // Only the save-note request shows or hides the mask here; other ids reach just the base
        // class.
        if (requestid == TaskId.SAVE_NOTE_TASK) {
            startMaskProgress();
        }
    }

    @Override
    public void stop(long requestid) {
        super.stop(requestid);
        if (requestid == TaskId.SAVE_NOTE_TASK) {
            stopMaskProgress();
        }
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        super.error(requestid, bundle);
        if (requestid == TaskId.SAVE_NOTE_TASK) {
            // A failed request shows the error bundle directly, while a completed request that the
            // API rejected shows its parsed error in completed.
            AlertDialogFragment.showError(this, getFragmentManager(), bundle);
        }
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        super.completed(requestid, bundle);
        if (requestid == TaskId.SAVE_NOTE_TASK) {
            SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                // This activity is not finished here. It waits for NICE_WORK in onActivityResult,
                // which then returns to the client list.
                startActivityForResult(new Intent().setClass(this, NiceWorkActivity.class), NICE_WORK);
            } else {
                AlertDialogFragment.showError(this, getFragmentManager(), result.getFailedObject());
            }
        }
    }
}
