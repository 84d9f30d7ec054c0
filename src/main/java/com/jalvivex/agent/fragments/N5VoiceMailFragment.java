/*
 * Shows the after-call screen for a call that reached voicemail, with buttons to pick a date, set
 * an automatic reminder or return through an urgency dialog. Each reminder button saves a note
 * first, and once the save succeeds checkTask either opens an UpdateFragment for scheduling or
 * sends a schedule-reminder request. The int field currentType, set before the save note, is the
 * shared state that links the button to the later callbacks and also controls when the mask
 * progress is lowered. Screen views and button choices are reported to analytics with screen_path
 * voicemail.
 */
package com.jalvivex.agent.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivex.agent.Notifications;
import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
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

public class N5VoiceMailFragment extends NotificationFragment {
	/**
	 * Stored in currentType and also reported as reminder_type, so these values affect both the
	 * follow-up path and analytics data.
	 */
	private static final Integer PICKER_DATE = 1;
	private static final Integer AUTO_321 = 2;

	private static final String MESSAGE_ID_KEY = "N5VoiceMailFragment.MESSAGE_ID_KEY";
	private static final String MESSAGE_TYPE_KEY = "N5VoiceMailFragment.MESSAGE_TYPE_KEY";
	/**
	 * Holds 0 until a reminder button runs, then PICKER_DATE or AUTO_321; read by stop and
	 * checkTask after the save note returns.
	 */
	private int currentType;
	String messageId;
	MessageType messageType;
	String source;

    /**
     * getCode is called on messageType, so it cannot be null; setRetainInstance keeps this
     * instance, and so currentType, across activity recreation.
     */
    public static N5VoiceMailFragment newInstance(MessageType messageType, String messageId, String source) {
		N5VoiceMailFragment n5VoiceMailFragment = new N5VoiceMailFragment();
		Bundle args = new Bundle(3);
		args.putString(MESSAGE_ID_KEY, messageId);
		args.putInt(MESSAGE_TYPE_KEY, messageType.getCode());
		args.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", source);

		n5VoiceMailFragment.setArguments(args);

		n5VoiceMailFragment.setRetainInstance(true);

		return n5VoiceMailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// An absent type key yields MessageType.Null through its code, and an absent id yields
			// the empty string.
			messageType = MessageType.valueOfCode(getArguments().getInt(
					MESSAGE_TYPE_KEY, MessageType.Null.getCode()));
			messageId = getArguments().getString(MESSAGE_ID_KEY, "");
			// source gets no default and is null when the key is missing, both here and in the
			// else branch, and is passed on unchanged to UpdateFragment.
			source = getArguments().getString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");
		} else {
			messageType = MessageType.Null;
			messageId = "";
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_n5_voice_mail, container, false);
        // May be null; the name is then cleared, and every later use in this class also checks for
        // null.
        Client.ClientInformation clientInformation = getClientInformation();
        TextView clientName = (TextView) root.findViewById(R.id.client_name_holder);
        if(clientInformation!=null)
			clientName.setText(clientInformation.getFirst_name() + " "
					+ clientInformation.getLast_name());
		else
			clientName.setText(null);

