/*
 * Shows the after-call screen for a client reached by phone, where the agent picks a follow-up:
 * choose a date, set an automatic reminder, or return through an urgency dialog. Both reminder
 * buttons first send a save-note request, and on its success checkTask either pushes an
 * UpdateFragment or sends a schedule-reminder request. The field currentType is set just before
 * the save note and carries that choice through the asynchronous callbacks start, stop, error and
 * completed, which also decide when the mask progress is raised and lowered. Analytics calls
 * record the screen view and each button choice.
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

/**
 * newInstance marks the fragment retained, so its fields, including currentType, survive activity
 * recreation instead of being rebuilt from arguments.
 */
public class N5TalkedStep2Fragment extends NotificationFragment {

	/**
	 * The source key is written as a literal in both newInstance and onCreate rather than as a
	 * constant, so the two copies must stay identical or source reads back null.
	 */
	private static final String MESSAGE_TYPE_KEY = "N5TalkedSetp2Fragment.MESSAGE_TYPE_KEY";
	private static final String MESSAGE_ID_KEY = "N5TalkedSetp2Fragment.MESSAGE_ID_KEY";

	/**
	 * These values are stored in currentType and also sent as the reminder_type analytics
	 * property, so changing them changes reported data as well as control flow.
	 */
	private static final Integer PICKER_DATE = 1;
	private static final Integer AUTO_321 = 2;
	/**
	 * Starts at 0, matching neither constant, and is only assigned by PickDate or setReminder321
	 * right before their save-note request.
	 */
	private int currentType;

	String messageId;
	MessageType messageType;
	String source;

	public N5TalkedStep2Fragment() {
		// Required empty public constructor
	}

	/**
	 * messageType must be non-null because getCode is called on it; the type travels as its int
	 * code and is rebuilt with MessageType.valueOfCode in onCreate.
	 */
	public static N5TalkedStep2Fragment newInstance(MessageType messageType, String messageId, String source) {
		N5TalkedStep2Fragment fragment = new N5TalkedStep2Fragment();
		Bundle bundle = new Bundle(3);
		bundle.putInt(MESSAGE_TYPE_KEY, messageType.getCode());
		bundle.putString(MESSAGE_ID_KEY, messageId);
		bundle.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", source);
		fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A missing type key falls back to the code of MessageType.Null and a missing id to
			// the empty string; source has no default and stays null when absent.
			this.messageType = MessageType.valueOfCode(getArguments().getInt(MESSAGE_TYPE_KEY, MessageType.Null.getCode()));
			this.messageId = getArguments().getString(MESSAGE_ID_KEY, "");
			this.source = getArguments().getString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");
		} else {
			// Without arguments the fragment still runs with a Null type and empty id, while
			// source stays null and is later passed as is to UpdateFragment.
			this.messageType = MessageType.Null;
			this.messageId = "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_n5_talked_setp2, container, false);

		// getClientInformation may return null, and every use of it in this class checks for that
		// before reading fields.
		final Client.ClientInformation clientInformation = getClientInformation();

		TextView clientName = (TextView) root.findViewById(R.id.client_name_holder);

		// The name is first and last name joined by one space; with no client the text is cleared
		// rather than left at the layout default.
		if (clientInformation != null)
            clientName.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());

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
	 * No request is sent here: it only pushes an UrgencyDialogFragment in RETURN_TO_JALVIVEX mode
	 * with -1 and the current message type.
	 */
	public void returnToJalvivexAction() {
		UrgencyDialogFragment urgencyDialogFragment = UrgencyDialogFragment.newInstance(UrgencyDialogFragment.RETURN_TO_JALVIVEX,
                -1,
                messageType);
		getBaseActivity().PushFragment(urgencyDialogFragment,
                UrgencyDialogFragment.class.getName());
	}

	/**
	 * The reminder_set event is tracked whenever client info exists, even if the network check
	 * below then fails; the date screen itself opens only later, in checkTask, after the note
	 * saves.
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
									.putValue("screen_path", "talked"));
		if (clientInformation != null && getBaseActivity().checkNet()) {
			// currentType must be assigned before StartRequest, because stop, completed and
			// checkTask read it to pick the mask handling and the next step.
			currentType = PICKER_DATE;
			StartRequest(TaskId.SAVE_NOTE_TASK, TaskId.getSaveNote(getActivity(),
					clientInformation.getUser_id(), JalvivexAgentSession
							.getInstance().getAgentId(), 3, "", messageType.toString()));
		}
	}

	/**
	 * Same event and save note as PickDate, but with AUTO_321, so a successful save makes
	 * checkTask send a schedule-reminder request instead of opening a screen.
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
									.putValue("screen_path", "talked"));
		if (clientInformation != null && getBaseActivity().checkNet()) {
			currentType = AUTO_321;
			StartRequest(TaskId.SAVE_NOTE_TASK, TaskId.getSaveNote(getActivity(),
					clientInformation.getUser_id(), JalvivexAgentSession
							.getInstance().getAgentId(), 3, "", messageType.toString()));
		}
	}

	@Override
	protected boolean backAction() {
		return false;
	}

	@Override
	protected void Bind() {
		// The screen view is reported with screen_path talked and is skipped entirely when there
		// is no client info.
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
									.putValue("screen_path", "talked"));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The custom action bar must be set before its custom view is read, and the title lookup
		// depends on that layout containing accepted_client_holder.
		getBaseActivity().setCustomActionBar(R.layout.actionbar_accept_header);
		View customView = getBaseActivity().getActionBar().getCustomView();
		TextView title = (TextView) customView
				.findViewById(R.id.accepted_client_holder);
		title.setText(R.string.how_did_call_go);
	}

	@Override
	public void start(long requestid) {
		// The schedule-reminder branch is empty on purpose: in the AUTO_321 path the mask raised
		// by the save note is still up, so it is not raised again.
		if (requestid == TaskId.SCHEDULE_REMINDER_TASK) {
		} else if (requestid == TaskId.SAVE_NOTE_TASK) {
			getBaseActivity().startMaskProgress();
		} else
			super.start(requestid);
	}

	@Override
	public void stop(long requestid) {
		// For the save note the mask is lowered only when currentType is PICKER_DATE. Example for
		// AUTO_321: start(save) raises it, stop(save) keeps it, start(schedule) does nothing,
		// stop(schedule) lowers it.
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
		// The save-note branch lowers the mask itself, since in the AUTO_321 path stop would leave
		// it up.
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
		// Success shows a toast, opens the notification list and finishes the activity. On
		// failure, response code -112 shows an invalid-date alert, 93 shows the not-your-client
		// dialog, and any other code shows the generic error.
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
									// The client is looked up again when the dialog is clicked; a
									// remove-client broadcast goes out only if it is still
									// available, but the activity is finished either way.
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
			// Success hands off to checkTask, which reads currentType to choose between opening a
			// screen and sending a second request.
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
	 * PICKER_DATE pushes an UpdateFragment at SCHEDULE_A_MEETING_INDEX with the message id and
	 * source. Any other value sends the schedule-reminder request with agent id, client id, agent
	 * email and message type. Without client info neither happens, and the PICKER_DATE mask was
	 * already lowered by stop.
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
