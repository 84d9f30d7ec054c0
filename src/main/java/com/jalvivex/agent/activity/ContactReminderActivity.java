/*
 * Sets a contact reminder for the intent's client. SetReminderFragment is attached once, and on
 * each resume until an answer arrives the reminder info is requested; its e-mail addresses are
 * then listed one row each. As the fragment's callback host, this screen keeps the client list
 * handed to it and gives it back. The contact and update callbacks do nothing here. The intent
 * must carry a client, since onCreate and onResume read its id with no null check.
 */
package com.jalvivex.agent.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.fragments.NotificationFragment;
import com.jalvivex.agent.fragments.SetReminderFragment;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.GetReminderInfoTask;
import com.jalvivex.agent.tasks.TaskId;

import java.util.ArrayList;

/**
 * Sets a reminder to contact the given client: hosts SetReminderFragment, which loads the client's
 * profile (request 59) into this host and schedules the reminder (request 49), and lists the
 * e-mail addresses the reminder goes to (request 48).
 */
public class ContactReminderActivity extends AgentActionbarActivity implements NotificationFragment.INotificationCallBack {

    private ClientInfo clientInfo;
    /**
     * Set only through setClientList by the fragment; null until then.
     */
    private Client.ClientList clientList;
    /**
     * Null until the reminder-info request succeeds; onResume keeps requesting while it is null.
     */
    private GetReminderInfoTask.ReminderInfo reminderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_reminder);
        clientInfo = getIntent().getParcelableExtra("com.jalvivex.agent.model.clientinfo");
        // After a recreation the fragment manager already holds the fragment under this tag, and
        // attaching again would stack a second copy.
        if (getFragmentManager().findFragmentByTag(SetReminderFragment.class.getName()) == null) {
            MessageType messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
            AttachFragment(SetReminderFragment.newInstance(messageType, clientInfo.getClientId()), SetReminderFragment.class.getName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reminderInfo == null) {
            // A failed request leaves reminderInfo null, so coming back to the screen asks again.
            Request(TaskId.GET_REMINDER_INFO_TASK, TaskId.getReminderInfo(this, clientInfo.getClientId(), JalvivexAgentSession.getInstance().getAgentId()));
        }
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        super.completed(requestid, bundle);
        if (requestid == TaskId.GET_REMINDER_INFO_TASK) {
            SimpleResult<GetReminderInfoTask.ReminderInfo, SimpleAPIError> result =
                    new SimpleResult<GetReminderInfoTask.ReminderInfo, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                reminderInfo = result.getSuccessObject();
                ViewGroup list = (ViewGroup) findViewById(R.id.remind_email_list);
                // Cleared first, so a result that arrives again replaces the rows instead of
                // adding to them.
                list.removeAllViews();
                // The task leaves the list null when the server gives no address.
                for (String email : reminderInfo.getEmailList() == null ? new ArrayList<String>() : reminderInfo.getEmailList()) {
                    // Inflated against the list for its layout parameters but not attached, then
                    // added explicitly.
                    TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_remind_email, list, false);
                    row.setText(email);
                    list.addView(row);
                }
            }
        }
    }

    @Override
    public void setClientList(Client.ClientList clist) {
        clientList = clist;
    }

    @Override
    public Client.ClientList getClientList() {
        return clientList;
    }

    @Override
    public Client.ClientInformation getCurrentClientInformation() {
        // There is a current client only when the list holds exactly one entry; an unset, empty or
        // longer list gives null.
        return clientList == null || clientList.size() != 1 ? null : clientList.get(0);
    }

    /**
     * The contact and update callbacks are empty, so those fragment actions have no effect on this
     * screen.
     */
    @Override
    public void updateActionSuccess(Client.ClientInformation client) {
    }

    @Override
    public void updateClientAction(int index) {
    }

    @Override
    public void updateClientUrgency(int index) {
    }

    @Override
    public void email(String userid, String email, String emailType, int urgency) {
    }

    @Override
    public void sms(String userid, String phone, String cellType, int urgency) {
    }

    @Override
    public void phone(String userId, String phone, String phoneType, int urgency) {
    }
}
