/*
 * Checks the typed address locally, then sends the forgotten-password request through MyService
 * when checkNet allows it. start and stop show and hide the progress bar, and a transport error
 * goes straight to the error dialog. In completed, a refusal shows the parsed failure and keeps
 * the form, while success shows a confirmation whose OK finishes the screen.
 */
package com.jalvivex.agent.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.Validate;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;

/**
 * Forgotten password, opened by the sign-in screen's forgot_pw link. The typed email is sent as
 * request 43 (forgetpwd/v2). On success a confirmation is shown and its OK goes back to the sign-in
 * screen; a refusal shows the server's message and keeps the form. "Back to login" in the action
 * bar leaves at any time.
 */
public class ForgotPwActivity extends AgentActionbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpw);
        setCustomActionBar(R.layout.actionbar_forgetpass);

        getActionBar().getCustomView().findViewById(R.id.bt_cancel_holder)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishes with nothing sent; the screen that opened this one comes back.
                        finish();
                    }
                });

        final EditText emailInput = (EditText) findViewById(R.id.email_input);
        findViewById(R.id.bt_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so stray leading or trailing spaces neither fail the check nor reach the
                // server.
                String email = emailInput.getText().toString().trim();
                if (!Validate.Regemail(email)) {
                    // An address that fails the pattern stops here, and no request is sent.
                    CommonAlert.showAlert(ForgotPwActivity.this, "Invalid Email Address", "Please try again");
                    return;
                }
                // When checkNet is false, nothing is sent from this click.
                if (checkNet()) {
                    Request(TaskId.FORGET_PASSWORD_TASK, TaskId.getForgotPassword(ForgotPwActivity.this, email), MyService.class);
                }
            }
        });
    }

    @Override
    public void start(long requestid) {
        // Neither start nor stop checks the id, because this screen sends only the one request.
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void stop(long requestid) {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        // The raw result bundle is shown here, whereas a completed refusal passes the parsed
        // failed object.
        AlertDialogFragment.showError(this, getFragmentManager(), bundle);
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        if (requestid == TaskId.FORGET_PASSWORD_TASK) {
            SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(
                    bundle);
            if (result.isSuccess()) {
                // The confirmation's only action finishes the screen.
                CommonAlert.showAlert(this, false, getString(R.string.forgot_your_pw),
                        getString(R.string.forgot_pw_tips), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            } else {
                AlertDialogFragment.showError(this, getFragmentManager(), result.getFailedObject());
            }
        }
    }
}
