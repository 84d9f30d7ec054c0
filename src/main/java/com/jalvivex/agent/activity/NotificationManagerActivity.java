package com.jalvivex.agent.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.PendingNotificationResult;
import com.jalvivex.agent.model.PendingNotifications;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;

import java.util.ArrayList;

/**
 * The notification centre: lists the agent's pending notifications (request 26) under the same
 * header and drawer as Home. A tap on a live item opens its screen through
 * SplashScreenActivity.DealWithMessageType with backToPrevious true and source "app": this list
 * stays, and Back comes to it again, except for the types routed to Home, which starts a new task.
 * Expired items only show that they expired.
 */
public class NotificationManagerActivity extends AgentActionbarActivity {

    /**
     * The header tag handed to the search screen, whose Back then rebuilds Home with this list on
     * top.
     */
    public static final String TAG = "NotificationManagerActivity";

    private ArrayList<PendingNotifications> notifications = new ArrayList<PendingNotifications>();
    private BaseAdapter adapter;
    /** The type of the last tapped item, for the client-info lookup (23) it may send. */
    private MessageType tappedType = MessageType.Null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_manager);
        onCreateNewHeader(TAG);

        ListView listView = (ListView) findViewById(R.id.notification_list_holder);
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return notifications.size();
            }

            @Override
            public PendingNotifications getItem(int position) {
                return notifications.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(NotificationManagerActivity.this).inflate(R.layout.item_notification_info, parent, false);
                }
                PendingNotifications item = getItem(position);
                ((TextView) convertView.findViewById(R.id.notification_type)).setText(item.getMessageTitle());
                ((TextView) convertView.findViewById(R.id.name_holder)).setText(item.getClientName());
                ((TextView) convertView.findViewById(R.id.msg_holder)).setText(item.getMessageContent());
                ((TextView) convertView.findViewById(R.id.time_holder)).setText(item.getRequestDate() + " " + item.getRequestTime());
                // The unread mark is the server's HasRead 0; an expired item shows its label instead.
                convertView.findViewById(R.id.status_holder).setVisibility(item.isHasRead() == 0 && !item.isExpired() ? View.VISIBLE : View.INVISIBLE);
                convertView.findViewById(R.id.expired_holder).setVisibility(item.isExpired() ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PendingNotifications item = notifications.get(position);
                if (!item.isExpired()) {
                    tappedType = item.getMessageType();
                    SplashScreenActivity.DealWithMessageType(item.getMessageType(), NotificationManagerActivity.this,
                            item.getMessageID(), item.getClientID(), item.getEmail(), true, Constant.NOTIFICATION_SOURCE_APP);
                }
            }
        });

        onCreateDrawer();
    }

    /**
     * The list is fetched again on every resume, so it is current when the agent comes back from a
     * notification's screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        onResumeNewHeader();
        if (checkNet()) {
            Request(TaskId.PENDING_NOTIFICATIONS_MANAGE_TASK, TaskId.getPendingNotificationList(this), MyService.class);
        }
    }

    @Override
    public void onPause() {
        onPauseNewHeader();
        super.onPause();
    }

    @Override
    public void start(long taskid) {
        super.start(taskid);
        if (taskid == TaskId.PENDING_NOTIFICATIONS_MANAGE_TASK || taskid == TaskId.REQUEST_CLIENT_INFORMATION || taskid == TaskId.GET_CLIENT_PROFILE_TASK) {
            startProgressBar();
        }
    }

    @Override
    public void stop(long taskid) {
        super.stop(taskid);
        if (taskid == TaskId.PENDING_NOTIFICATIONS_MANAGE_TASK || taskid == TaskId.REQUEST_CLIENT_INFORMATION || taskid == TaskId.GET_CLIENT_PROFILE_TASK) {
            stopProgressBar();
        }
    }

    @Override
    public void error(long taskid, Bundle resultData) {
        super.error(taskid, resultData);
        if (taskid == TaskId.PENDING_NOTIFICATIONS_MANAGE_TASK || taskid == TaskId.REQUEST_CLIENT_INFORMATION || taskid == TaskId.GET_CLIENT_PROFILE_TASK) {
            AlertDialogFragment.showError(this, getFragmentManager(), resultData);
        }
    }

    /**
     * 26 fills the list. 23 (referral and after-call items) and 59 (4HC items) are the lookups
     * DealWithMessageType sends for a tapped item; their screens open above this list.
     */
    @Override
    public void completed(long taskid, Bundle resultData) {
        super.completed(taskid, resultData);
        if (taskid == TaskId.PENDING_NOTIFICATIONS_MANAGE_TASK) {
            SimpleResult<PendingNotificationResult, SimpleAPIError> result = new SimpleResult<PendingNotificationResult, SimpleAPIError>(resultData);
            if (result.isSuccess()) {
                notifications = result.getSuccessObject().getResult();
                adapter.notifyDataSetChanged();
                findViewById(R.id.no_pending_holder).setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                AlertDialogFragment.showError(this, getFragmentManager(), result.getFailedObject());
            }
        } else if (taskid == TaskId.REQUEST_CLIENT_INFORMATION) {
            SimpleResult<ClientInfo, SimpleAPIError> result = new SimpleResult<ClientInfo, SimpleAPIError>(resultData);
            if (result.isSuccess() && result.getSuccessObject() != null) {
                ClientInfo info = result.getSuccessObject();
                SplashScreenActivity.DealWithClientInformation(tappedType, this, info, true,
                        info.getMessageId(), info.getNotifiSource());
            } else {
                AlertDialogFragment.showError(this, getFragmentManager(), result.getFailedObject());
            }
        } else if (taskid == TaskId.GET_CLIENT_PROFILE_TASK) {
            SimpleResult<Client.ClientList, SimpleAPIError> result = new SimpleResult<Client.ClientList, SimpleAPIError>(resultData);
            if (result.isSuccess() && result.getSuccessObject() != null && result.getSuccessObject().size() == 1) {
                UIHelper.OpenClientProfile(this, result.getSuccessObject());
            } else {
                AlertDialogFragment.showError(this, getFragmentManager(), result.getFailedObject());
            }
        }
    }
}
