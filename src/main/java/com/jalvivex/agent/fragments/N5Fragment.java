/*
 * After-call screen for a client notification. It reads the uid, message type code, message id and
 * source from its arguments, and shows the client's name once client information is available,
 * otherwise hiding its content. onResume asks for the client profile when that information is
 * missing, the uid is non-empty and the network is up. Three buttons open the next step: an
 * urgency dialog for an invalid number, the talked flow, or the voicemail flow, each given the
 * message type. Bind also logs the screen to analytics whenever client information is present.
 */
package com.jalvivex.agent.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class N5Fragment extends NotificationFragment {
    TextView clientName;
    View content;
    MessageType messageType;
    String uid;
    String messageId;
    String source;
    /**
     * Argument keys are prefixed with the class name to keep them distinct within the bundle.
     */
    private static final String UID_KEY = "N5Fragment.UID_KEY";
    private static final String MESSAGE_ID_KEY = "N5Fragment.MESSAGE_ID_KEY";
    private static final String MESSAGE_TYPE_KEY = "N5Fragment.MESSAGE_TYPE_KEY";

    public static N5Fragment newInstance(String uid, MessageType messageType, String messageId, String source) {
        N5Fragment f = new N5Fragment();
        // Capacity 4 matches the four entries put below.
        Bundle args = new Bundle(4);
        args.putString(UID_KEY, uid);
        args.putString(MESSAGE_ID_KEY, messageId);
        // The type travels as its int code and is turned back into a MessageType with valueOfCode
        // in onCreate.
        args.putInt(MESSAGE_TYPE_KEY, messageType.getCode());
        // This literal key is also used by N5TalkedFragment, and the source is passed on to both
        // follow-up fragments.
        args.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", source);
        f.setRetainInstance(true);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uid = getArguments().getString(UID_KEY, "");
            // A missing type code falls back to MessageType.Null's code.
            messageType = MessageType.valueOfCode(getArguments().getInt(MESSAGE_TYPE_KEY, MessageType.Null.getCode()));
            messageId = getArguments().getString(MESSAGE_ID_KEY, "");
            // No default is given, so source can be null; the else branch below also leaves it
            // null.
            source = getArguments().getString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");
        } else {
            uid = "";
            messageType = MessageType.Null;
            messageId = "";
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_n5, container, false);
        content = v.findViewById(R.id.n5_holder);
        clientName = (TextView)v.findViewById(R.id.client_name_holder);
        Button invalidPhone = (Button)v.findViewById(R.id.invalid_phonenum_btn_holder);
        invalidPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrgencyDialogFragment dialogFragment = UrgencyDialogFragment.newInstance(UrgencyDialogFragment.RETURN_TO_JALVIVEX, UrgencyDialogFragment.CATEGORY_INVALID_NUMBER, messageType);
                getBaseActivity().PushFragment(dialogFragment, UrgencyDialogFragment.class.getName());
                // Runs the pending transaction at once, so the dialog is on screen before the
                // click handler returns.
                getFragmentManager().executePendingTransactions();
            }
        });

        Button talked = (Button)v.findViewById(R.id.talked_btn_holder);
        talked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().PushFragment(N5TalkedFragment.newInstance(messageType, messageId, source), N5TalkedFragment.class.getName());
            }
        });

        Button voicemail = (Button)v.findViewById(R.id.voice_mail_btn_holder);
        voicemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().PushFragment(N5VoiceMailFragment.newInstance(messageType, messageId, source), N5VoiceMailFragment.class.getName());
            }
        });
        // Called during view creation, once content and clientName are set, because Bind writes to
        // both.
        this.Bind();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().setCustomActionBar(R.layout.actionbar_accept_header);
        TextView  acceptedClient = (TextView) getBaseActivity().getActionBar().getCustomView().findViewById(R.id.accepted_client_holder);
        acceptedClient.setText(R.string.how_did_call_go);
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives its views, so the view references are dropped with the
        // view.
        content = null;
        clientName = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions are needed: the request is made only when no client information is
        // loaded and the uid is non-empty, and checkNet must also pass.
        if(getClientInformation() == null && !Utils.isNullOrEmpty(uid)) {
            if(getBaseActivity().checkNet()) {
                StartRequest(TaskId.GET_CLIENT_PROFILE_TASK, TaskId.getClientProfile(getActivity(), uid));
            }
        }
    }

    @Override
    protected boolean backAction() {
        // Only N5 message types navigate to the notification list; every path returns false.
        if(MessageType.isN5(messageType)) {
            getBaseActivity().GoToNotificationList();
        }
        return false;
    }

    @Override
    protected void Bind() {
        Client.ClientInformation clientInfo = getClientInformation();
        // Without client information, the whole content holder is hidden rather than shown
        // half-filled.
        if (clientInfo == null) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
            clientName.setText(clientInfo.getFirst_name() + " " + clientInfo.getLast_name());

            // Segment Logic
            Analytics.with(getActivity())
                    .screen(Constant.SEGMENT_CATEGORY, "After_Call_Notification", new Properties()
                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientInfo.getUser_id())
                            .putValue("client_urgency", clientInfo.getUrgency_index())
                            .putValue("notification_type", messageType.toString())
                            .putValue("notification_id", messageId)
                            .putValue("notification_source", source));


        }
    }
}
