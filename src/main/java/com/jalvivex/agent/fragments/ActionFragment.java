/*
 * Lets the user pick one action for the current client from a list of radio-button rows fetched
 * from the server, then either schedules a meeting or moves on to a notes screen. The host
 * activity, cast to IAction in onAttach, supplies the client and is told when an update succeeds.
 * onResume fetches the list through StartRequest, and completed fills the actions list that the
 * adapter reads. Choosing the schedule-meeting entry opens an anonymous dialog that collects a
 * date, a start and end time and a message; SendAction then formats these into a note and sends it
 * with the selected index. selectedIndex and actions are written to the saved-state bundle and
 * read back in onCreate.
 */
package com.jalvivex.agent.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.Parameter;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@Deprecated
public class ActionFragment extends JalvivexFragment {
    /**
     * Set in onCreateView and set back to null in onDestroyView, so it holds a list only while the
     * fragment has a view.
     */
    ListView listView;


    /**
     * Bundle keys that onSaveInstanceState writes the list and selection under and onCreate reads
     * them back from.
     */
    private static final String ACTION_LIST_KEY = "ActionFragment.ACTION_LIST_KEY";
    private static final String SELECTED_INDEX_KEY = "ActionFragment.SELECTED_INDEX_KEY";
    /**
     * The same tag is used to show the schedule dialog and to find and dismiss it in onPause.
     */
    private static final String CURRENT_DIALOG_FRAGMENT_TAG = "CURRENT_DIALOG_FRAGMENT_TAG";

    /**
     * Compared with each row's getIndex value, not with its list position; a match opens the
     * schedule dialog instead of the notes screen.
     */
    public static final int SCHEDULE_A_MEETING_INDEX = 3;
    /**
     * Selection used on first creation, and when the saved bundle holds no index.
     */
    public static final int DEFAULT_MET_IN_PERSON = 4;

    /**
     * Read by both the adapter and completed; it is filled in place with clear and addAll, so the
     * adapter keeps reading the same object.
     */
    Parameter.Parameters actions;

    /**
     * Contract the host activity must implement, because onAttach casts it: it supplies the client
     * and receives the callback after an update succeeds.
     */
    public interface IAction {
        Client.ClientInformation getCurrentClientInformation();

        void updateActionSuccess(Client.ClientInformation client);
    }

    public static ActionFragment newInstance() {
        ActionFragment fragment = new ActionFragment();
        // Retaining the instance keeps this same object, with its actions and selectedIndex, when
        // the activity is recreated.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public ActionFragment() {
    }

    /**
     * Holds a value only between onAttach and onDetach; onCreateView, onResume and the request
     * callbacks depend on running while the fragment is attached.
     */
    IAction mListener;

