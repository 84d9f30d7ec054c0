/*
 * Shows an incoming client notification and sends the agent on according to the server's answer.
 * onResume reads the message id, type, client id and source from the intent and asks for the
 * notification details, unless the "NewClient" fragment already exists. completed switches on
 * request id: details add FragmentNewClient, and AR_UPDATE_STATUS starts the Accept, Pending,
 * NoAvailable or Decline activity. REQUEST_CLIENT_INFORMATION starts AcceptActivity with the
 * client info. Each of those activities is started with a copy of this intent, and this activity
 * then finishes. Back presses, including the action bar home arrow, go through
 * UIHelper.backConfirm.
 */
package com.jalvivex.agent.activity;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.enumtype.ARUpdateStatusResponseCode;
import com.jalvivex.agent.fragments.FragmentNewClient;
import com.jalvivex.agent.model.ARUpdateStatusResponse;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.IResult;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.GetNotificationDetailTask;
import com.jalvivex.agent.tasks.TaskId;

public class MainActivity extends AgentActionbarActivity {

    /**
     * Filled from the intent extras in onResume, then used to build the fragment and the intents
     * for the next activity.
     */
    private MessageType messageType;
    private String clientId;
    String source;
    private String messageId;
    public static final String HAS_ANSWERED_KEY = "com.jalvivex.agent.activity.HAS_ANSWERED_KEY";
    public static final int REPLY_YES = 1;
    public static final int REPLY_NO = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewGroup mask = (ViewGroup) this.findViewById(R.id.mask);
        mask.requestTransparentRegion(mask);

