/*
 * Lets the user schedule a call or meeting reminder for the host's current client. Factory
 * arguments set the message type, an update type and a user id, and onCreate reads them.
 * onCreateView builds the type spinner and fixes it on the call type when MessageType.isN12 holds
 * or the update type is the call type, and UpdateUI shows or hides the auto checkbox and the date
 * and time pickers to match the choices. Save builds either a formatted date or an auto flag and
 * starts the schedule-reminder task, whose result pops the screen or shows an alert. If no client
 * is known on resume and a user id was given, the profile is fetched first and the inherited
 * completed handler calls Bind.
 */
package com.jalvivex.agent.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.IResult;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@Deprecated
public class SetReminderFragment extends NotificationFragment
{
	/**
	 * With no arguments, onCreate uses MessageType.Null and Integer.MIN_VALUE for the update type.
	 */
	public static SetReminderFragment newInstance()
	{
		SetReminderFragment fragment = new SetReminderFragment();
		fragment.setRetainInstance(true);
		return fragment;
	}
	public static SetReminderFragment newInstance(int updateType)
	{
		SetReminderFragment fragment = new SetReminderFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(UPDATE_TYPE_KEY, updateType);
		fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	public static SetReminderFragment newInstance(MessageType messageType)
	{
		SetReminderFragment fragment = new SetReminderFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(MESSAGE_TYPE, messageType.getCode());
		fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	public static SetReminderFragment newInstance(MessageType messageType, int updateType)
	{
		SetReminderFragment fragment = new SetReminderFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(MESSAGE_TYPE, messageType.getCode());
		bundle.putInt(UPDATE_TYPE_KEY, updateType);		
		fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	/**
	 * The user id is only used in onResume, to load the client profile when the host has none.
	 */
	public static SetReminderFragment newInstance(MessageType messageType, String uid)
	{
		SetReminderFragment fragment = new SetReminderFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(MESSAGE_TYPE, messageType.getCode());
		bundle.putString(USER_ID, uid);
		fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		return fragment;
	}

	private static final String USER_ID = "USER_ID";
	private static final String MESSAGE_TYPE = "MESSAGE_TYPE";	
	
	/**
	 * These values are also spinner positions, in the order of the two adapter strings built in
	 * onCreateView.
	 */
	public static final int REMINDER_CALL_TYPE = 0;
	public static final int REMINDER_MEETING_TYPE = 1;

	private static final String UPDATE_TYPE_KEY = "UPDATE_TYPE_KEY";
	
	View reminder;
	TextView clientName;
	Spinner reminderTypeSpinner;
	ArrayAdapter<String> adapter;
	CheckBox autoReminder;
	EditText reminderContent;
	DatePicker reminderDatePicker;
	TimePicker reminderTimePicker;
	/**
	 * Two-digit month and day, four-digit year and 24-hour hour and minute, as sent with the
	 * request.
	 */
	SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	int updateType;
	String userId;
	MessageType messageType;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments()!=null)
		{	
			// A missing user id becomes empty, which onResume treats as no id; a missing message
			// type reaches valueOfCode as getInt's default of 0.
			userId = getArguments().getString(USER_ID, "");
			messageType = MessageType.valueOfCode(getArguments().getInt(MESSAGE_TYPE));
			// Integer.MIN_VALUE matches neither reminder type, so the spinner is left free to
			// change.
			updateType = getArguments().getInt(UPDATE_TYPE_KEY, Integer.MIN_VALUE);
		}
		else
		{
			messageType = MessageType.Null;
			updateType = Integer.MIN_VALUE;
		}			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_set_reminder, container, false);
		reminder = view.findViewById(R.id.reminder_holder);
		clientName = (TextView) view.findViewById(R.id.client_name_holder);
		reminderTypeSpinner = (Spinner) view.findViewById(R.id.update_type_spinner_holder);
		autoReminder = (CheckBox) view.findViewById(R.id.auto_reminder_holder);
		reminderDatePicker = (DatePicker) view.findViewById(R.id.reminder_date_holder);
		reminderTimePicker = (TimePicker) view.findViewById(R.id.reminder_time_picker);
		reminderContent = (EditText) view.findViewById(R.id.reminder_input_holder);
		adapter = new ArrayAdapter<String>(getActivity(),
											R.layout.layout_spinner_text,
											new String[] { getString(R.string.reminder_call), getString(R.string.reminder_meeting) });
		reminderTypeSpinner.setAdapter(adapter);
		// For this message type only a timed call is offered: the spinner is fixed on call and the
		// auto option is unchecked and hidden.
		if (MessageType.isN12(messageType))
		{
			reminderTypeSpinner.setSelection(REMINDER_CALL_TYPE);
			reminderTypeSpinner.setEnabled(false);
			autoReminder.setChecked(false);
			autoReminder.setVisibility(View.GONE);
		}
		else
		{
			if (updateType == REMINDER_CALL_TYPE)
			{
				reminderTypeSpinner.setSelection(REMINDER_CALL_TYPE);
				reminderTypeSpinner.setEnabled(false);
			}
		}
		// Both listeners call UpdateUI so the visible fields follow the selected type and the auto
		// checkbox.
		reminderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				UpdateUI();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		autoReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				UpdateUI();
			}
		});
		// Bind runs once the views exist; a later profile load can run it again.
		Bind();
		return view;
	}

	@Override
	public void onDestroyView()
	{
		// The fragment is retained, so its view fields are cleared to let the old view tree go.
		clientName = null;
		autoReminder = null;
		reminderTypeSpinner = null;
		reminderDatePicker = null;
		reminderContent = null;
		reminderTimePicker = null;
		reminder = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The action bar is replaced with cancel and save buttons; cancel goes through the
		// activity's back handling.
		getBaseActivity().setCustomActionBar(R.layout.actionbar_update);
		View actionBarView = getBaseActivity().getActionBar().getCustomView();
		Button cancel = (Button) actionBarView.findViewById(R.id.bt_cancel_holder);
		Button save = (Button) actionBarView.findViewById(R.id.bt_save_holder);
		save.setText(R.string.set_reminder);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getBaseActivity().onBackPressed();
			}
		});

		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendReminder();
			}
		});
	}

	/**
	 * Does nothing when there is no current client or checkNet fails.
	 */
	void sendReminder()
	{
		Client.ClientInformation client = getClientInformation();
		if (client != null)
		{
			if (getBaseActivity().checkNet())
			{
				int nType;
				String formattedDate = "";

				// Stays null unless auto is chosen for a call, and formattedDate then stays empty,
				// so the request carries either a date or the auto flag.
				Boolean isAuto = null;
				if (reminderTypeSpinner.getSelectedItemPosition() == REMINDER_CALL_TYPE)
				{
					nType = REMINDER_CALL_TYPE;
					if (autoReminder.isChecked() == false)
					{
						Calendar calendar = Calendar.getInstance();
						// The picker values overwrite the current time's fields; seconds and
						// milliseconds keep their current values, but the format drops them.
						calendar.set(Calendar.YEAR, reminderDatePicker.getYear());
						calendar.set(Calendar.MONTH, reminderDatePicker.getMonth());
						calendar.set(Calendar.DAY_OF_MONTH, reminderDatePicker.getDayOfMonth());
						calendar.set(Calendar.HOUR_OF_DAY, reminderTimePicker.getCurrentHour());
						calendar.set(Calendar.MINUTE, reminderTimePicker.getCurrentMinute());
						formattedDate = format.format(calendar.getTime());
					}
					else
						isAuto = true;
				}
				else
				{
					nType = REMINDER_MEETING_TYPE;
					// The meeting's date and time are both picked, as for a call.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, reminderDatePicker.getYear());
					calendar.set(Calendar.MONTH, reminderDatePicker.getMonth());
					calendar.set(Calendar.DAY_OF_MONTH, reminderDatePicker.getDayOfMonth());
					calendar.set(Calendar.HOUR_OF_DAY, reminderTimePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, reminderTimePicker.getCurrentMinute());
					formattedDate = format.format(calendar.getTime());
				}

				// The start, stop and completed overrides below match on this task id.
				StartRequest(	TaskId.SCHEDULE_REMINDER_TASK,
								TaskId.getScheduleReminder(getActivity(),
															JalvivexAgentSession.getInstance().getAgentId(),
															client.getUser_id(),
															formattedDate,
															JalvivexAgentSession.getInstance().getEmail(),
															messageType.toString(),
															nType,
															isAuto,
															null));
			}
		}
	}

	@Override
	protected void Bind()
	{
		Client.ClientInformation client = getClientInformation();
		// Without a client the whole form is hidden until a profile load supplies one.
		if (client == null)
			reminder.setVisibility(View.GONE);
		else
		{
			reminder.setVisibility(View.VISIBLE);
			clientName.setText(client.getFirst_name() + " " + client.getLast_name());
			UpdateUI();
		}
	}

	private void UpdateUI()
	{
		// Any spinner position other than call counts as a meeting.
		int type = (reminderTypeSpinner.getSelectedItemPosition() == REMINDER_CALL_TYPE) ? REMINDER_CALL_TYPE : REMINDER_MEETING_TYPE;
		if (type == REMINDER_CALL_TYPE)
		{
			// Here the auto checkbox stays hidden, as set in onCreateView, and the pickers always
			// show.
			if (MessageType.isN12(messageType))
			{
				reminderDatePicker.setVisibility(View.VISIBLE);
				reminderTimePicker.setVisibility(View.VISIBLE);
			}
			else
			{
				autoReminder.setVisibility(View.VISIBLE);
				if (autoReminder.isChecked())
				{
					reminderDatePicker.setVisibility(View.GONE);
					reminderTimePicker.setVisibility(View.GONE);
				}
				else
				{
					reminderDatePicker.setVisibility(View.VISIBLE);
					reminderTimePicker.setVisibility(View.VISIBLE);
				}
			}
		}
		else if (type == REMINDER_MEETING_TYPE)
		{
			autoReminder.setVisibility(View.GONE);
			reminderDatePicker.setVisibility(View.VISIBLE);
			reminderTimePicker.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Client.ClientInformation client = getClientInformation();
		if (client == null)
		{
			// The profile is fetched only when a user id was passed; the parent's completed
			// handles the result and calls Bind.
			if (getBaseActivity().checkNet() && Utils.isNullOrEmpty(userId) == false)
				StartRequest(TaskId.GET_CLIENT_PROFILE_TASK, TaskId.getClientProfile(getActivity(), userId));
		}
	}

	@Override
	protected boolean backAction()
	{
		// After moving to the notification list for this type it still returns false, so on the
		// dialog path the fragment is then popped too.
		if (MessageType.isN12(messageType))
			getBaseActivity().GoToNotificationList();
		return false;
	}

	@Override
	public void start(long requestid)
	{
		// Scheduling uses the mask progress; every other task falls back to the parent's progress
		// bar.
		if(requestid==TaskId.SCHEDULE_REMINDER_TASK)
			getBaseActivity().startMaskProgress();
		else
			super.start(requestid);
	}
	
	@Override
	public void stop(long requestid)
	{
		if(requestid==TaskId.SCHEDULE_REMINDER_TASK)
			getBaseActivity().stopMaskProgress();
		else
			super.stop(requestid);
	}
	@Override
	public void completed(long requestid, Bundle resultData)
	{
		if(requestid==TaskId.SCHEDULE_REMINDER_TASK)
		{
			// Success pops the screen; on failure, -112 shows an invalid-date alert, 93 shows the
			// showNotYourClientAnyMore dialog with no click action, and any other code shows the
			// generic error.
			IResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(resultData);
			if(result.isSuccess())
			{
				getBaseActivity().Pop();
			}
			else
			{
				if (result.getFailedObject().getResponseCode() == -112)
				{
					CommonAlert.showAlert(	getActivity(),
											"Invalid reminder date",
											"Please try again");
				}
				else if (result.getFailedObject().getResponseCode() == 93)
				{
					AlertDialogFragment.showNotYourClientAnyMore(getActivity(), null);
				}
				else
				AlertDialogFragment.showError(getActivity(), getFragmentManager(), result.getFailedObject());
			}
		}
		else
			super.completed(requestid, resultData);
	}
}
