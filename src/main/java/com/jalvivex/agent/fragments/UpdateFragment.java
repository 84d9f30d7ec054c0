/*
 * Records an agent's update about one client: the agent picks an action from a server-loaded
 * spinner, may add a note, and for the meeting action also picks a date and start and end times
 * kept within 9:00 to 20:00. onCreate seeds the ids, message type and the day, start and end
 * values from arguments or saved state, and onCreateView wires the views and pickers to those
 * fields. onResume loads the client profile if it is missing, then the action list, and
 * completed() links each response to the next request. Save runs sendUpdate, which for the meeting
 * action schedules a reminder first and sends the update only after that succeeds. A successful
 * update opens NiceWorkActivity, and its RESULT_OK decides through backAction whether the activity
 * finishes or the fragment pops.
 */
package com.jalvivex.agent.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.activity.NiceWorkActivity;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.IResult;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.Parameter;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.agent.widget.RangeTimePickerDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UpdateFragment extends NotificationFragment {
    public static final int DEFAULT_MET_IN_PERSON = 4;
    /**
     * Action value that shows the schedule panel and sends the update through the reminder request
     * first, instead of straight to UPDATE_ACTION_TASK.
     */
    public static final int SCHEDULE_A_MEETING_INDEX = 3;
    /**
     * Action value for which sendUpdate refuses an empty note.
     */
    public static final int NOTES_ONLY_INDEX = -1;
    public static final int LEFT_VOICE_MAIL = 0;
    public static final int TALKED = 2;
    /**
     * Action value for which sendUpdate refuses an empty note and asks for a reason instead.
     */
    public static final int REASON_REQUIRED = 8;
    private static final String NOTIFICATION_SOURCE_KEY = "com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY";
    private String source;
    /**
     * Formats the date label, and in sendUpdate the date at the start of the meeting note.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm");
    /**
     * Formats the start and end labels and the times written into the meeting note.
     */
    SimpleDateFormat time12Format = new SimpleDateFormat("hh:mm a");
    /**
     * Only the calendar date of day and only the hour and minute of start and end are used:
     * sendUpdate joins them into one meeting start and one meeting end.
     */
    Date day, start, end;
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    TextView clientName;

    /**
     * defSelected becomes the spinner's preselected action value and reminderType is passed to the
     * reminder request, but both are read only when there is no saved state.
     */
    public static UpdateFragment newInstance(String userId, MessageType messageType, int reminderType, int defSelected, String messageId, String source) {
        UpdateFragment f = new UpdateFragment();
        Bundle b = new Bundle();
        b.putString(UpdateFragment.USER_ID_KEY, userId);
        b.putInt(UpdateFragment.MESSAGE_TYPE_KEY, messageType.getCode());
        b.putInt(UpdateFragment.REMINDER_TYPE_KEY, reminderType);
        b.putInt(UpdateFragment.SELECTED_INDEX_KEY, defSelected);
        b.putString(MESSAGE_ID_KEY, messageId);
        b.putString(NOTIFICATION_SOURCE_KEY, source);
        f.setArguments(b);
        // A retained instance keeps its fields, including the loaded actions and the picked times,
        // when the activity is re-created.
        f.setRetainInstance(true);
        return f;
    }

    TextView urgency;
    Spinner updateTypeSpinner;
    private ArrayAdapter<Parameter.SingleParameter> adapter;
    View scheduleSetting;
    EditText notesEditText;
    View holder;

    private static final String USER_ID_KEY = "UpdateFragment.USER_ID_KEY";
    private static final String MESSAGE_TYPE_KEY = "UpdateFragment.MESSAGE_TYPE_KEY";
    private static final String MESSAGE_ID_KEY = "UpdateFragment.MESSAGE_ID_KEY";
    private static final String SELECTED_INDEX_KEY = "UpdateFragment.SELECTED_INDEX_KEY";
    private static final String UPDATE_LIST_KEY = "UpdateFragment.ACTION_LIST_KEY";
    private static final String SCHEDULE_DAY_KEY = "UpdateFragment.SCHEDULE_DAY_KEY";
    private static final String SCHEDULE_START_KEY = "UpdateFragment.SCHEDULE_START_KEY";
    private static final String SCHEDULE_END_KEY = "UpdateFragment.SCHEDULE_END_KEY";

    private static final String REMINDER_TYPE_KEY = "UpdateFragment.REMINDER_TYPE_KEY";
    String userId;
    MessageType messageType;
    Parameter.ActionLists actions;
    private String messageId;
    private String note;
    private int reminderType;
    private int selectedIndex;

    /**
     * Without reminder type or preselection, onCreate falls back to reminderType 1 and
     * selectedIndex Integer.MIN_VALUE, which means no action is chosen.
     */
    public static UpdateFragment newInstance(String userId, MessageType messageType, String messageId, String source) {
        UpdateFragment f = new UpdateFragment();
        Bundle b = new Bundle();
        b.putString(UpdateFragment.USER_ID_KEY, userId);
        b.putInt(UpdateFragment.MESSAGE_TYPE_KEY, messageType.getCode());
        b.putString(MESSAGE_ID_KEY, messageId);
        b.putString(NOTIFICATION_SOURCE_KEY, source);
        f.setArguments(b);
        f.setRetainInstance(true);
        return f;
    }

    /**
     * With no arguments, onCreate sets the message type to Null, so the urgency label becomes
     * clickable and backAction never finishes the activity.
     */
    public static UpdateFragment newInstance() {
        UpdateFragment f = new UpdateFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views, so these references are cleared here;
        // UpdateUrgency tests holder for null to skip binding when no view exists.
        clientName = null;
        urgency = null;
        updateTypeSpinner = null;
        scheduleSetting = null;
        notesEditText = null;
        holder = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_update, container, false);

        holder = v.findViewById(R.id.update_holder);
        TextView title = (TextView) v.findViewById(R.id.title_holder);

        clientName = (TextView) v.findViewById(R.id.client_name_holder);
        urgency = (TextView) v.findViewById(R.id.client_urgency_holder);
        updateTypeSpinner = (Spinner) v.findViewById(R.id.update_type_spinner_holder);
        // The adapter is given the actions list itself, so completed() refills that same list in
        // place and BindSpinner's notifyDataSetChanged shows the new items.
        this.adapter = new ArrayAdapter<Parameter.SingleParameter>(getActivity(), R.layout.layout_spinner_text, actions);
        updateTypeSpinner.setAdapter(adapter);

        // Only the N5 and N8 message types show a heading asking how the call or appointment went.
        if(MessageType.isN5(messageType)){
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.how_did_call_go);
        } else if(MessageType.isN8(messageType)){
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.how_did_appointment_go);
        } else {
            title.setVisibility(View.GONE);
        }

        // The urgency label opens the urgency dialog only for the Null message type; for any other
        // type it is hidden.
        if(messageType == MessageType.Null){
            urgency.setVisibility(View.VISIBLE);
            urgency.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // A second tap pops back to the dialog that is already on the stack instead of
                    // pushing another copy.
                    if(getFragmentManager().findFragmentByTag(UrgencyDialogFragment.class.getName()) == null){
                        UrgencyDialogFragment d = UrgencyDialogFragment.newInstance();
                        getBaseActivity().PushFragment(d, UrgencyDialogFragment.class.getName());
                        // Running pending transactions right away lets the lookup above find the
                        // dialog on the next tap.
                        getFragmentManager().executePendingTransactions();
                    } else {
                        getBaseActivity().PopTo(UrgencyDialogFragment.class.getName());
                    }
                }
            });
        } else {
            urgency.setVisibility(View.GONE);
        }

        scheduleSetting = v.findViewById(R.id.schedule_setting_holder);
        final TextView dateHolder = (TextView) scheduleSetting.findViewById(R.id.date_holder);
        final TextView startHolder = (TextView) scheduleSetting.findViewById(R.id.start_time_holder);
        final TextView endHolder = (TextView) scheduleSetting.findViewById(R.id.end_time_holder);

        // onCreate always sets day, start and end before this view is built, so they are never
        // null here.
        dateHolder.setText(dateFormat.format(day));
        startHolder.setText(time12Format.format(start));
        endHolder.setText(time12Format.format(end));

        // These calendars live as long as this view and keep the last pick, so each dialog reopens
        // on the previous value while the listeners write back to both the calendar and the field.
        final Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(start);

        final Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(end);

        final Calendar scheduleCalendar = Calendar.getInstance();
        scheduleCalendar.setTime(day);


        dateHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on scheduleCalendar's date, which is the current day value.
                DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // keep the picked date from falling before today
                        Calendar today = Calendar.getInstance();
                        today.setTime(new Date());
                        // Only the year is raised here; month and day are kept as picked and are
                        // compared in the next block.
                        if (year < today.get(Calendar.YEAR)) {
                            year = today.get(Calendar.YEAR);
                        }

                        // If the year is today's, an earlier month is raised to this month. In
                        // this month an earlier day is raised to today. On the 15th, picking the
                        // 3rd of this month or of last month gives the 15th. Picking the 20th of
                        // last month gives the 20th of this month.
                        if (year == today.get(Calendar.YEAR)) {
                            if (monthOfYear < today.get(Calendar.MONTH)) {
                                monthOfYear = today.get(Calendar.MONTH);
                            }
                            if (monthOfYear == today.get(Calendar.MONTH)) {
                                if (dayOfMonth < today.get(Calendar.DAY_OF_MONTH)) {
                                    dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
                                }
                            }
                        }

                        // Only year, month and day change; sendUpdate takes the time of day from
                        // start and end, not from this calendar.
                        scheduleCalendar.set(Calendar.YEAR, year);
                        scheduleCalendar.set(Calendar.MONTH, monthOfYear);
                        scheduleCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // day changes only through this listener, so the label and the value sent
                        // always match.
                        day = scheduleCalendar.getTime();
                        dateHolder.setText(dateFormat.format(day));
                    }
                }, scheduleCalendar.get(Calendar.YEAR), scheduleCalendar.get(Calendar.MONTH), scheduleCalendar.get(Calendar.DAY_OF_MONTH));
                dateDialog.setCancelable(true);
                dateDialog.show();
            }
        });

        startHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the hour and minute last stored in startCalendar.
                RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        //time check here
                        if (hourOfDay < 9) {
                            // The listener clamps the result whatever the dialog allows: 8:45
                            // becomes 9:00, 21:10 becomes 20:00, 20:30 becomes 20:00, and 19:59
                            // stays.
                            hourOfDay = 9;
                            minute = 0;
                            view.setCurrentHour(hourOfDay);
                            view.setCurrentMinute(minute);
                        } else if (hourOfDay > 20) {
                            hourOfDay = 20;
                            minute = 0;
                            view.setCurrentHour(hourOfDay);
                            view.setCurrentMinute(minute);
                        } else {
                            if (hourOfDay == 20 && minute > 0) {
                                minute = 0;
                                view.setCurrentMinute(minute);
                            }
                        }
                        // Only hour and minute change, so start keeps the date from onCreate; that
                        // date is ignored when the meeting is built.
                        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startCalendar.set(Calendar.MINUTE, minute);
                        start = startCalendar.getTime();
                        startHolder.setText(time12Format.format(start));
                    }
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false);
                // The dialog range matches the listener's clamp of 9:00 to 20:00.
                timePickerDialog.setMin(9, 0);
                timePickerDialog.setMax(20, 0);
                timePickerDialog.setCancelable(true);
                timePickerDialog.show();
            }
        });
        endHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 9:00 to 20:00 clamp as the start picker, applied to endCalendar. End is not
                // compared with start here; sendUpdate rejects an end that is not after the start.
                RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        //time check here
                        if (hourOfDay < 9) {
                            hourOfDay = 9;
                            minute = 0;
                            view.setCurrentHour(hourOfDay);
                            view.setCurrentMinute(minute);
                        } else if (hourOfDay > 20) {
                            hourOfDay = 20;
                            minute = 0;
                            view.setCurrentHour(hourOfDay);
                            view.setCurrentMinute(minute);
                        } else {
                            if (hourOfDay == 20 && minute > 0) {
                                minute = 0;
                                view.setCurrentMinute(minute);
                            }
                        }
                        // As with start, only the time of day is carried in end.
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCalendar.set(Calendar.MINUTE, minute);
                        end = endCalendar.getTime();
                        endHolder.setText(time12Format.format(end));
                    }
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false);
                timePickerDialog.setCancelable(true);
                timePickerDialog.setMin(9, 0);
                timePickerDialog.setMax(20, 0);
                timePickerDialog.show();
            }
        });
        // The note field must be assigned before the calls below, because enableApply enables or
        // disables it together with the save button.
        notesEditText = (EditText) v.findViewById(R.id.note_input);
        Bind();
        BindSpinner();
        // checkOpt runs after BindSpinner and overrides its save state: save stays disabled until
        // the list is loaded and the spinner is off position 0, where completed() puts the
        // placeholder.
        checkOpt();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString(UpdateFragment.USER_ID_KEY, "");
            // A missing type code falls back to MessageType.Null's code.
            messageType = MessageType.valueOfCode(getArguments().getInt(UpdateFragment.MESSAGE_TYPE_KEY, MessageType.Null.getCode()));
            messageId = getArguments().getString(MESSAGE_ID_KEY);
            source = getArguments().getString(NOTIFICATION_SOURCE_KEY);
        } else {
            messageType = MessageType.Null;
        }
        // A null state means a fresh start, so the schedule is seeded from the clock; otherwise
        // every value comes from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            actions = new Parameter.ActionLists();
            // Integer.MIN_VALUE marks that no action is chosen, and BindSpinner and the spinner
            // listener disable save for it.
            selectedIndex = Integer.MIN_VALUE;
            day = new Date();
            start = new Date();
            Calendar mCal = Calendar.getInstance();
            mCal.setTime(start);
            // At 21:15 the meeting moves to the next day from 9:00 to 10:00. At 7:30 it stays
            // today and starts at 9:00. At 14:20 it starts at 14:20 and ends at 15:20.
            if (mCal.get(Calendar.HOUR_OF_DAY) >= 20) {
                mCal.add(Calendar.DAY_OF_YEAR, 1);
                // day is taken here, before the hour is changed to 9, but only its date is used
                // later.
                day = mCal.getTime();
                mCal.set(Calendar.HOUR_OF_DAY, 9);
                mCal.set(Calendar.MINUTE, 0);
                start = mCal.getTime();
            } else if (mCal.get(Calendar.HOUR_OF_DAY) < 9) {
                mCal.set(Calendar.HOUR_OF_DAY, 9);
                mCal.set(Calendar.MINUTE, 0);
                start = mCal.getTime();
            }
            // end is one hour after whatever start was chosen above, but no later than 20:00: a
            // start of 19:30 ends at 20:00.
            mCal.add(Calendar.HOUR_OF_DAY, 1);
            if (mCal.get(Calendar.HOUR_OF_DAY) >= 20) {
                mCal.set(Calendar.HOUR_OF_DAY, 20);
                mCal.set(Calendar.MINUTE, 0);
            }
            end = mCal.getTime();

            if (getArguments() != null) {
                selectedIndex = getArguments().getInt(UpdateFragment.SELECTED_INDEX_KEY, Integer.MIN_VALUE);
                reminderType = getArguments().getInt(REMINDER_TYPE_KEY, 1);
            } else {
                reminderType = 1;
            }
        } else {
            // The list read here is the one the new adapter will wrap in onCreateView.
            actions = savedInstanceState.getParcelable(UpdateFragment.UPDATE_LIST_KEY);
            selectedIndex = savedInstanceState.getInt(UpdateFragment.SELECTED_INDEX_KEY, Integer.MIN_VALUE);
            day = new Date(savedInstanceState.getLong(UpdateFragment.SCHEDULE_DAY_KEY));
            start = new Date(savedInstanceState.getLong(UpdateFragment.SCHEDULE_START_KEY));
            end = new Date(savedInstanceState.getLong(UpdateFragment.SCHEDULE_END_KEY));
            reminderType = savedInstanceState.getInt(UpdateFragment.REMINDER_TYPE_KEY, 1);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads; day, start and end are set in both onCreate
        // branches, so getTime() has a value here.
        outState.putParcelable(UpdateFragment.UPDATE_LIST_KEY, actions);
        outState.putInt(UpdateFragment.SELECTED_INDEX_KEY, selectedIndex);
        outState.putLong(UpdateFragment.SCHEDULE_DAY_KEY, day.getTime());
        outState.putLong(UpdateFragment.SCHEDULE_START_KEY, start.getTime());
        outState.putLong(UpdateFragment.SCHEDULE_END_KEY, end.getTime());
        outState.putInt(UpdateFragment.REMINDER_TYPE_KEY, reminderType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading happens in two steps: without client information only the profile is
        // requested, and completed() requests the action list once the profile has arrived.
        Client.ClientInformation ci = this.getClientInformation();
        if (ci == null) {
            if (getBaseActivity().checkNet() && !Utils.isNullOrEmpty(userId)) {
                // Nothing is requested without a network or a user id, so the view stays hidden
                // through Bind.
                StartRequest(TaskId.GET_CLIENT_PROFILE_TASK, TaskId.getClientProfile(getActivity(), userId));
            }
        } else {
            if (Utils.checkNet(getActivity())) {
                // The list is fetched only while empty; once loaded it holds at least the
                // placeholder, so coming back to this screen does not reload it.
                if (actions.size() == 0) {
                    StartRequest(TaskId.GET_ACTION_LIST_TASK, TaskId.getActionList(getActivity(), ci.getUser_id(), messageType));
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The save and cancel buttons live in this custom action bar layout, which enableApply
        // looks up again each time it runs.
        getBaseActivity().setCustomActionBar(R.layout.actionbar_update);
        View actionbarView = getBaseActivity().getActionBar().getCustomView();
        Button cancel = (Button) actionbarView.findViewById(R.id.bt_cancel_holder);
        Button save = (Button) actionbarView.findViewById(R.id.bt_save_holder);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the activity's own back handling rather than popping this
                // fragment directly.
                getBaseActivity().onBackPressed();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUpdate();
            }
        });
        // The save button exists only after the action bar is set above, so its state is applied
        // again here.
        checkOpt();
    }

    @Override
    protected boolean backAction() {
        boolean result = false;
        // N5, N8 and N12 first open the notification list; for these types the finish below also
        // runs, because none of them is N1 to N3, N13 or Null.
        if (MessageType.isN5(messageType) || MessageType.isN8(messageType) || MessageType.isN12(messageType)) {
            getBaseActivity().GoToNotificationList();
        }
        // For N1 to N3, N13 and the Null type the activity stays open and false is returned.
        if (!MessageType.isN1_N3(messageType) && !MessageType.isN13(messageType) && messageType != MessageType.Null) {
            getBaseActivity().finish();
            result = true;
        }
        return result;
    }

    @Override
    public void start(long requestid) {
        if (requestid == TaskId.SCHEDULE_REMINDER_TASK) {
            getBaseActivity().startMaskProgress();
        } else if (requestid == TaskId.GET_ACTION_LIST_TASK) {
            // the action list loads without a progress mask
        } else if (requestid == TaskId.UPDATE_ACTION_TASK) {
            getBaseActivity().startMaskProgress();
        } else {
            super.start(requestid);
        }
    }

    @Override
    public void stop(long requestid) {
        if (requestid == TaskId.SCHEDULE_REMINDER_TASK) {
            getBaseActivity().stopMaskProgress();
        } else if (requestid == TaskId.GET_ACTION_LIST_TASK) {
            // the action list loads without a progress mask
        } else if (requestid == TaskId.UPDATE_ACTION_TASK) {
            getBaseActivity().stopMaskProgress();
        } else {
            super.stop(requestid);
        }
    }

    @Override
    public void error(long requestid, Bundle bundleData) {
        super.error(requestid, bundleData);
    }

    /**
     * Used for the client-removed dialog: the loaded client's id comes first, then the user id
     * from the arguments, then an empty string.
     */
    private String getClientId(){
        Client.ClientInformation ci = this.getClientInformation();
        if(ci!= null){
            return ci.getUser_id();
        }else if(!Utils.isNullOrEmpty(userId)){
            return userId;
        } else {
            return "";
        }
    }

    @Override
    public void completed(long requestid, Bundle bundleData) {
        // Response code 93 in any of the three branches shows the client-removed dialog; any other
        // failure shows the generic error.
        if (requestid == TaskId.GET_ACTION_LIST_TASK) {
            SimpleResult<Parameter.ActionLists, SimpleAPIError> result = new SimpleResult<Parameter.ActionLists, SimpleAPIError>(bundleData);
            if (result.isSuccess()) {
                Parameter.ActionLists loadedActions = result.getSuccessObject();
                // The list is refilled in place because the adapter holds this same object.
                actions.clear();
                // The placeholder always sits at position 0, which is why checkOpt treats position
                // 0 as no choice.
                actions.add(Constant.getInvalidParameter(getActivity()));
                actions.addAll(loadedActions);
                actions.setCurrentStatus(loadedActions.getCurrentStatus());

                // The server's current status becomes the preselected action unless it equals -99
                // or the type is N5 or N12; those types keep the value from the arguments, and
                // BindSpinner locks their spinner.
                if (!MessageType.isN5(messageType) && !MessageType.isN12(messageType) && actions.getCurrentStatus() != -99) {
                    selectedIndex = actions.getCurrentStatus();
                }
                BindSpinner();
                Client.ClientInformation ci = this.getClientInformation();
                // The screen event carries the notification id, source and type only when each is
                // present.
                Properties p = new Properties(6).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                        .putValue("client_id", ci.getUser_id()).putValue("update_type", selectedIndex);
                if(!Utils.isNullOrEmpty(messageId)){
                    p.putValue("notification_id", messageId);
                }
                if(!Utils.isNullOrEmpty(source)){
                    p.putValue("notification_source", source);
                }
                if(messageType != MessageType.Null){
                    p.putValue("notification_type",messageType.toString());
                }
                Analytics.with(getActivity()).screen(Constant.SEGMENT_CATEGORY, "Client_Update",p);
            } else {
                SimpleAPIError error = result.getFailedObject();
                if (error.getResponseCode() == 93) {
                    AlertDialogFragment.showNotYourClientAnyMore(getActivity(), new AlertDialogFragment.onClientRemovedListener(getActivity(), getClientId()));
                } else {
                    AlertDialogFragment.showError(getActivity(), getFragmentManager(), result.getFailedObject());
                }
            }
        } else if (requestid == TaskId.UPDATE_ACTION_TASK) {
            // A successful update tells the listener, then opens the confirmation activity; the
            // result comes back to onActivityResult.
            SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(bundleData);
            if (result.isSuccess()) {
                if (mListener != null) {
                    mListener.updateActionSuccess(getClientInformation());
                }
                Toast.makeText(getActivity(), R.string.awesome, Toast.LENGTH_SHORT).show();
                startActivityForResult(new Intent().setClass(getActivity(), NiceWorkActivity.class), 4096);
            } else {
                SimpleAPIError error = result.getFailedObject();
                if (error.getResponseCode() == 93) {
                    AlertDialogFragment.showNotYourClientAnyMore(getActivity(), new AlertDialogFragment.onClientRemovedListener(getActivity(), getClientId()));
                } else {
                    AlertDialogFragment.showError(getActivity(), getFragmentManager(), error);
                }
            }
        } else if (TaskId.SCHEDULE_REMINDER_TASK == requestid) {
            // The meeting update is a chain: only after the reminder is saved does the update
            // request go out, carrying the note built by sendUpdate rather than the raw text.
            IResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(bundleData);
            if (result.isSuccess()) {
                Client.ClientInformation ci = this.getClientInformation();
                StartRequest(TaskId.UPDATE_ACTION_TASK, TaskId.getUpdateAction(getActivity(), ci.getUser_id(), selectedIndex, note));
            } else {
                // For code -112 the server's own message is shown in a plain alert.
                if (result.getFailedObject().getResponseCode() == -112) {
                    CommonAlert.showAlert(getActivity(), getString(R.string.woops), result.getFailedObject().getMessage());
                } else if (result.getFailedObject().getResponseCode() == 93) {
                    AlertDialogFragment.showNotYourClientAnyMore(getActivity(), new AlertDialogFragment.onClientRemovedListener(getActivity(), getClientId()));
                } else {
                    AlertDialogFragment.showError(getActivity(), getFragmentManager(), result.getFailedObject());
                }
            }
        } else {
            super.completed(requestid, bundleData);
            // The superclass handles the profile response first; if client information is then
            // available and the network is up, the action list request that onResume skipped is
            // made here.
            if (requestid == TaskId.GET_CLIENT_PROFILE_TASK) {
                Client.ClientInformation ci = this.getClientInformation();
                if (ci != null && Utils.checkNet(getActivity())) {
                    if (actions.size() == 0) {
                        StartRequest(TaskId.GET_ACTION_LIST_TASK, TaskId.getActionList(getActivity(), ci.getUser_id(), messageType));
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK is handled here, whatever the request code.
        if(resultCode == Activity.RESULT_OK){
            // The listener was told of the update in completed(56), before NiceWork opened.
            // The fragment is popped only when backAction() did not already finish the activity.
            if(!backAction()){
                getBaseActivity().Pop();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing while no view exists, because onDestroyView nulls holder.
     */
    public void UpdateUrgency() {
        if (holder != null) {
            Bind();
        }
    }

    @Override
    protected void Bind() {
        Client.ClientInformation clientInformation = this.getClientInformation();
        if (null == clientInformation) {
            holder.setVisibility(View.GONE);
        } else {
            holder.setVisibility(View.VISIBLE);
            clientName.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());
            int[] urgencyStyle = UIHelper.FormatUrgency(clientInformation.getUrgency_name());
            urgency.setTextColor(getResources().getColor(urgencyStyle[0]));
            urgency.setBackgroundResource(urgencyStyle[1]);
            urgency.setText(clientInformation.getUrgency_name());
        }
    }

    private void BindSpinner() {
        // N5 and N12 lock the spinner on the action they were opened with.
        if (MessageType.isN5(messageType) || MessageType.isN12(messageType)) {
            updateTypeSpinner.setEnabled(false);
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        // The listener is removed while the selection is set from selectedIndex, and a new one is
        // attached afterwards.
        updateTypeSpinner.setOnItemSelectedListener(null);
        int position = actions.getIndexByValue(selectedIndex);
        updateTypeSpinner.setSelection(position);
        if (selectedIndex == SCHEDULE_A_MEETING_INDEX) {
            scheduleSetting.setVisibility(View.VISIBLE);
        } else {
            scheduleSetting.setVisibility(View.GONE);
        }
        // The schedule panel and the save state follow selectedIndex; checkOpt may override the
        // save state afterwards.
        enableApply(selectedIndex != Integer.MIN_VALUE);
        updateTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The action value is read from the adapter item, so the spinner position and the
                // value sent can differ, as they do for the placeholder at position 0.
                Parameter.SingleParameter parameter = adapter.getItem(position);
                selectedIndex = parameter.getIndex();
                if (selectedIndex == SCHEDULE_A_MEETING_INDEX) {
                    scheduleSetting.setVisibility(View.VISIBLE);
                } else {
                    scheduleSetting.setVisibility(View.GONE);
                }
                enableApply(selectedIndex != Integer.MIN_VALUE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void checkOpt() {
        // Enabled only when the list has items and, once the spinner exists, it is not on the
        // placeholder at position 0; before the view exists only the list size counts.
        boolean enabled = actions != null && actions.size() != 0;
        if (enabled) {
            if (updateTypeSpinner != null) {
                enabled = updateTypeSpinner.getSelectedItemPosition() != 0;
            }
        }
        enableApply(enabled);
    }

    private void enableApply(boolean enabled) {
        try {
            // Any exception while finding or styling the button or the note field is swallowed,
            // leaving the controls as they were.
            Button save = (Button) getBaseActivity().getActionBar().getCustomView().findViewById(R.id.bt_save_holder);
            save.setEnabled(enabled);
            if (enabled) {
                save.setBackgroundResource(R.drawable.bg_update_bt);
            } else {
                save.setBackgroundColor(getResources().getColor(R.color.color_grey));
            }
            // The note field is enabled and disabled together with save, so no note can be typed
            // until an action is chosen.
            notesEditText.setEnabled(enabled);
        } catch (Exception e) {
        }
    }

    private void sendUpdate() {
        // Nothing is sent before the list has loaded or while client information is missing.
        if (actions == null || actions.size() == 0) return;
        Client.ClientInformation ci = this.getClientInformation();
        if (ci == null) return;
        String msg = notesEditText.getText().toString().trim();
        // The tracking event is sent before the network check, so it is recorded even when
        // checkNet fails and nothing is sent.
        Analytics.with(getActivity()).track("client_update", new Properties(5).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                .putValue("client_id", ci.getUser_id()).putValue("client_urgency", ci.getUrgency_index()).putValue("update_type", selectedIndex)
                .putValue("update_note", msg));
        if (getBaseActivity().checkNet()) {
            // For the meeting action, day supplies the date and start and end supply the hour and
            // minute; for example 03/14 with 10:30 and 11:30 gives a meeting from 10:30 to 11:30
            // on 03/14.
            if (selectedIndex == SCHEDULE_A_MEETING_INDEX) {
                Calendar scheduleDate = Calendar.getInstance();
                scheduleDate.setTime(day);
                Calendar startDate = Calendar.getInstance();
                startDate.setTime(start);
                Calendar endDate = Calendar.getInstance();
                endDate.setTime(end);
                // Both times come from this one calendar, whose seconds come from the current
                // clock, so they differ only in hour and minute; an end of 9:45 against a start of
                // 10:30 is rejected below.
                Calendar meetingCalendar = Calendar.getInstance();
                meetingCalendar.set(Calendar.YEAR, scheduleDate.get(Calendar.YEAR));
                meetingCalendar.set(Calendar.MONTH, scheduleDate.get(Calendar.MONTH));
                meetingCalendar.set(Calendar.DAY_OF_MONTH, scheduleDate.get(Calendar.DAY_OF_MONTH));
                meetingCalendar.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY));
                meetingCalendar.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE));
                Date s = meetingCalendar.getTime();
                meetingCalendar.set(Calendar.HOUR_OF_DAY, endDate.get(Calendar.HOUR_OF_DAY));
                meetingCalendar.set(Calendar.MINUTE, endDate.get(Calendar.MINUTE));
                Date e = meetingCalendar.getTime();
                if (e.after(s)) {
                    String note = String.format("%s <b>Start Time:</b> <i><u>%s</i></u> to <b>End Time:</b> <i><u>%s</u></i>.", dateFormat.format(s),
                            time12Format.format(s), time12Format.format(e));
                    if (!Utils.isNullOrEmpty(msg)) {
                        note += " Msg: " + msg;
                    }
                    // Kept in a field because the update request that carries it is started later,
                    // from completed(), once the reminder succeeds.
                    this.note = note;
                    // The reminder start and end are sent with seconds and the device's zone
                    // offset.
                    SimpleDateFormat reminderFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                    StartRequest(TaskId.SCHEDULE_REMINDER_TASK, TaskId.getScheduleReminder(getActivity(), JalvivexAgentSession.getInstance().getAgentId(),
                            ci.getUser_id(), reminderFormat.format(s), JalvivexAgentSession.getInstance().getEmail(), messageType.toString(), reminderType, false,
                            reminderFormat.format(e)));
                } else {
                    CommonAlert.showAlert(getActivity(), R.string.schedule_alert_title, R.string.schedule_alert_msg);
                }
            } else {
                // The other actions go straight to the update request with the trimmed note, which
                // may be empty.
                if (selectedIndex == REASON_REQUIRED && Utils.isNullOrEmpty(msg)) {
                    CommonAlert.showAlert(getActivity(), R.string.cancel_reason_required_title, R.string.cancel_reason_required_msg);
                } else if (selectedIndex == NOTES_ONLY_INDEX && Utils.isNullOrEmpty(msg)) {
                    CommonAlert.showAlert(getActivity(), R.string.note_required_title, R.string.note_required_msg);
                } else {
                    StartRequest(TaskId.UPDATE_ACTION_TASK, TaskId.getUpdateAction(getActivity(), ci.getUser_id(), selectedIndex, msg));
                }
            }
        }
    }
}
