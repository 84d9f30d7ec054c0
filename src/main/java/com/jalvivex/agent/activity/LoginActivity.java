/*
 * Signs an agent in, either by smart login that sends the device's line number or by an
 * email/password form. onCreate picks the mode: the logout flag or a missing number forces the
 * form. onResume then either leaves at once for an already logged-in session, or shows the form or
 * sends the smart login request. Requests go through Request with a TaskId to MyService, and
 * results come back through start, stop, error and completed, keyed by request id. On success the
 * returned UserInfo is copied into the JalvivexAgentSession singleton and committed, and
 * loginSuccessActivity chooses where to go next.
 */
package com.jalvivex.agent.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.commons.Validate;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.IResult;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.model.UserInfo;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

public class LoginActivity extends AgentActionbarActivity {

    /**
     * The two values current_login_status takes: SMART hides the form and sends phoneNumber,
     * ACCOUNT shows the email/password form. SwitchUI, error and completed only ever move it from
     * SMART to ACCOUNT.
     */
    private static final int SMART_LOGIN_STATUS = 0;
    private static final int ACCOUNT_LOGIN_STATUS = 1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String LOGIN_STATUS_KEY = "LOGIN_STATUS_KEY";
    private static final String PHONE_NUMBER_KEY = "PHONE_NUMBER_KEY";
    private int current_login_status;
    /**
     * Looked up in onResume and set to null in onPause; SwitchUI changes its visibility to hide or
     * show the form.
     */
    private View loginHolder;
    /**
     * Line number from TelephonyManager, or the restored value; it stays null when the activity
     * starts with the logout flag, because the lookup is skipped.
     */
    String phoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_signin);

        // got the call from logout?
        // if yes, then login directly. Otherwise, try to get the phone number
        // and send a smart login request
        if (savedInstanceState == null) {
            // The logout flag goes straight to the form, so smart login does not run for a user
            // who has just logged out.
            if (getIntent().getBooleanExtra("BaseActionBarActivity.LOGOUT_FLAG", false)) {
                current_login_status = ACCOUNT_LOGIN_STATUS;
            } else {
                // if got the phone number, then perform smart login
                // other wise, display login page directly
                TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
                // getLine1Number may return null or an empty string; isNullOrEmpty treats both as
                // no number and picks the form.
                phoneNumber = mTelephonyMgr.getLine1Number();
                if (Utils.isNullOrEmpty(phoneNumber)) current_login_status =
                        ACCOUNT_LOGIN_STATUS;
                else current_login_status = SMART_LOGIN_STATUS;
            }
        } else {
            // If the saved bundle lacks the key, the activity falls back to the form rather than
            // smart login.
            current_login_status = savedInstanceState.getInt(LOGIN_STATUS_KEY,
                    ACCOUNT_LOGIN_STATUS);
            phoneNumber = savedInstanceState.getString(PHONE_NUMBER_KEY);
        }


        final EditText emailInput = (EditText) this.findViewById(R.id.emailinput);
        final EditText passwordInput = (EditText) this.findViewById(R.id.passwordinput);
        Button btLogin = (Button) this.findViewById(R.id.btSighIn);

        // Tracks the tap, checks the input, then sends NORMAL_LOGIN_TASK; the answer arrives in
        // completed under that id.
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send segment event
                Properties properties = new Properties(2);
                // The event is sent on every tap, before any check, with the email exactly as
                // typed (not trimmed).
                properties.put("email", emailInput.getText().toString());
                properties.put("agent_id", JalvivexAgentSession.getInstance().getAgentId());
                Analytics.with(LoginActivity.this).track("app_logIn", properties);


                // Only the email is trimmed; the password is checked and sent as typed, so spaces
                // in it count.
                String email = emailInput.getText().toString().trim();
                String pwd = passwordInput.getText().toString();

                // The first check that fails shows its alert and returns, so a tap shows at most
                // one alert and sends no request.
                if (email == null || !Validate.Regemail(email)) {
                    CommonAlert.showAlert(LoginActivity.this, "Invalid Email Address", "Please try again");
                    return;
                } else if (pwd == null || !Validate.Regpassword(pwd)) {
                    CommonAlert.showAlert(LoginActivity.this, "Invalid Password", "Must be 4-18 characters");
                    return;
                }

                // When checkNet returns false, no request is sent from this tap.
                if (LoginActivity.this.checkNet()) {
                    LoginActivity.this.Request(TaskId.NORMAL_LOGIN_TASK, TaskId.getLogin(LoginActivity.this, email, pwd), MyService.class);
                }
            }
        });

        View forgotPw = this.findViewById(R.id.forgot_pw);
        forgotPw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgotPwActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity keeps its mode, and the number smart login sends, instead
        // of repeating the telephony lookup in onCreate.
        outState.putInt(LOGIN_STATUS_KEY, current_login_status);
        outState.putString(PHONE_NUMBER_KEY, phoneNumber);
    }

    @Override
    public void onPause() {
        // The reference is dropped on pause; onResume looks the view up again before SwitchUI uses
        // it.
        loginHolder = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.with(this).screen(Constant.SEGMENT_CATEGORY, "Log_In",
                new Properties()
                        .putValue("email", JalvivexAgentSession.getInstance().getEmail()));

        // onResume runs on every return to this screen, so a session already marked logged in
        // skips the form. While still in SMART mode and logged out, the smart login request is
        // sent again on each resume.
        if (JalvivexAgentSession.getInstance().isLogin()) {
            loginSuccessActivity();
        } else {
            loginHolder = this.findViewById(R.id.login_holder);
            // SwitchUI runs before the mode check below. It can turn SMART into ACCOUNT when there
            // is no network, and then no smart request is sent.
            SwitchUI();

            // Perform smart Login
            if (current_login_status == SMART_LOGIN_STATUS) {
                // The answer arrives in completed, or in error, under SMART_LOGIN_TASK.
                Request(TaskId.SMART_LOGIN_TASK, TaskId.getSmartLogin(this, phoneNumber), MyService.class);

                //send segment event
                Properties properties = new Properties(2);
                properties.put("phone", phoneNumber);
                properties.put("agent_id", JalvivexAgentSession.getInstance().getAgentId());
                Analytics.with(this).track("smart_logIn", properties);
            }
        }
    }

    /**
     * SMART with a network hides the form. Any other case sets ACCOUNT, shows the form and fills
     * the email from the session. If that email is not empty, for example a saved address, the
     * password field takes focus so the user only types the password.
     */
    private void SwitchUI() {
        if (current_login_status == SMART_LOGIN_STATUS && Utils.checkNet(this)) {
            loginHolder.setVisibility(View.GONE);
        } else {
            current_login_status = ACCOUNT_LOGIN_STATUS;
            loginHolder.setVisibility(View.VISIBLE);
            EditText passwordInput = (EditText) this
                    .findViewById(R.id.passwordinput);
            EditText emailInput = (EditText) this
                    .findViewById(R.id.emailinput);
            emailInput.setText(JalvivexAgentSession.getInstance().getEmail());
            if (!Utils.isNullOrEmpty(emailInput.getText().toString())) passwordInput.requestFocus();
        }

    }


    /**
     * Sends an analytics identify with the agent id and email, and sets ACTIVITY_LOGIN_SUCCESS as
     * the result for the caller. It then picks an exit: a broadcast intent carried in the extras
     * is sent and the activity finishes. A login-required extra just finishes, going back to
     * whoever asked for login. A null intent also finishes. Any other start goes home through
     * UIHelper.backToHome.
     */
    private void loginSuccessActivity() {
        Traits traits = new Traits(1);
        traits.putEmail(JalvivexAgentSession.getInstance().getEmail());
        traits.put("login",true);
        Analytics.with(this).identify(JalvivexAgentSession.getInstance().getAgentId(), traits, null);
        setResult(Constant.ACTIVITY_LOGIN_SUCCESS);
        //get Parcelable Extra from this Intent.
        if (getIntent() != null) {
            Intent broadcastIntent = getIntent().getParcelableExtra("com.jalvivex.agent.commons.BROADCAST_INTENT_KEY");
            if (broadcastIntent != null) {
                sendBroadcast(broadcastIntent);
                finish();
                return;
            }

            if (getIntent().hasExtra("com.jalvivex.agent.commons.ACTIVITY_LOGIN_REQUIRED_KEY")) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // if start from Other activities
        UIHelper.backToHome(this);
    }


    /**
     * start and stop show and hide the shared progress bar for every request; the null check
     * covers a layout without it.
     */
    @Override
    public void start(long requestid) {
        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop(long requestid) {
        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        // A failed smart login shows no alert and only falls back to the form; any other failed
        // request shows the generic alert.
        if (requestid == TaskId.SMART_LOGIN_TASK) {
            current_login_status = ACCOUNT_LOGIN_STATUS;
            SwitchUI();
        } else {
            CommonAlert.woopsAlert(this);
        }
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        // Both login tasks read the bundle as a UserInfo result and copy the same fields into the
        // session. Commit saves the session before loginSuccessActivity moves on, so the login
        // holds on the next start.
        if (requestid == TaskId.SMART_LOGIN_TASK) {
            IResult<UserInfo, SimpleAPIError> result = new SimpleResult<UserInfo, SimpleAPIError>(
                    bundle);
            if (result.isSuccess()) {
                UserInfo info = result.getSuccessObject();
                JalvivexAgentSession.getInstance().setEmail(info.getEmail());
                JalvivexAgentSession.getInstance().setAgentId(info.getAgentId());
                JalvivexAgentSession.getInstance().setAgentPhoto(info.getAgentPhoto());
                JalvivexAgentSession.getInstance().setAgentPhoto50(info.getAgentPhoto50X50());
                JalvivexAgentSession.getInstance().setAgentFullName(info.getAgentFullName());
                JalvivexAgentSession.getInstance().setLogin(true);
                JalvivexAgentSession.getInstance().Commit(this);
                // The smart path passes the Application to sendIfNeedRegisterDevice, while the
                // form path passes the application context.
                JalvivexAgentSession.getInstance().sendIfNeedRegisterDevice(this.getApplication());
                loginSuccessActivity();
            } else {
                // A smart login the server refuses also falls back to the form without an alert.
                current_login_status = ACCOUNT_LOGIN_STATUS;
                SwitchUI();
            }
        } else if (requestid == TaskId.NORMAL_LOGIN_TASK) {
            IResult<UserInfo, SimpleAPIError> result = new SimpleResult<UserInfo, SimpleAPIError>(
                    bundle);
            if (result.isSuccess()) {
                UserInfo info = result.getSuccessObject();
                JalvivexAgentSession.getInstance().setEmail(info.getEmail());
                JalvivexAgentSession.getInstance().setAgentId(info.getAgentId());
                JalvivexAgentSession.getInstance().setAgentPhoto(info.getAgentPhoto());
                JalvivexAgentSession.getInstance().setAgentPhoto50(info.getAgentPhoto50X50());
                JalvivexAgentSession.getInstance().setAgentFullName(info.getAgentFullName());
                JalvivexAgentSession.getInstance().setLogin(true);
                //save this login info
                JalvivexAgentSession.getInstance().Commit(this);

                JalvivexAgentSession.getInstance().sendIfNeedRegisterDevice(this.getApplicationContext());


                loginSuccessActivity();
            } else {
                SimpleAPIError error = result.getFailedObject();
                // Server codes chosen for the alert; for example -201 shows the
                // email-does-not-exist message. Any other code gets the generic alert.
                switch (error.getResponseCode()) {
                    case -202:
                        CommonAlert.showAlert(this, "Oops", "The email address or password you provided does not match our records. Please try again.");
                        break;
                    case -201:
                        CommonAlert.showAlert(this, "Oops", "The email address does not exist. Please try again.");
                        break;
                    case -200:
                        CommonAlert.showAlert(this, "Oops", "You are not an agent.");
                        break;
                    default:
                        CommonAlert.woopsAlert(this);
                        break;

                }
            }
        }
    }
}
