/*
 * Hosts the screen opened for a notification: the message type, client id, message id and source
 * come from the launching intent, and onResume attaches the one fragment that matches the type. If
 * the agent is not logged in, login is started for a result, and the activity finishes if the
 * agent is still logged out when it returns. Attached fragments call back through the urgency and
 * notification interfaces to open urgency or update editors, start phone, SMS or email checks and
 * share the current client list. Results of the relationship check task arrive in completed, which
 * dials, texts, emails or shows a removal or error dialog.
 */
package com.jalvivex.agent.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.fragments.CallNowFragment;
import com.jalvivex.agent.fragments.ClientDetailFragment;
import com.jalvivex.agent.fragments.N5Fragment;
import com.jalvivex.agent.fragments.NotificationFragment;
import com.jalvivex.agent.fragments.UpdateFragment;
import com.jalvivex.agent.fragments.UrgencyDialogFragment;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.RelationInfo;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Implements both fragment callback interfaces, so the attached fragments reach this activity for
 * client data and actions.
 */
public class NotificationActivity extends AgentActionbarActivity implements UrgencyDialogFragment.IUrgency, NotificationFragment.INotificationCallBack {
    /**
     * Used both as the request code and as the extra value passed to LoginActivity.
     */
    private static final int LOGIN_REQUIRED = 0x100;
    private static final String CLIENT_LIST_KEY = "NotificationActivity.CLIENT_LIST_KEY";
    /**
     * Set by fragments through setClientList and kept across recreation in the saved state under
     * CLIENT_LIST_KEY; it may be null until a fragment sets it.
     */
    Client.ClientList clientList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored in onCreate, before onResume runs, so callbacks from re-created fragments can
        // see the saved list.
        if (savedInstanceState != null) {
            clientList = savedInstanceState.getParcelable(CLIENT_LIST_KEY);
        }