		ImageView imageView = (ImageView) root.findViewById(R.id.close_img_holder);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getBaseActivity().Pop();
			}
		});

        Button set321 = (Button) root.findViewById(R.id.set_client_321_btn_holder);
        set321.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setReminder321();
            }
        });

        Button pickDate = (Button) root.findViewById(R.id.pick_date_btn_holder);
        pickDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickDate();
            }
        });

        Button returnBtn = (Button) root.findViewById(R.id.return_to_btn_holder);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToJalvivexAction();
            }
        });

        return root;
    }

	/**
	 * Only navigation: pushes an UrgencyDialogFragment in RETURN_TO_JALVIVEX mode with -1 and the
	 * message type, without any request.
	 */
	public void returnToJalvivexAction() {

		UrgencyDialogFragment urgencyDialogFragment = UrgencyDialogFragment
				.newInstance(UrgencyDialogFragment.RETURN_TO_JALVIVEX, -1, messageType);
		getBaseActivity().PushFragment(urgencyDialogFragment,
				UrgencyDialogFragment.class.getName());
	}

	@Override
	protected boolean backAction() {
		return false;
	}

	@Override
	protected void Bind() {
		// Reports After_Call_Notification with the client's id and urgency index; nothing is sent
		// when client info is missing.
		Client.ClientInformation clientInformation = getClientInformation();
		if (clientInformation != null) {
			Analytics.with(getActivity())
					.screen(Constant.SEGMENT_CATEGORY,
							"After_Call_Notification",
							new Properties()
									.putValue(
											"agent_id",
											JalvivexAgentSession.getInstance()
													.getAgentId())
									.putValue("client_id",
											clientInformation.getUser_id())
									.putValue(
											"client_urgency",
											clientInformation
													.getUrgency_index())
									.putValue(
											"notification_type",
											messageType.toString())
									.putValue("notification_id", messageId)
									.putValue("screen_path", "voicemail"));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setCustomActionBar must run before getCustomView, and the title view is looked up inside
		// that accept-header layout.
		getBaseActivity().setCustomActionBar(R.layout.actionbar_accept_header);
		View customView = getBaseActivity().getActionBar().getCustomView();
		TextView title = (TextView) customView
				.findViewById(R.id.accepted_client_holder);
		title.setText(R.string.how_did_call_go);
	}

	/**
	 * Analytics fires whenever client info exists, before and regardless of the network check; the
	 * save note is sent only when checkNet also passes.
	 */
	public void PickDate() {
		Client.ClientInformation clientInformation = getClientInformation();
		if (clientInformation != null)
			Analytics.with(getActivity())
					.track("reminder_set",
							new Properties(7)
									.putValue("agent_id",
											JalvivexAgentSession.getInstance()
													.getAgentId())
									.putValue("client_id",
											clientInformation.getUser_id())
									.putValue("notification_id", messageId)
									.putValue("notification_type",
											messageType.toString())
									.putValue("client_urgency",
											clientInformation
													.getUrgency_index())
									.putValue("reminder_type", PICKER_DATE)
									.putValue("screen_path", "voicemail"));
		if (clientInformation != null && getBaseActivity().checkNet()) {
			// Set before StartRequest so that stop keeps this path's behaviour of lowering the
			// mask as soon as the save note stops.
			currentType = PICKER_DATE;
			this.StartRequest(
					TaskId.SAVE_NOTE_TASK,
					TaskId.getSaveNote(getActivity(),
							clientInformation.getUser_id(), JalvivexAgentSession
									.getInstance().getAgentId(), 1, "", messageType.toString()));
		}
	}

	/**
	 * Differs from PickDate only in AUTO_321, which makes a successful save note trigger a
	 * schedule-reminder request rather than a screen change.
	 */
	public void setReminder321() {
		Client.ClientInformation clientInformation = getClientInformation();
		if (clientInformation != null)
			Analytics.with(getActivity())
					.track("reminder_set",
							new Properties(7)
									.putValue("agent_id",
											JalvivexAgentSession.getInstance()
													.getAgentId())
									.putValue("client_id",
											clientInformation.getUser_id())
									.putValue("notification_id", messageId)
									.putValue("notification_type",
											messageType.toString())
									.putValue("client_urgency",
											clientInformation
													.getUrgency_index())
									.putValue("reminder_type", AUTO_321)
									.putValue("screen_path", "voicemail"));
		if (clientInformation != null && getBaseActivity().checkNet()) {
			// With AUTO_321 the mask raised by the save note stays up through the
			// schedule-reminder request that checkTask starts next.
			currentType = AUTO_321;
			StartRequest(
					TaskId.SAVE_NOTE_TASK,
					TaskId.getSaveNote(getActivity(),
							clientInformation.getUser_id(), JalvivexAgentSession
									.getInstance().getAgentId(), 1, "", messageType.toString()));

		}
	}

	@Override
	public void start(long requestid) {
		// Nothing is done for the schedule-reminder start because the save note already raised the
		// mask in the only path that reaches it.
		if (requestid == TaskId.SCHEDULE_REMINDER_TASK) {
		} else if (requestid == TaskId.SAVE_NOTE_TASK) {
			getBaseActivity().startMaskProgress();
		} else
			super.start(requestid);
	}

	@Override
	public void stop(long requestid) {
		// Only PICKER_DATE lowers the mask here. For AUTO_321 the order is: save start raises,
		// save stop keeps, schedule start does nothing, schedule stop lowers.
		if (requestid == TaskId.SAVE_NOTE_TASK) {
			if (currentType == PICKER_DATE)
				getBaseActivity().stopMaskProgress();
		} else if (requestid == TaskId.SCHEDULE_REMINDER_TASK) {
			getBaseActivity().stopMaskProgress();
		} else
			super.stop(requestid);
	}

	@Override
	public void error(long requestid, Bundle bundle) {
		// Schedule-reminder errors only show the bundle, while save-note errors also lower the
		// mask, because stop leaves it up when currentType is AUTO_321.
		if (requestid == TaskId.SCHEDULE_REMINDER_TASK) {
			AlertDialogFragment.showError(getActivity(), getFragmentManager(),
					bundle);
		} else if (requestid == TaskId.SAVE_NOTE_TASK) {
			getBaseActivity().stopMaskProgress();
			AlertDialogFragment.showError(getActivity(), getFragmentManager(),
					bundle);
		} else
			super.error(requestid, bundle);
	}

	@Override
	public void completed(long requestid, Bundle bundle) {
		// A successful reminder shows a toast, then GoToNotificationList runs before finish.
		// Failures branch on the response code: -112 shows an invalid-date alert, 93 the
		// not-your-client dialog, and every other code the generic error.
		if (TaskId.SCHEDULE_REMINDER_TASK == requestid) {
			IResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(
					bundle);
			if (result.isSuccess()) {
				Toast.makeText(getActivity(), R.string.auto_reminder_set,
						Toast.LENGTH_SHORT).show();
				getBaseActivity().GoToNotificationList();
				getBaseActivity().finish();
			} else {
				if (result.getFailedObject().getResponseCode() == -112)
					CommonAlert.showAlert(getActivity(),
							"Invalid reminder date", "Please try again");
				else if (result.getFailedObject().getResponseCode() == 93) {

					AlertDialogFragment.showNotYourClientAnyMore(getActivity(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Client info is read again at click time; the remove-client
									// broadcast needs it, but finishing the activity does not.
									Client.ClientInformation clientInformation = getClientInformation();
									if (clientInformation != null) {
										Notifications
												.SendRemoveClientBroadcast(
														getActivity(),
														clientInformation
																.getUser_id());
									}
									getActivity().finish();
								}
							});

				} else
					AlertDialogFragment.showError(getActivity(),
							getFragmentManager(), result.getFailedObject());
			}
		} else if (TaskId.SAVE_NOTE_TASK == requestid) {
			IResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(
					bundle);
			// checkTask decides the next step from currentType, which was set before this save
			// note was sent.
			if (result.isSuccess()) {
				checkTask();

			} else {
				// No request 49 follows, so the mask stop(47) kept for AUTO_321 goes here.
				getBaseActivity().stopMaskProgress();
				AlertDialogFragment.showError(getBaseActivity(),
						getFragmentManager(), result.getFailedObject());
			}
		} else {
			super.completed(requestid, bundle);
		}

	}

	/**
	 * With PICKER_DATE it pushes an UpdateFragment at SCHEDULE_A_MEETING_INDEX carrying message id
	 * and source; otherwise it sends the schedule-reminder request with the agent's id and email
	 * plus the client id. Missing client info skips both, leaving no further request.
	 */
	private void checkTask() {
		if (currentType == PICKER_DATE) {
			Client.ClientInformation clientInformation = getClientInformation();
			if (clientInformation != null) {
				getBaseActivity().PushFragment(
						UpdateFragment.newInstance(
								clientInformation.getUser_id(), messageType,
								0, UpdateFragment.SCHEDULE_A_MEETING_INDEX, messageId, source),
						UpdateFragment.class.getName());
			}

		} else {
			Client.ClientInformation clientInformation = getClientInformation();
			if (clientInformation != null) {
				StartRequest(
						TaskId.SCHEDULE_REMINDER_TASK,
						TaskId.getScheduleReminder(
								getActivity(),
								JalvivexAgentSession.getInstance().getAgentId(),
								clientInformation.getUser_id(), "",
								JalvivexAgentSession.getInstance().getEmail(),
								messageType.toString(), 0, true, null));

			}
		}
	}

}
