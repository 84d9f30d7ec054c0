/*
 * "Talked" step of the after-call flow. It shows the client's name and offers close, yes and no.
 * Yes sends a SAVE_NOTE_TASK with fixed values for the current client. No pushes
 * N5TalkedStep2Fragment with the same type, message id and source. For the note request, start and
 * stop show and hide the mask progress, and error or an unsuccessful completion shows an error
 * dialog. A successful completion pushes UpdateFragment, and callbacks for any other request id go
 * to the superclass.
 */
package com.jalvivex.agent.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.IResult;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class N5TalkedFragment extends NotificationFragment {
    MessageType messageType;
    String messageId;
    String source;
    /**
     * The key prefix is built by concatenation and is a compile-time constant, the same as a
     * single literal.
     */
    private static final String MESSAGE_TYPE_KEY = "N5TalkedFragment." + "MESSAGE_TYPE_KEY";
    private static final String MESSAGE_ID_KEY = "N5TalkedFragment." + "MESSAGE_ID_KEY";

    public static N5TalkedFragment newInstance(MessageType messageType, String messageId, String source) {
        N5TalkedFragment f = new N5TalkedFragment();
        // Capacity 3 matches the three entries put below.
        Bundle args = new Bundle(3);
        args.putInt(MESSAGE_TYPE_KEY, messageType.getCode());
        args.putString(MESSAGE_ID_KEY, messageId);
        args.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", source);
        f.setArguments(args);
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            messageType = MessageType.valueOfCode(getArguments().getInt(MESSAGE_TYPE_KEY, MessageType.Null.getCode()));
            messageId = getArguments().getString(MESSAGE_ID_KEY, "");
            source = getArguments().getString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");
        } else {
            // As in onCreate's arguments branch when the key is absent, source stays null here.
            messageType = MessageType.Null;
            messageId = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_n5_talked, container, false);
        TextView title = (TextView)v.findViewById(R.id.client_name_holder);
        // Captured once when the view is built; the yes handler uses this snapshot, while
        // completed reads the client information again.
        final Client.ClientInformation clientInformation = getClientInformation();
        if (clientInformation != null) {
            title.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());
        } else {
            // setText(null) clears the title when no client information is available.
            title.setText(null);
        }

        ImageView close = (ImageView)v.findViewById(R.id.close_img_holder);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Pop();
            }
        });

        Button yesBtn = (Button)v.findViewById(R.id.yes_btn_holder);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save is skipped without client information or without a network connection,
                // and the click then has no visible effect.
                if (clientInformation != null && getBaseActivity().checkNet()) {
                    // The agent id comes from the session, and 3 and an empty string are passed as
                    // fixed values for every save from this screen.
                    StartRequest(TaskId.SAVE_NOTE_TASK, TaskId.getSaveNote(getBaseActivity(), clientInformation.getUser_id(), JalvivexAgentSession.getInstance().getAgentId(), 3, "", messageType.toString()));
                }
            }
        });

        Button noBtn = (Button)v.findViewById(R.id.no_btn_holder);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().PushFragment(N5TalkedStep2Fragment.newInstance(messageType, messageId,source), N5TalkedStep2Fragment.class.getName());
            }
        });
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
    protected boolean backAction() {
        // Always returns false and does no navigation of its own, unlike N5Fragment.
        return false;
    }

    @Override
    protected void Bind() {
        Client.ClientInformation clientInformation = getClientInformation();
        if (clientInformation != null) {
            // Same screen name as N5Fragment, but this one adds screen_path "talked" instead of
            // the notification source.
            Analytics.with(getActivity())
                    .screen(Constant.SEGMENT_CATEGORY, "After_Call_Notification", new Properties()
                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientInformation.getUser_id())
                            .putValue("client_urgency", clientInformation.getUrgency_index())
                            .putValue("notification_type", messageType.toString())
                            .putValue("notification_id", messageId)
                            .putValue("screen_path", "talked"));
        }
    }

    @Override
    public void start(long requestid) {
        if(TaskId.SAVE_NOTE_TASK == requestid) {
            // Only the note save uses the mask progress; other request ids keep the inherited
            // default behaviour.
            getBaseActivity().startMaskProgress();
        } else {
            super.start(requestid);
        }
    }

    @Override
    public void stop(long requestid) {
        if(TaskId.SAVE_NOTE_TASK == requestid) {
            getBaseActivity().stopMaskProgress();
        } else {
            super.stop(requestid);
        }
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        if(TaskId.SAVE_NOTE_TASK == requestid) {
            // A failed request passes the raw bundle to showError, while an unsuccessful result
            // below passes the parsed failed object.
            AlertDialogFragment.showError(getActivity(), getFragmentManager(), bundle);
        } else {
            super.error(requestid, bundle);
        }
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        if(TaskId.SAVE_NOTE_TASK == requestid) {
            // The bundle is wrapped in a SimpleResult to decide between success and the
            // SimpleAPIError failure.
            IResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(bundle);
            if(result.isSuccess()) {
                final Client.ClientInformation clientInformation = getClientInformation();
                // Information is read again here, so if it has become null by the time the save
                // completes, nothing is pushed.
                if (clientInformation != null) {
                    // Continues to UpdateFragment for the same client, with 1 and
                    // SCHEDULE_A_MEETING_INDEX, carrying the message id and source forward.
                    getBaseActivity().PushFragment(UpdateFragment.newInstance(clientInformation.getUser_id(), messageType, 1, UpdateFragment.SCHEDULE_A_MEETING_INDEX, messageId, source), UpdateFragment.class.getName());
                }
            } else {
                AlertDialogFragment.showError(getBaseActivity(), getFragmentManager(), result.getFailedObject());
            }
        } else {
            super.completed(requestid, bundle);
        }
    }
}