        // A missing extra defaults to code 0 before the MessageType lookup.
        MessageType messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
        // The drawer is built only for a logged-in agent on N13 or N7 messages, the types that
        // show ClientDetailFragment below.
        if (JalvivexAgentSession.getInstance().isLogin() && (MessageType.isN13(messageType) || MessageType.isN7(messageType))) {
            onCreateDrawer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(CLIENT_LIST_KEY, clientList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from LoginActivity, so a successful login
        // attaches the fragment at that point.
        if (JalvivexAgentSession.getInstance().isLogin()) {
            MessageType messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
            String uid = getIntent().getStringExtra("com.jalvivex.agent.Notifications.CLIENT_ID");
            String messageId = getIntent().getStringExtra("com.jalvivex.agent.Notifications.MESSAGE_ID");
            String source = getIntent().getStringExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");

            // Each branch first looks for a fragment tagged with its class name, so repeated
            // resumes or recreation do not add a second copy. Only the first matching type is
            // handled, and a type with no branch attaches nothing.
            if (MessageType.isN1_N3(messageType)
                    && getFragmentManager().findFragmentByTag(CallNowFragment.class.getName()) == null) {
                AttachFragment(CallNowFragment.newInstance(uid, messageType, messageId, source), CallNowFragment.class.getName());
            } else if (MessageType.isN5(messageType)
                    && getFragmentManager().findFragmentByTag(N5Fragment.class.getName()) == null) {
                AttachFragment(N5Fragment.newInstance(uid, messageType, messageId, source), N5Fragment.class.getName());
            } else if (MessageType.isN8(messageType)
                    && getFragmentManager().findFragmentByTag(UpdateFragment.class.getName()) == null) {
                AttachFragment(UpdateFragment.newInstance(uid, messageType, messageId, source), UpdateFragment.class.getName());
            } else if (MessageType.isN12(messageType)
                    && getFragmentManager().findFragmentByTag(UpdateFragment.class.getName()) == null) {
                // N12 uses UpdateFragment like N8, but through the overload that also takes 0 and
                // 3.
                AttachFragment(UpdateFragment.newInstance(uid, messageType, 0, 3, messageId, source), UpdateFragment.class.getName());
            } else if ((MessageType.isN13(messageType) || MessageType.isN7(messageType))
                    && getFragmentManager().findFragmentByTag(ClientDetailFragment.class.getName()) == null) {
                AttachFragment(ClientDetailFragment.newInstance(uid, messageType, messageId, source), ClientDetailFragment.class.getName());
            }
        } else {
            // This activity stays underneath LoginActivity; what happens next is decided in
            // onActivityResult.
            startActivityForResult(new Intent()
                    .setClass(this, LoginActivity.class)
                    .putExtra("com.jalvivex.agent.commons.ACTIVITY_LOGIN_REQUIRED_KEY", LOGIN_REQUIRED), LOGIN_REQUIRED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the agent is still logged out when login returns, for example after cancelling, this
        // screen ends; otherwise onResume runs next and attaches the fragment.
        if (!JalvivexAgentSession.getInstance().isLogin()) finish();
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateActionSuccess(Client.ClientInformation clientInformation) {
        // Only CallNowFragment is told about a finished action update; when it is not attached,
        // nothing happens.
        CallNowFragment callNowFragment = (CallNowFragment) getFragmentManager().findFragmentByTag(CallNowFragment.class.getName());
        if (callNowFragment != null) {
            callNowFragment.afterUpdateSuccessfully();
        }
    }

    @Override
    public Client.ClientInformation getCurrentClientInformation() {
        // Works only for a single client: a null list, an empty list, or a list of two or more
        // clients all give null.
        return clientList == null || clientList.size() != 1 ? null : clientList.get(0);
    }

    @Override
    public void updateUrgencySuccess() {
        Client.ClientInformation clientInformation = getCurrentClientInformation();
        // urgency index 8 means the client was removed
        if (clientInformation != null && clientInformation.getUrgency_index() == HomeActivity.URGENCY_RETURN_TO_JALVIVEX) {
            // A client at this urgency sends the agent home instead of refreshing the screen.
            UIHelper.backToHome(NotificationActivity.this);
        } else {
            MessageType messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
            // Otherwise only N1-N3 messages, which host CallNowFragment, refresh its urgency.
            if (MessageType.isN1_N3(messageType)) {
                CallNowFragment callNowFragment = (CallNowFragment) getFragmentManager().findFragmentByTag(CallNowFragment.class.getName());
                if (callNowFragment != null) {
                    callNowFragment.UpdateUrgency();
                }
            }
        }
    }

    @Override
    public Client.ClientList getClientList() {
        return clientList;
    }

    @Override
    public void updateClientUrgency(int urgencyIndex) {
        // hasUpdate keeps a second urgency or update editor from being pushed over one that is
        // already open.
        if (!hasUpdate()) {
            UrgencyDialogFragment urgencyDialogFragment = UrgencyDialogFragment.newInstance();
            PushFragment(urgencyDialogFragment, UrgencyDialogFragment.class.getName());
            // Committing immediately makes the new fragment findable by tag, so a quick second
            // call sees it through hasUpdate.
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void updateClientAction(int actionIndex) {
        if (!hasUpdate()) {
            MessageType messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
            String uid = getIntent().getStringExtra("com.jalvivex.agent.Notifications.CLIENT_ID");
            String messageId = getIntent().getStringExtra("com.jalvivex.agent.Notifications.MESSAGE_ID");
            String source = getIntent().getStringExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");

            UpdateFragment updateFragment;
            // These types pass the client and message data along with 1 and 2; every other type
            // gets an UpdateFragment built without arguments.
            if (MessageType.isN1_N3(messageType) || MessageType.isN13(messageType) || MessageType.isAR(messageType)) {
                updateFragment = UpdateFragment.newInstance(uid, messageType, 1, 2, messageId, source);
            } else {
                updateFragment = UpdateFragment.newInstance();
            }
            PushFragment(updateFragment, UpdateFragment.class.getName());
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void phone(String id, String number, String buttonType, int urgencyIndex) {
        // Each of the three contact methods hands its id, target, button type and urgency
        // unchanged to the matching relationship check in the base class.
        checkPhoneRelationship(this, id, number, buttonType, urgencyIndex);
    }

    @Override
    public void sms(String id, String number, String buttonType, int urgencyIndex) {
        checkSmsRelationship(NotificationActivity.this, id, number, buttonType, urgencyIndex);
    }

    @Override
    public void email(String id, final String email, String buttonType, int urgencyIndex) {
        checkEmailRelationship(this, id, email, buttonType, urgencyIndex);
    }

    @Override
    public void start(long requestId) {
        super.start(requestId);

        // Only request 67 drives the progress bar and error dialog here. Every request is still
        // passed to the superclass first.
        if (requestId == TaskId.CHECK_RELATIONSHIP_TASK) {
            startProgressBar();
        }
    }

    @Override
    public void stop(long requestId) {
        super.stop(requestId);

        // Mirrors start: the progress bar is stopped only for the relationship check.
        if (requestId == TaskId.CHECK_RELATIONSHIP_TASK) {
            stopProgressBar();
        }
    }

    @Override
    public void error(long requestId, final Bundle error) {
        super.error(requestId, error);
        // Errors from other tasks are left to the superclass alone.
        if (requestId == TaskId.CHECK_RELATIONSHIP_TASK) {
            AlertDialogFragment.showError(this, getFragmentManager(), error);
        }
    }

    @Override
    public void completed(long requestId, final Bundle result) {
        super.completed(requestId, result);
        if (requestId == TaskId.CHECK_RELATIONSHIP_TASK) {
            // Wraps the result bundle to tell a success object from an API error.
            SimpleResult<RelationInfo, SimpleAPIError> model = new SimpleResult<RelationInfo, SimpleAPIError>(result);
            if (model.isSuccess()) {
                final RelationInfo relationInfo = model.getSuccessObject();
                // Result 1 goes on to contact the client by type, 0 shows the not-your-client
                // dialog with a removal listener, and any other value shows the generic alert.
                if (relationInfo.getResult() == 1) {
                    // Type 2 dials, 1 opens SMS and 3 opens email; any other type does nothing.
                    switch (relationInfo.getType()) {
                        case 2:
                            // Dialing waits for confirmation: the notification request, call
                            // tracking and analytics run only when the positive button is chosen.
                            UIHelper.gotoDial(this, relationInfo.getInfo(), new UIHelper.OnAlertEventListener() {
                                @Override
                                public void onPositiveBtnClicked() {
                                    // set request at call notification for client
                                    UIHelper.requestAfterCallNotification(NotificationActivity.this, relationInfo.getClientId(), JalvivexAgentSession.getInstance().getAgentId());
                                    UIHelper.trackCall(NotificationActivity.this, relationInfo.getClientId(), JalvivexAgentSession.getInstance().getAgentId(), relationInfo.getInfo());
                                    // track call out message of client
                                    Analytics.with(NotificationActivity.this).track("client_call", new Properties(5)
                                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                            .putValue("client_id", relationInfo.getClientId())
                                            .putValue("phone_number", relationInfo.getInfo())
                                            .putValue("button_type", relationInfo.getButtonType())
                                            .putValue("client_urgency", relationInfo.getUrgencyIndex()));
                                }

                                @Override
                                public void onNegativeBtnClicked() {
                                }
                            });
                            break;
                        case 1:
                            // The SMS is tracked and reported to analytics before the SMS app
                            // opens.
                            UIHelper.trackSms(this, relationInfo.getClientId(), relationInfo.getInfo());
                            Analytics.with(this).track("client_message", new Properties(5)
                                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                    .putValue("client_id", relationInfo.getClientId())
                                    .putValue("client_urgency", relationInfo.getUrgencyIndex()));
                            Utils.SMS(this, relationInfo.getInfo(), false);
                            break;
                        case 3:
                            // Email tracking gets the agent id along with the client and address,
                            // and then the mail app opens.
                            UIHelper.trackEmail(this, relationInfo.getClientId(), JalvivexAgentSession.getInstance().getAgentId(), relationInfo.getInfo());
                            Analytics.with(this).track("client_email", new Properties(5)
                                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                    .putValue("client_id", relationInfo.getClientId())
                                    .putValue("email", relationInfo.getInfo())
                                    .putValue("button_type", relationInfo.getButtonType())
                                    .putValue("client_urgency", relationInfo.getUrgencyIndex()));
                            UIHelper.openEmail(this, relationInfo.getInfo());
                            break;
                    }
                } else if (relationInfo.getResult() == 0) {
                    AlertDialogFragment.showNotYourClientAnyMore(this, new AlertDialogFragment.onClientRemovedListener(this, relationInfo.getClientId()));
                } else {
                    CommonAlert.woopsAlert(this);
                }
            } else {
                // An API failure shows the error object taken from the result model.
                AlertDialogFragment.showError(this, getFragmentManager(), model.getFailedObject());
            }
        }
    }

    @Override
    public void setClientList(Client.ClientList clientList) {
        this.clientList = clientList;
    }

    public boolean hasUpdate() {
        // True while either editor is attached, whichever of the two was pushed.
        return (getFragmentManager().findFragmentByTag(UrgencyDialogFragment.class.getName()) != null
                || getFragmentManager().findFragmentByTag(UpdateFragment.class.getName()) != null);
    }
}