    /**
     * Holds the getIndex value of the chosen row, not its position in the list.
     */
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start gets an empty list, which onResume takes as the signal to fetch actions.
        if (savedInstanceState == null) {
            actions = new Parameter.Parameters();
            selectedIndex = DEFAULT_MET_IN_PERSON;
        } else {
            actions = savedInstanceState.getParcelable(ACTION_LIST_KEY);
            selectedIndex = savedInstanceState.getInt(SELECTED_INDEX_KEY, DEFAULT_MET_IN_PERSON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ACTION_LIST_KEY, actions);
        outState.putInt(SELECTED_INDEX_KEY, selectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_action_dialog, container, false);
        listView = (ListView) view.findViewById(R.id.choice_listview_holder);
        // The adapter is a field set when the fragment is constructed, so it exists before any
        // view does.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click stores the row's index and redraws so the check moves to that row, then
                // opens the schedule dialog if the index is SCHEDULE_A_MEETING_INDEX.
                Parameter.SingleParameter singleParameter = (Parameter.SingleParameter) adapter.getItem(position);
                selectedIndex = singleParameter.getIndex();
                adapter.notifyDataSetChanged();

                CheckScheduleMeeting();

            }
        });

        TextView titleView = (TextView) view.findViewById(R.id.action_title_holder);
        // The title is the first and last name joined by a space; with no client the title is left
        // unset.
        Client.ClientInformation clientInformation = mListener.getCurrentClientInformation();
        if (clientInformation != null)
            titleView.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());
        return view;
    }

    /**
     * Does nothing unless the schedule entry is selected. It is called from row clicks, onResume
     * and EnterNotes, so the dialog comes back after onPause has dismissed it.
     */
    private void CheckScheduleMeeting() {
        if (selectedIndex == SCHEDULE_A_MEETING_INDEX) {

            // Keeps the meeting date, start and end as Date fields; its pickers edit local
            // Calendar copies and write results back to these fields, which onSaveInstanceState
            // stores as milliseconds.
            DialogFragment dialogFragment = new DialogFragment() {
                static final String SCHEDULE_DATE = "SCHEDULE_DATE";
                static final String START_TIME = "SCHEDULE_START_TIME";
                static final String END_TIME = "SCHEDULE_END_TIME";
                static final String CURRENT_SELECTED_IS_START = "SCHEDULE_CURRENT_SELECTED_IS_START";
                // Shows the date as month/day/year and times in 12-hour form with the locale's
                // AM/PM marker, so 13:05 is shown as 01:05 PM.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm");
                SimpleDateFormat time12Format = new SimpleDateFormat("hh:mm a");
                Date date;
                Date start;
                Date end;

                @Override
                public void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    setStyle(STYLE_NO_TITLE, 0);
                    // On first creation the meeting defaults to today, starting now and ending one
                    // hour later; for example, a start of 14:20 gives an end of 15:20.
                    if (savedInstanceState == null) {

                        startSelected = true;

                        date = new Date();
                        start = new Date();

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(start);
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        end = calendar.getTime();
                    } else {
                        // Restores the millisecond values that onSaveInstanceState wrote.
                        date = new Date(savedInstanceState.getLong(SCHEDULE_DATE));
                        startSelected = savedInstanceState.getBoolean(CURRENT_SELECTED_IS_START);
                        start = new Date(savedInstanceState.getLong(START_TIME));
                        end = new Date(savedInstanceState.getLong(END_TIME));
                    }

                }

                @Override
                public void onSaveInstanceState(Bundle outState) {
                    outState.putBoolean(CURRENT_SELECTED_IS_START, startSelected);
                    outState.putLong(START_TIME, start.getTime());
                    outState.putLong(END_TIME, end.getTime());
                    outState.putLong(SCHEDULE_DATE, date.getTime());
                    super.onSaveInstanceState(outState);
                }

                // The picker dialog opened most recently, kept so that onPause can dismiss it.
                Dialog currentDialog;

                @Override
                public void onPause() {
                    // An open picker is dropped on pause without a choice; date, start and end
                    // keep the values last chosen.
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                    super.onPause();
                }

                private boolean startSelected;

                @Nullable
                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    View view = inflater.inflate(R.layout.layout_schedule_meeting, container, false);
                    final TextView scheduleDate = (TextView) view.findViewById(R.id.date_holder);
                    final TextView startTime = (TextView) view.findViewById(R.id.start_time_holder);
                    final TextView endTime = (TextView) view.findViewById(R.id.end_time_holder);

                    scheduleDate.setText(dateFormat.format(date));
                    startTime.setText(time12Format.format(start));
                    endTime.setText(time12Format.format(end));

                    // Each Calendar starts from its matching field and is captured by the
                    // listeners below, so each picker opens on the value last chosen and changes
                    // only its own fields.
                    final Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTime(start);

                    final Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTime(end);

                    final Calendar scheduleCalendar = Calendar.getInstance();
                    scheduleCalendar.setTime(date);

                    scheduleDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                    // Dates in the past are moved up to today.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(new Date());
                                    // Fields are checked from the year down. A past year becomes
                                    // this year and the month is then checked, so an earlier year
                                    // with a later month lands in this year at that month. An
                                    // earlier month in this year becomes this month, and a day
                                    // before today is then raised to today.
                                    if (year < calendar.get(Calendar.YEAR)) {
                                        year = calendar.get(Calendar.YEAR);
                                    }
                                    if (year == calendar.get(Calendar.YEAR)) {
                                        if (monthOfYear < calendar.get(Calendar.MONTH)) {
                                            monthOfYear = calendar.get(Calendar.MONTH);
                                        }
                                        if (monthOfYear == calendar.get(Calendar.MONTH)) {
                                            if (dayOfMonth < calendar.get(Calendar.DAY_OF_MONTH)) {
                                                dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                                            }
                                        }
                                    }
                                    // Only year, month and day are changed; the time of day in
                                    // scheduleCalendar stays as it was.
                                    scheduleCalendar.set(Calendar.YEAR, year);
                                    scheduleCalendar.set(Calendar.MONTH, monthOfYear);
                                    scheduleCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    date = scheduleCalendar.getTime();
                                    scheduleDate.setText(dateFormat.format(date));
                                }
                            }, scheduleCalendar.get(Calendar.YEAR), scheduleCalendar.get(Calendar.MONTH), scheduleCalendar.get(Calendar.DAY_OF_MONTH));
                            // A cancelable picker can be closed without a choice, which leaves the
                            // shown value as it was.
                            dialog.setCancelable(true);
                            dialog.show();
                            // Stored so that this dialog's onPause can dismiss the picker.
                            currentDialog = dialog;
                        }

                    });


                    startTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    // Meeting times are limited to 9:00 - 20:00.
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
                                    } else if (hourOfDay == 20) {
                                        // At hour 20 only 20:00 is kept, so 20:45 becomes 20:00;
                                        // 8:30 becomes 9:00 and 22:10 becomes 20:00, and the
                                        // picker itself is moved to the clamped value.
                                        if (minute > 0) {
                                            minute = 0;
                                            view.setCurrentMinute(minute);
                                        }
                                    }
                                    // Only hour and minute are set; the day stored in
                                    // startCalendar is never used, because apply takes the day
                                    // from scheduleCalendar.
                                    startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    startCalendar.set(Calendar.MINUTE, minute);
                                    start = startCalendar.getTime();
                                    startTime.setText(time12Format.format(start));
                                }
                            }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false);
                            dialog.setCancelable(true);
                            dialog.show();
                            currentDialog = dialog;
                        }
                    });
                    endTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    // Applies the same 9:00 to 20:00 clamp as the start picker,
                                    // this time to the end time.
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
                                    } else if (hourOfDay == 20) {
                                        if (minute > 0) {
                                            minute = 0;
                                            view.setCurrentMinute(minute);
                                        }
                                    }
                                    endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    endCalendar.set(Calendar.MINUTE, minute);
                                    end = endCalendar.getTime();
                                    endTime.setText(time12Format.format(end));
                                }
                            }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false);
                            dialog.setCancelable(true);
                            dialog.show();
                            currentDialog = dialog;
                        }
                    });

                    final EditText msg = (EditText) view.findViewById(R.id.reason_input_holder);
                    // Turning off horizontal scrolling and allowing any number of lines lets a
                    // long message wrap.
                    msg.setHorizontallyScrolling(false);
                    msg.setMaxLines(Integer.MAX_VALUE);

                    TextView cancel = (TextView) view.findViewById(R.id.cancel_holder);
                    TextView apply = (TextView) view.findViewById(R.id.apply_holder);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel closes only this dialog; the selected action stays as it is.
                            dismiss();
                        }
                    });
                    apply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Builds both times on the chosen day: year, month and day come from
                            // scheduleCalendar, then the start hour and minute, then the end hour
                            // and minute, all on one calendar. Seconds and milliseconds come from
                            // the current time but are the same in both, so only hour and minute
                            // decide which is later.
                            Calendar sCalendar = Calendar.getInstance();
                            sCalendar.set(Calendar.YEAR, scheduleCalendar.get(Calendar.YEAR));
                            sCalendar.set(Calendar.MONTH, scheduleCalendar.get(Calendar.MONTH));
                            sCalendar.set(Calendar.DAY_OF_MONTH, scheduleCalendar.get(Calendar.DAY_OF_MONTH));
                            sCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY));
                            sCalendar.set(Calendar.MINUTE, startCalendar.get(Calendar.MINUTE));
                            Date start = sCalendar.getTime();
                            sCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.get(Calendar.HOUR_OF_DAY));
                            sCalendar.set(Calendar.MINUTE, endCalendar.get(Calendar.MINUTE));
                            Date end = sCalendar.getTime();

                            // End must be strictly after start; a start of 10:00 with an end of
                            // 10:00 or 9:30 shows the alert and leaves the dialog open.
                            if (end.after(start)) {
                                dismiss();
                                // Sends the local start and end, which carry the chosen day,
                                // rather than the dialog's fields.
                                SendAction(start, end, msg.getText().toString());
                            } else {
                                CommonAlert.showAlert(getActivity(), R.string.schedule_alert_title, R.string.schedule_alert_msg);
                            }
                        }
                    });
                    return view;
                }

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    return super.onCreateDialog(savedInstanceState);
                }
            };

            // Because it is not cancelable, back and outside touches leave it open; only cancel,
            // apply or the host fragment's onPause close it.
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), CURRENT_DIALOG_FRAGMENT_TAG);


        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the action bar with a custom view whose cancel pops this fragment and whose
        // apply continues through EnterNotes.
        ActionBar actionBar = getBaseActivity().getActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_custom_dialog_title);
        TextView cancel = (TextView) actionBar.getCustomView().findViewById(R.id.cancel_holder);
        TextView apply = (TextView) actionBar.getCustomView().findViewById(R.id.apply_holder);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Pop();
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterNotes();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Client.ClientInformation clientInformation = mListener.getCurrentClientInformation();
        // With no current client there is nothing to act on, so the fragment pops itself.
        if (clientInformation == null) {
            getBaseActivity().Pop();
        } else {

            // An empty list triggers a fetch, but only when the network check passes. Otherwise
            // the schedule dialog is shown again if that entry is still selected, since onPause
            // dismissed it.
            if (actions.size() == 0) {
                if (getBaseActivity().checkNet()) {
                    StartRequest(TaskId.GET_ACTION_LIST_TASK, TaskId.getActionList(getActivity(), clientInformation.getUser_id(), MessageType.Null));
                }
            } else {
                CheckScheduleMeeting();
            }
        }
    }

    @Override
    public void onPause() {
        // Dismisses the schedule dialog on pause; onResume shows it again while the schedule entry
        // stays selected.
        DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag(CURRENT_DIALOG_FRAGMENT_TAG);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops the reference to the old view, because the retained instance lives on after its
        // view is destroyed.
        listView = null;
        super.onDestroyView();
    }

    /**
     * Keeps row views in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView titleView;
        RadioButton radioButton;
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return actions == null ? 0 : actions.size();
        }

        @Override
        public Object getItem(int position) {
            return actions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.item_single_choice, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title_holder);
                viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button_holder);
                convertView.setTag(viewHolder);
            }

            // Each row is a SingleParameter; its radio button is checked when its index equals
            // selectedIndex, so the redraw after a click moves the check.
            Parameter.SingleParameter singleParameter = (Parameter.SingleParameter) getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.titleView.setText(singleParameter.getName());
            viewHolder.radioButton.setChecked(selectedIndex == singleParameter.getIndex());
            return convertView;
        }
    };

    /**
     * The start and stop callbacks show and hide the activity's progress bar for each request.
     */
    @Override
    public void start(long requestId) {
        getBaseActivity().startProgressBar();
    }

    @Override
    public void stop(long requestId) {

        getBaseActivity().stopProgressBar();
    }

    @Override
    public void error(long requestId, Bundle resultData) {
        // Errors from any request are shown using the result bundle.
        AlertDialogFragment.showError(getActivity(), getFragmentManager(), resultData);
    }

    @Override
    public void completed(long requestid, Bundle resultData) {
        // Results are routed by request id; a result with any other id is ignored.
        if (TaskId.GET_ACTION_LIST_TASK == requestid) {
            SimpleResult<Parameter.Parameters, SimpleAPIError> result = new SimpleResult<>(resultData);
            if (result.isSuccess()) {
                Parameter.Parameters list = result.getSuccessObject();
                // Changing the contents instead of replacing the list keeps the adapter and the
                // saved state pointing at the same object.
                actions.clear();
                actions.addAll(list);
                adapter.notifyDataSetChanged();
            } else {
                AlertDialogFragment.showError(getActivity(), getFragmentManager(), result.getFailedObject());
            }
        } else if (TaskId.UPDATE_ACTION_TASK == requestid) {
            SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<>(resultData);
            if (result.isSuccess()) {
                Toast.makeText(getActivity(), R.string.awesome, Toast.LENGTH_SHORT).show();
                // On success the listener is passed the current client, which is fetched again
                // through the same interface.
                mListener.updateActionSuccess(mListener.getCurrentClientInformation());
            } else {
                AlertDialogFragment.showError(getActivity(), getFragmentManager(), result.getFailedObject());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement IAction.
        mListener = (IAction) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so that the detached fragment keeps no reference to the activity.
        mListener = null;
        super.onDetach();
    }

    /**
     * Builds an HTML-tagged note from the date, start and end, and appends " Msg: " plus the text
     * when the text is not empty; for example, 9:00 to 10:30 ends with "Start Time: 09:00 AM to
     * End Time: 10:30 AM." Nothing is sent without a network connection or a client.
     */
    private void SendAction(Date from, Date to, String msg) {
        if (getBaseActivity().checkNet()) {
            String note = null;
            // If either time is null the note stays null, and the null note is passed on with the
            // index.
            if (from != null && to != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                note = String.format("%s <b>Start Time:</b> <i><u>%s</i></u> to <b>End Time:</b> <i><u>%s</u></i>.", dateFormat.format(from), timeFormat.format(from), timeFormat.format(to));
                if (!Utils.isNullOrEmpty(msg))
                    note += " Msg: " + msg;

            }
            Client.ClientInformation clientInformation = mListener.getCurrentClientInformation();
            if (clientInformation != null) {
                // selectedIndex is read at send time and sent along with the note.
                StartRequest(TaskId.UPDATE_ACTION_TASK, TaskId.getUpdateAction(getActivity(), clientInformation.getUser_id(), selectedIndex, note));
            }
        }

    }

    /**
     * Runs when apply is pressed in the action bar: the schedule entry reopens the meeting dialog,
     * and any other entry pushes UpdateNotesFragment with the client and the selected index.
     */
    private void EnterNotes() {
        if (selectedIndex == SCHEDULE_A_MEETING_INDEX) {
            CheckScheduleMeeting();
        } else {
            Client.ClientInformation clientInformation = mListener.getCurrentClientInformation();
            getBaseActivity().PushFragment(UpdateNotesFragment.newInstance(clientInformation, selectedIndex), UpdateNotesFragment.class.getName());
        }
    }
}
