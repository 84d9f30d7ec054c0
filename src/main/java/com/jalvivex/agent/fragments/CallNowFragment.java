/*
 * Shows a notification screen for one client, with name, address, price, lead notes and received
 * time, plus call, update, urgency and snooze-or-ignore controls. newInstance stores the client
 * id, message type code, message id and notification source in arguments, and onCreate copies them
 * into fields used by the click handlers and analytics events. Bind fills the views from the
 * client information returned by getClientInformation, or hides the content while that is null.
 * onResume requests the client profile when no information is present and checkNet passes. The
 * message type decides the action bar title, the snooze or ignore label and the reminder text.
 */
package com.jalvivex.agent.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class CallNowFragment extends NotificationFragment {
    /**
     * Argument keys are prefixed with the class name. The notification source uses its own
     * separate key string in both newInstance and onCreate.
     */
    private static final String USER_ID_KEY = "CallNowFragment.USER_ID_KEY";
    private static final String MESSAGE_TYPE_KEY = "CallNowFragment.MESSAGE_TYPE_KEY";
    private static final String MESSAGE_ID_KEY = "CallNowFragment.MESSAGE_ID_KEY";

    public static CallNowFragment newInstance(String userId, MessageType typeId, String messageId, String notifiSource){
        CallNowFragment fragment = new CallNowFragment();
        Bundle bundle = new Bundle();
        bundle.putString(USER_ID_KEY, userId);
        // The enum is stored as its integer code, which onCreate maps back with valueOfCode.
        // typeId must not be null because getCode is called on it.
        bundle.putInt(MESSAGE_TYPE_KEY, typeId.getCode());
        bundle.putString(MESSAGE_ID_KEY, messageId);
        bundle.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY",notifiSource);

        fragment.setArguments(bundle);
        // Retained across configuration changes, so onCreate and its field values are not redone
        // on rotation, while the views are rebuilt in onCreateView.
        fragment.setRetainInstance(true);
        return fragment;
    }

    String userId;
    MessageType messageType;
    String messageId;
    String notificationSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing ids default to empty strings, while the notification source can stay null.
        userId = getArguments().getString(USER_ID_KEY, "");
        messageType = MessageType.valueOfCode(getArguments().getInt(MESSAGE_TYPE_KEY));
        messageId = getArguments().getString(MESSAGE_ID_KEY, "");
        notificationSource = getArguments().getString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");
    }

    @Override
    protected int getQuickConfirmTitleResourceId() {
        return Integer.MIN_VALUE;
    }

    @Override
    protected int getQuickConfirmMsgResourceId() {
        return R.string.leave_call_now_confirm;
    }

    @Override
    protected boolean backAction() {
        // Navigates to the notification list and returns false. The snooze handler also calls this
        // directly before finishing the activity.
        getBaseActivity().GoToNotificationList();

        return false;
    }

    TextView address;
    TextView price;
    TextView lead;
    TextView clientName;
    TextView urgency;
    TextView received;
    View contentHolder;

    @Override
    protected void Bind() {
        // Null client information hides the whole content block instead of showing empty fields.
        // onResume requests the profile in that case.
        Client.ClientInformation clientInformation = getClientInformation();

        if(clientInformation != null) {
            // Records a screen event tagged with the agent, client, notification id and type,
            // urgency and source. It is logged each time Bind runs with information present.
            Analytics.with(getActivity()).screen(Constant.SEGMENT_CATEGORY, "N1-N3_Notification",
                    new Properties()
                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientInformation.getUser_id())
                            .putValue("notification_id", messageId)
                            .putValue("notification_type", messageType.toString())
                            .putValue("client_urgency", clientInformation.getUrgency_index())
                            .putValue("notification_source", notificationSource));

            contentHolder.setVisibility(View.VISIBLE);

            clientName.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());
            address.setText(convertClientAddress(clientInformation.getLead_address()));
            // A null or empty price shows nothing. Otherwise the value is formatted by
            // Utils.FormatNumber and prefixed with "$".
            price.setText(Utils.isNullOrEmpty(clientInformation.getLead_price()) ? "" : "$" + Utils.FormatNumber(clientInformation.getLead_price()));
            lead.setText(clientInformation.getLead_content());
            received.setText(clientInformation.getReferral_time());
        } else {
            contentHolder.setVisibility(View.GONE);
        }
    }

    private String convertClientAddress(String sAddress) {
        // Moves the part after the first ", " onto a new line, so "A, B, C" becomes "A", then "B,
        // C" on the next line. A null or empty address is returned unchanged.
        if(!Utils.isNullOrEmpty(sAddress))
            return sAddress.replaceFirst(", ", "\n");
        else
            return sAddress;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The custom header has to be set before its accepted_client_holder view can be looked up.
        // Types that are neither AR nor N13 keep the layout's default text.
        getBaseActivity().setCustomActionBar(R.layout.actionbar_accept_header);
        TextView title = (TextView) getBaseActivity().getActionBar().getCustomView().findViewById(R.id.accepted_client_holder);
        if (MessageType.isAR(messageType)) {
            title.setText(R.string.client_accepted);
        } else if (MessageType.isN13(messageType)){
            title.setText(R.string.contact_your_client_reminder);
        }
    }

    @Override
    public void onDestroyView() {
        // Because the instance is retained, these fields would otherwise keep referencing the
        // destroyed views until the next onCreateView.
        contentHolder = null;
        address = null;
        price = null;
        lead = null;
        clientName = null;
        urgency = null;
        received = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_call_now, container, false);

        contentHolder = ret.findViewById(R.id.call_now_content_holder);
        address = (TextView) ret.findViewById(R.id.address_holder);
        price = (TextView) ret.findViewById(R.id.price_holder);
        clientName = (TextView) ret.findViewById(R.id.client_name_holder);
        lead = (TextView) ret.findViewById(R.id.notes_holder);
        received = (TextView) ret.findViewById(R.id.received_datetime_holder);
        // Update and urgency taps both pass 0 to mListener.
        Button updateBtn = (Button) ret.findViewById(R.id.client_update_button_holder);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.updateClientAction(0);
            }
        });
        urgency = (TextView) ret.findViewById(R.id.client_urgency_holder);
        urgency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.updateClientUrgency(0);
            }
        });

        View callNow = ret.findViewById(R.id.call_now_holder);
        callNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The information is fetched when the tap happens, so data that arrived after
                // onCreateView is used.
                final Client.ClientInformation clientInformation = getClientInformation();

                if (clientInformation != null) {
                    // The client_call event is tracked whenever information exists, even if the
                    // phone turns out to be empty and no dial follows.
                    Analytics.with(getActivity()).track("client_call",
                            new Properties(5)
                                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                    .putValue("client_id", clientInformation.getUser_id())
                                    .putValue("phone_number", clientInformation.getMain_phone())
                                    .putValue("button_type", "main_phone")
                                    .putValue("client_urgency", clientInformation.getUrgency_index()));
                }

                // Dialing needs both the information and a non-empty main phone. Otherwise the tap
                // records at most the analytics event.
                if (clientInformation != null && !Utils.isNullOrEmpty(clientInformation.getMain_phone())) {
                    UIHelper.gotoDial(getActivity(), clientInformation.getMain_phone(), new UIHelper.OnAlertEventListener() {
                        @Override
                        public void onPositiveBtnClicked() {
                            // Runs on the dial dialog's positive button. It requests an after-call
                            // notification and records the call for userId and the current agent.
                            Context context = getActivity();
                            String phone = clientInformation.getMain_phone();
                            UIHelper.requestAfterCallNotification(context, userId, JalvivexAgentSession.getInstance().getAgentId());
                            UIHelper.trackCall(context, userId, JalvivexAgentSession.getInstance().getAgentId(), phone);
                        }

                        @Override
                        public void onNegativeBtnClicked() {

                        }
                    });
                }
            }
        });

        View snoozeHolder = ret.findViewById(R.id.snooze_holder);
        snoozeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // N3 messages offer Ignore, which logs notification_ignore and goes back. Every
                // other type snoozes, logging notification_snooze.
                if (MessageType.isN3(messageType)) {
                    Analytics.with(getActivity()).track("notification_ignore",
                            new Properties()
                                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                    .putValue("client_id", userId)
                                    .putValue("notification_id", messageId)
                                    .putValue("notification_type", messageType.toString())
                    );
                    getBaseActivity().onBackPressed();
                } else {
                    Analytics.with(getActivity()).track("notification_snooze",
                            new Properties()
                                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                    .putValue("client_id", userId)
                                    .putValue("notification_id", messageId)
                                    .putValue("notification_type", messageType.toString())
                    );
                    // backAction first moves to the notification list, and then the hosting
                    // activity is finished.
                    backAction();
                    getBaseActivity().finish();
                }
            }
        });

        // This is the same view as snoozeHolder, cast to TextView so its label can be changed by
        // message type.
        TextView snooze = (TextView) ret.findViewById(R.id.snooze_holder);
        TextView reminderLine1 = (TextView) ret.findViewById(R.id.snooze_line1_holder);
        TextView reminderLine2 = (TextView) ret.findViewById(R.id.snooze_line2_holder);
        if (MessageType.isN3(messageType)) {
            snooze.setText(R.string.ignore);
            reminderLine1.setText(R.string.last_chance_reminder);
            reminderLine2.setText(R.string.no_reminder);
            reminderLine1.setTextColor(getResources().getColor(R.color.color_fff700));
            reminderLine2.setTextColor(getResources().getColor(R.color.color_fff700));
        } else {
            snooze.setText(R.string.notificationSnooze);
            reminderLine1.setText(R.string.set_reminder);
            // Only the label differs here: AR messages show minute_5 and other non-N3 types show
            // minute_45.
            if (MessageType.isAR(messageType)) {
                reminderLine2.setText(R.string.minute_5);
            } else {
                reminderLine2.setText(R.string.minute_45);
            }
        }

        // Bind runs only after every view field is assigned, so it never touches a null view. For
        // a retained instance, this also refills the rebuilt views.
        Bind();

        return ret;
    }

    public void afterUpdateSuccessfully() {
        setHasUpdated();
    }

    @Override
    public void onResume() {
        super.onResume();

        Client.ClientInformation clientInformation = getClientInformation();
        // No request is made when information is already present, or when checkNet reports no
        // connection.
        if(clientInformation == null && getBaseActivity().checkNet()) {
            StartRequest(TaskId.GET_CLIENT_PROFILE_TASK, TaskId.getClientProfile(getActivity(), userId));
        }
    }

    public void UpdateUrgency() {
        Client.ClientInformation clientInformation = getClientInformation();
        // urgency is null after onDestroyView, so this check covers calls made while the view is
        // gone.
        if(clientInformation != null && urgency != null) {
            // FormatUrgency's result supplies the text color resource at index 0 and the
            // background resource at index 1.
            int[] urgencyStyle = UIHelper.FormatUrgency(clientInformation.getUrgency_name());

            urgency.setTextColor(getResources().getColor(urgencyStyle[0]));
            urgency.setBackgroundResource(urgencyStyle[1]);
        }
    }
}