        // config ActionBar
        ActionBar actionBar = getActionBar();
        this.showBack();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_main);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true only keeps the options menu enabled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The home arrow goes through onBackPressed, so it shows the same confirmation as the
            // back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();


        FragmentNewClient fnewclient = (FragmentNewClient) this
                .getFragmentManager().findFragmentByTag("NewClient");
        // An existing fragment means the details were already loaded, so resuming does not ask for
        // them again. A missing type extra defaults to code 0 in valueOfCode.
        if (fnewclient == null && this.getIntent() != null) {
            messageId = this.getIntent().getStringExtra(
                    "com.jalvivex.agent.Notifications.MESSAGE_ID");
            messageType = MessageType.valueOfCode(this.getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
            clientId = this.getIntent().getStringExtra(
                    "com.jalvivex.agent.Notifications.CLIENT_ID");
            source = getIntent().getStringExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");

            this.Request(TaskId.GET_NOTIFICATION_DETAILS_TASK,
                    TaskId.getNotificationDetail(this, messageId, messageType.toString(),
                            clientId), MyService.class
            );

        }
    }

    @Override
    public void onBackPressed() {
        UIHelper.backConfirm(this, true);
    }


    /**
     * Zeroes the fragment's countdown before leaving this screen; any exception is printed and
     * swallowed so the move to the next screen goes on.
     */
    private void setTimertoZero() {
        try {
            FragmentNewClient fnewclient = (FragmentNewClient) this
                    .getFragmentManager().findFragmentByTag("NewClient");
            if (fnewclient != null) {
                fnewclient.setTimetoZero();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void start(long requestid) {
        // TRACK_NOTIFICATION requests run without the progress bar and, in error, without the
        // dialog.
        if (requestid != TaskId.TRACK_NOTIFICATION) {
            ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stop(long requestid) {
        if (requestid != TaskId.TRACK_NOTIFICATION) {
            ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        if (requestid != TaskId.TRACK_NOTIFICATION) {
            ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // The dialog's button dismisses it and returns to home.
            CommonAlert.showAlert(this, false, "Oops ...", "An unknown error has occurred. go back to Client List.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    UIHelper.backToHome(MainActivity.this);
                }
            });
        }

    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        // Unlike start, stop and error, the progress bar is hidden for every completed request,
        // TRACK_NOTIFICATION included.
        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // The server's response is compared with each ARUpdateStatusResponseCode in turn. Each
        // match zeroes the timer, copies this intent so its extras carry over, starts the matching
        // activity and finishes. A code that matches none does nothing further.
        if (TaskId.AR_UPDATE_STATUS == requestid) {
            IResult<ARUpdateStatusResponse, SimpleAPIError> result =
                    new SimpleResult<ARUpdateStatusResponse, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                ARUpdateStatusResponse response = result.getSuccessObject();
                if (response.getResponse() == ARUpdateStatusResponseCode.ACCEPTED.getCode()) {
                    setTimertoZero();
                    Intent intent = new Intent(this.getIntent());
                    intent.setClass(this, AcceptActivity.class);
                    // AcceptActivity gets the type as its integer code plus the client id; the
                    // fragment was given the type's string form instead.
                    intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode())
                            .putExtra("com.jalvivex.agent.Notifications.CLIENT_ID", clientId);

                    this.startActivity(intent);
                    this.finish();
                } else if (response.getResponse() == ARUpdateStatusResponseCode.PENDING.getCode()) {
                    setTimertoZero();
                    Intent intent = new Intent(this.getIntent());
                    intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_ID",
                            messageId);
                    intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE",
                            messageType.getCode());
                    intent.setClass(this, PendingActivity.class);

                    this.startActivity(intent);
                    this.finish();
                } else if (response.getResponse() == ARUpdateStatusResponseCode.NOTAVAILABLE.getCode()) {
                    setTimertoZero();
                    Intent intent = new Intent(this.getIntent());
                    intent.setClass(this, NoAvailableActivity.class);
                    this.startActivity(intent);
                    this.finish();

                } else if (response.getResponse() == ARUpdateStatusResponseCode.DECLINED.getCode()) {

                    setTimertoZero();
                    Intent intent = new Intent(this.getIntent());
                    intent.setClass(this, DeclineActivity.class);
                    this.startActivity(intent);
                    this.finish();
                }
            } else {
                SimpleAPIError simpleAPIError = result.getFailedObject();
                // Error code 93 is handled like NOTAVAILABLE. Any other error, or no error object,
                // gets the generic alert and the screen stays.
                if (simpleAPIError != null && simpleAPIError.getResponseCode() == 93) {
                    setTimertoZero();
                    Intent intent = new Intent(this.getIntent());
                    intent.setClass(this, NoAvailableActivity.class);
                    this.startActivity(intent);
                    this.finish();
                } else {
                    CommonAlert.woopsAlert(this);
                }
            }
        } else if (TaskId.GET_NOTIFICATION_DETAILS_TASK == requestid) {
            IResult<GetNotificationDetailTask.ARNotifiDetail, SimpleAPIError> result =
                    new SimpleResult<GetNotificationDetailTask.ARNotifiDetail, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                GetNotificationDetailTask.ARNotifiDetail ardetail = result.getSuccessObject();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The tag is checked again so a repeated details result does not add a second
                // fragment. commitAllowingStateLoss lets the add go through even if the result
                // arrives after the state was saved.
                FragmentNewClient fnewClient = (FragmentNewClient) fragmentManager.findFragmentByTag("NewClient");
                if (fnewClient == null) {
                    fnewClient = FragmentNewClient.newInstance(clientId, messageId, messageType.toString(),
                            ardetail.getZipCode(), ardetail.getPrice(),
                            ardetail.getCity(),
                            (long) ardetail.getTimeout(), source);
                    // The fragment receives the zip code, price, city and timeout from the
                    // details, with the timeout cast to long.
                    ft.add(R.id.container, fnewClient, "NewClient");
                    ft.commitAllowingStateLoss();
                }

            } else {
                //back to home
                UIHelper.backToHome(this);
            }

        } else if (TaskId.REQUEST_CLIENT_INFORMATION == requestid) {
            // On success the ClientInfo is passed to AcceptActivity as an extra. Error code 93
            // again leads to NoAvailableActivity, and other errors get the generic alert.
            IResult<ClientInfo, SimpleAPIError> result =
                    new SimpleResult<ClientInfo, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                ClientInfo clientInfo = result.getSuccessObject();
                Intent intent = new Intent(this.getIntent());
                intent.setClass(this, AcceptActivity.class);
                intent.putExtra("com.jalvivex.agent.model.clientinfo",
                        clientInfo);
                this.startActivity(intent);
                this.finish();
            } else {
                SimpleAPIError simpleAPIError = result.getFailedObject();
                if (simpleAPIError != null && simpleAPIError.getResponseCode() == 93) {
                    setTimertoZero();
                    Intent intent = new Intent(this.getIntent());
                    intent.setClass(this, NoAvailableActivity.class);
                    this.startActivity(intent);
                    this.finish();
                } else {
                    CommonAlert.woopsAlert(this);
                }
            }
        }
    }
}
