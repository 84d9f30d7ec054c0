/*
 * Provides a screen for one of two kinds of leave, chosen by the leave-type argument: a single
 * window with a start and end date and time, or a set of weekdays with a daily start and end time.
 * Tapping a label stores a status value and calls Bind, which redraws the labels and, for that
 * status, opens a date or time dialog or shows the day list. Dismissing the dialog puts the status
 * back. The chosen values live in Calendar fields and the Week array, which are written to the
 * saved state and read back in onCreate. Save and Clear check the values and start
 * SCHEDULE_LEAVE_TASK or CLEAR_SCHEDULE_LEAVE_TASK through StartRequest, and completed() handles
 * the results; in recurring mode onResume also fetches the last setting so it can fill the form.
 */
package com.jalvivex.agent.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.AgentStatus;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.LeaveStatus;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GoOnLeaveFragment extends JalvivexFragment {

    /**
     * Leave-type values for newInstance. The code only ever tests for SET_RECURRING_TYPE, so any
     * other value, including a missing argument, gets the single-window form.
     */
    public static final int SET_FUTURE_DATE_TYPE = 1;
    public static final int SET_RECURRING_TYPE = 2;

    /**
     * Argument key holding the leave type; the key below stores isInit in the saved state.
     */
    private static final String GO_ON_LEAVE_TYPE = "GoOnLeaveFragment.GO_ON_LEAVE_TYPE";
    private static final String IS_INIT_SETTING_KEY = "GoOnLeaveFragment.IS_INIT_SETTING_KEY";

    /**
     * States of the recurring form. START and END open a time dialog in BindRecurring,
     * DAY_SELECTING shows the weekday list, and NORMAL (or any unknown value) hides it.
     */
    static final int RECURRING_NORMAL = 1;
    static final int RECURRING_START_SELECTING = 2;
    static final int RECURRING_END_SELECTING = 3;
    static final int RECURRING_DAY_SELECTING = 4;

    /**
     * States of the single-window form. Values 1 to 4 each open one dialog in BindFuture, and
     * FUTURE_NORMAL opens none.
     */
    static final int FUTURE_NORMAL = 0;
    static final int FUTURE_START_DATE = 1;
    static final int FUTURE_START_TIME = 2;
    static final int FUTURE_END_DATE = 3;
    static final int FUTURE_END_TIME = 4;


    /**
     * For Bundle Data
     * */
    private static final String FUTURE_SELECTING_STATUS_KEY = "FUTURE_SELECTING_STATUS_KEY";
    /**
     * Saved-state keys. The calendars are stored as epoch milliseconds, and the checked days as a
     * list of Week indices.
     */
    private static final String FUTURE_DATE_END_KEY = "FUTURE_DATE_END_KEY";
    private static final String FUTURE_DATE_START_KEY = "FUTURE_DATE_START_KEY";
    private static final String RECURRING_SELECTED_END_KEY = "RECURRING_SELECTED_END_KEY";
    private static final String RECURRING_SELECTED_START_KEY = "RECURRING_SELECTED_START_KEY";
    private static final String RECURRING_SELECTING_STATUS_KEY = "RECURRING_SELECTING_STATUS_KEY";
    private static final String RECURRING_CHOSE_DAYS_KEY = "RECURRING_CHOSE_DAYS_KEY";

    /**
     * A 12-hour clock with an AM/PM marker, so 20:00 is shown as "08:00 PM". The date format gives
     * an abbreviated weekday, then month/day/two-digit year. Both use the default locale and time
     * zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("E MM/dd/yy");

    private int leaveType;

    /**
     * Puts the leave type in the arguments so it survives recreation. setRetainInstance keeps this
     * instance, and with it the calendars and the Week flags, across activity recreation; only the
     * views are rebuilt.
     */
    public static GoOnLeaveFragment newInstance(int leaveType) {
        Bundle bundle = new Bundle(1);
        bundle.putInt(GO_ON_LEAVE_TYPE, leaveType);

        GoOnLeaveFragment goOnLeaveFragment = new GoOnLeaveFragment();
        goOnLeaveFragment.setArguments(bundle);
        goOnLeaveFragment.setRetainInstance(true);

        return goOnLeaveFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key falls back to the single-window type, the same as having no arguments
            // at all.
            leaveType = getArguments().getInt(GO_ON_LEAVE_TYPE, SET_FUTURE_DATE_TYPE);
        } else {
            leaveType = SET_FUTURE_DATE_TYPE;
        }
        // The calendars are created before either branch because both the restore and the reset
        // branch write into them.
        recurringStart = Calendar.getInstance();
        recurringEnd = Calendar.getInstance();
        futureDateStart = Calendar.getInstance();
        futureDateEnd = Calendar.getInstance();
        if(savedInstanceState != null) {
            ArrayList<Integer> recurringSelectedDays = savedInstanceState.getIntegerArrayList(RECURRING_CHOSE_DAYS_KEY);
            // Each saved index checks that day. Days not in the list keep their current flag,
            // which is false on a new instance.
            for(Integer index : recurringSelectedDays) {
                this.Week[index].isChecked = true;
            }
            // If a key is missing, the status falls back to showing the day list, and a missing
            // time becomes 0 (the epoch).
            recurringStatus = savedInstanceState.getInt(RECURRING_SELECTING_STATUS_KEY, GoOnLeaveFragment.RECURRING_DAY_SELECTING);
            long start = savedInstanceState.getLong(RECURRING_SELECTED_START_KEY, 0);
            recurringStart.setTime(new Date(start));
            long end = savedInstanceState.getLong(RECURRING_SELECTED_END_KEY, 0);
            recurringEnd.setTime(new Date(end));

            futureDateStart.setTime(new Date(savedInstanceState.getLong(FUTURE_DATE_START_KEY)));
            futureDateEnd.setTime(new Date(savedInstanceState.getLong(FUTURE_DATE_END_KEY)));
            this.futureStatus = savedInstanceState.getInt(FUTURE_SELECTING_STATUS_KEY, FUTURE_NORMAL);
            this.isInit = savedInstanceState.getBoolean(IS_INIT_SETTING_KEY, false);
        } else {
            // A fresh start gives days unchecked, 09:00 to 20:00 today, and a window from one
            // minute from now to 08:00 tomorrow.
            this.recurringStatus = GoOnLeaveFragment.RECURRING_DAY_SELECTING;
            clearAndResetRecurring();
            this.futureStatus = FUTURE_NORMAL;
            ClearAndResetFuture();
            this.isInit = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the positions of the checked days; for example, MON and WED checked gives [1, 3].
        ArrayList<Integer> recurringSelectedDays = new ArrayList<>();
        for(int i =0; i < Week.length; i++) {
            if(Week[i].isChecked) {
                recurringSelectedDays.add(i);
            }
        }
        outState.putIntegerArrayList(RECURRING_CHOSE_DAYS_KEY, recurringSelectedDays);
        outState.putInt(RECURRING_SELECTING_STATUS_KEY, recurringStatus);
        outState.putLong(RECURRING_SELECTED_START_KEY, recurringStart.getTime().getTime());
        outState.putLong(RECURRING_SELECTED_END_KEY, recurringEnd.getTime().getTime());

        outState.putLong(FUTURE_DATE_START_KEY, futureDateStart.getTime().getTime());
        outState.putLong(FUTURE_DATE_END_KEY, futureDateEnd.getTime().getTime());
        outState.putInt(FUTURE_SELECTING_STATUS_KEY, futureStatus);
        outState.putBoolean(IS_INIT_SETTING_KEY, isInit);
    }

    /**
     * For Recurring
     * */
    TextView daysHolder;
    /**
     * The view fields are set only for the active mode; the other mode's fields stay null, so Bind
     * must touch only the active mode's views.
     */
    TextView recurring_start, recurring_end;
    TimePicker recurring_start_picker, recurring_end_picker;
    ListView recurring_chose_days_listview;

    /**
     * For Future
     * */
    TextView futureStartDate;
    TextView futureStartTime;
    DatePicker futureStartDatePicker;
    TimePicker futureStartTimePicker;

    TextView futureEndDate;
    TextView futureEndTime;
    DatePicker futureEndDatePicker;
    TimePicker futureEndTimePicker;

    TextView titleView;

    /**
     * isInit becomes true once a last-setting response arrives. recurringDaysStr is the label
     * text, and recurringDaysValue is the comma list of day codes sent on save, such as "1,3".
     * getRecurring rebuilds both.
     */
    private boolean isInit;
    private int recurringStatus;
    private int futureStatus;
    private Calendar futureDateStart;
    private Calendar futureDateEnd;
    private Calendar recurringStart;
    private Calendar recurringEnd;
    private String recurringDaysStr;
    private String recurringDaysValue;

    /**
     * The root view, kept so it can be hidden while the last recurring setting loads and shown
     * again afterwards.
     */
    View content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_go_on_leave, container, false);

        content = rootView;

        titleView = (TextView) rootView.findViewById(R.id.title_holder);
        View recurring = rootView.findViewById(R.id.tab_content_1_holder);
        View future = rootView.findViewById(R.id.tab_content_2_holder);

        // The layout holds both forms. Only the one for leaveType is made visible and wired.
        if (leaveType == SET_RECURRING_TYPE) {
            recurring.setVisibility(View.VISIBLE);
            future.setVisibility(View.GONE);
            titleView.setText(R.string.set_recurring_leave_title);

            daysHolder = (TextView) rootView.findViewById(R.id.days_holder);
            daysHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the days label shows the weekday list again.
                    recurringStatus = RECURRING_DAY_SELECTING;
                    Bind();
                }
            });

            recurring_start = (TextView) rootView.findViewById(R.id.recurring_start_time_holder);
            View start = rootView.findViewById(R.id.startDateHolder);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recurringStatus = RECURRING_START_SELECTING;
                    Bind();
                }
            });

            recurring_end = (TextView) rootView.findViewById(R.id.recurring_end_time_holder);
            View end = rootView.findViewById(R.id.endTimeHolder);
            end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recurringStatus = RECURRING_END_SELECTING;
                    Bind();
                }
            });

            recurring_start_picker = (TimePicker) rootView.findViewById(R.id.recurring_start_time_picker_holder);
            recurring_end_picker = (TimePicker) rootView.findViewById(R.id.recurring_end_time_picker_holder);
            recurring_chose_days_listview = (ListView) rootView.findViewById(R.id.days_chose_list_holder);
            recurring_chose_days_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list position maps straight to the Week array index.
                    DayOfWeek dayOfWeek = (DayOfWeek) recurringAdapter.getItem(position);
                    dayOfWeek.isChecked = !dayOfWeek.isChecked;
                    // getRecurring also refreshes recurringDaysValue, which saveScheduleLeave and
                    // updateSaveTitle read.
                    daysHolder.setText(getRecurring());
                    // This redraws the checkboxes, and the adapter's override also relabels the
                    // Save button.
                    recurringAdapter.notifyDataSetChanged();
                }
            });

            // The inline pickers in the layout are never shown; times are picked through the
            // dialogs that BindRecurring opens.
            recurring_start_picker.setVisibility(View.GONE);
            recurring_end_picker.setVisibility(View.GONE);

            // The form stays hidden until the last setting has loaded: stop() or onResume makes it
            // visible.
            if(!isInit) {
                content.setVisibility(View.INVISIBLE);
            }
        } else {
            future.setVisibility(View.VISIBLE);
            recurring.setVisibility(View.GONE);
            titleView.setText(R.string.schedule_leave_title);

            futureStartDate =(TextView) rootView.findViewById(R.id.future_start_date_title_holder);
            futureStartTime =(TextView) rootView.findViewById(R.id.future_start_time_title_holder);

            futureStartDatePicker = (DatePicker) rootView.findViewById(R.id.future_start_date_picker);
            futureStartTimePicker = (TimePicker) rootView.findViewById(R.id.future_start_time_picker);

            futureEndDate = (TextView) rootView.findViewById(R.id.future_end_date_title_holder);
            futureEndTime = (TextView) rootView.findViewById(R.id.future_end_time_title_holder);
            futureEndDatePicker = (DatePicker) rootView.findViewById(R.id.future_end_date_picker);
            futureEndTimePicker = (TimePicker) rootView.findViewById(R.id.future_end_time_picker);

            View startDate = rootView.findViewById(R.id.future_start_date_holder);
            startDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    futureStatus = FUTURE_START_DATE;
                    Bind();
                }
            });
            View startTime = rootView.findViewById(R.id.future_start_time_Holder);
            startTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    futureStatus = FUTURE_START_TIME;
                    Bind();
                }
            });

            View endDate = rootView.findViewById(R.id.future_end_date_holder);
            endDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    futureStatus = FUTURE_END_DATE;
                    Bind();
                }
            });

            View endTime = rootView.findViewById(R.id.future_end_time_Holder);
            endTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    futureStatus = FUTURE_END_TIME;
                    Bind();
                }
            });

            // As in recurring mode, the inline pickers stay hidden, and dialogs do the picking.
            futureStartDatePicker.setVisibility(View.GONE);
            futureStartTimePicker.setVisibility(View.GONE);
            futureEndDatePicker.setVisibility(View.GONE);
            futureEndTimePicker.setVisibility(View.GONE);
        }

        // Reset only restores the local defaults and sends nothing. In recurring mode it does not
        // change the checked state held on the server.
        Button reset = (Button) rootView.findViewById(R.id.reset_clear_Holder);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(leaveType == GoOnLeaveFragment.SET_RECURRING_TYPE){
                    clearAndResetRecurring();
                    Analytics.with(getActivity()).track("leaveRec_reset", new Properties(1).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
                } else {
                    Analytics.with(getActivity()).track("leaveFuture_reset", new Properties(1).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
                    ClearAndResetFuture();
                }
                Bind();
            }
        });

        // The clear bundle is built before the confirmation, with 1 for the recurring form and 0
        // for the single window.
        Button clearBtn = (Button) rootView.findViewById(R.id.clear_button_Holder);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int message;
                final Bundle clearBundle;
                if (leaveType == SET_RECURRING_TYPE) {
                    clearBundle = TaskId.clearSchedule(getActivity(), 1);
                    message = R.string.clear_recurring_leave;
                }
                else {
                    clearBundle = TaskId.clearSchedule(getActivity(), 0);
                    message = R.string.clear_future_schedule;
                }
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(leaveType == SET_RECURRING_TYPE){
                                    Analytics.with(getActivity()).track("leaveRec_clear", new Properties(1).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
                                } else {
                                    Analytics.with(getActivity()).track("leaveFuture_clear", new Properties(1).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
                                }
                                if (getBaseActivity().checkNet()) {
                                    // false makes completed() show the cleared message and reset
                                    // the form, where the Save path instead closes the screen.
                                    isDonePressed = false;
                                    StartRequest(TaskId.CLEAR_SCHEDULE_LEAVE_TASK, clearBundle);
                                }
                            }
                        })
                        .setCancelable(true).show();
            }
        });

        // Draws the labels from the current state. If a picking status is still set when the view
        // is rebuilt, this reopens that dialog.
        Bind();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(leaveType == SET_RECURRING_TYPE){
            Analytics.with(getActivity()).screen(Constant.SEGMENT_CATEGORY, "GoOn_Leave_Recurring", new Properties(1).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
        } else {
            Analytics.with(getActivity()).screen(Constant.SEGMENT_CATEGORY, "GoOn_Leave_Future", new Properties(1).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
        }

        // Loads the last saved recurring setting only once. isInit is kept in the saved state, so
        // a recreated fragment does not fetch it again. Without a network nothing is loaded, and
        // the form hidden for the load shows as it is.
        if(leaveType == SET_RECURRING_TYPE && !isInit && getBaseActivity().checkNet()) {
            this.StartRequest(TaskId.LAST_LEAVE_SETTING_TASK, TaskId.lastLeaveSetting(getActivity()));
        } else if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Because the instance is retained, these references would otherwise keep the old activity's
     * views alive after recreation.
     */
    @Override
    public void onDestroyView() {
        daysHolder = null;
        recurring_start = null;
        recurring_end = null;
        recurring_start_picker = null;
        recurring_end_picker = null;
        recurring_chose_days_listview = null;

        futureStartDate = null;
        futureStartTime = null;
        futureStartDatePicker = null;
        futureStartTimePicker = null;

        futureEndDate = null;
        futureEndTime = null;
        futureEndDatePicker = null;
        futureEndTimePicker = null;

        titleView = null;
        content = null;
        super.onDestroyView();
    }

    private void Bind() {
        if (leaveType == GoOnLeaveFragment.SET_RECURRING_TYPE) {
            BindRecurring();
        } else {
            BindFuture();
        }
    }

    /**
     * Walks Week from Sunday and joins the checked days. For example, MON and WED give "MON, WED"
     * for display and "1,3" as the value. The separator test uses the label, which grows in step
     * with the value. With no day checked both are empty, and save then treats that as clearing
     * the recurring leave.
     */
    private String getRecurring() {
        String days = "";
        String daysValue = "";
        for (DayOfWeek day : Week) {
            if (day.isChecked) {
                if (days.length() > 0) {
                    days += ", ";
                    daysValue += ",";
                }
                days += day.shortName;
                daysValue += day.code;
            }
        }
        recurringDaysStr = days;
        recurringDaysValue = daysValue;
        return this.recurringDaysStr;
    }

    /**
     * Only the hour and minute are set, so the calendar's date stays whatever it was. Later checks
     * compare only hour and minute, but save sends the full date-time.
     */
    private void clearAndResetRecurring() {
        for (DayOfWeek day : Week) {
            day.isChecked = false;
        }

        this.recurringStart.set(Calendar.HOUR_OF_DAY, 9);
        this.recurringStart.set(Calendar.MINUTE, 0);
        this.recurringStart.set(Calendar.SECOND, 0);
        this.recurringStart.set(Calendar.MILLISECOND, 0);

        this.recurringEnd.set(Calendar.HOUR_OF_DAY, 20);
        this.recurringEnd.set(Calendar.MINUTE, 0);
        this.recurringEnd.set(Calendar.SECOND, 0);
        this.recurringEnd.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The labels are always refreshed first. A dialog opens only while futureStatus holds one of
     * the four picking values.
     */
    private void BindFuture() {
        this.futureStartTime.setText(timeFormat.format(this.futureDateStart.getTime()));
        this.futureEndTime.setText(timeFormat.format(this.futureDateEnd.getTime()));

        this.futureStartDate.setText(dateFormat.format(this.futureDateStart.getTime()));
        this.futureEndDate.setText(dateFormat.format(this.futureDateEnd.getTime()));

        switch (this.futureStatus) {
            case FUTURE_START_DATE: {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // After a start date is picked, an end that is not after the start moves
                        // to the start plus one day, taking the start's time. For example, a start
                        // on day 10 at 14:30 with an end on day 9 at 08:00 gives an end on day 11
                        // at 14:30.
                        futureDateStart.set(Calendar.YEAR, year);
                        futureDateStart.set(Calendar.MONTH, monthOfYear);
                        futureDateStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        futureStartDate.setText(dateFormat.format(futureDateStart.getTime()));
                        if(!futureDateEnd.after(futureDateStart)) {
                            futureDateEnd.setTime(futureDateStart.getTime());
                            futureDateEnd.add(Calendar.DAY_OF_YEAR, 1);
                            futureEndDate.setText(dateFormat.format(futureDateEnd.getTime()));
                            futureEndTime.setText(timeFormat.format(futureDateEnd.getTime()));
                        }
                    }
                }, futureDateStart.get(Calendar.YEAR), futureDateStart.get(Calendar.MONTH), futureDateStart.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Without this reset, the next Bind (after Reset or Clear) would open the
                        // same dialog again.
                        GoOnLeaveFragment.this.futureStatus = FUTURE_NORMAL;
                    }
                });
                datePickerDialog.show();
                break;
            }
            case FUTURE_START_TIME: {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Changing the start time never moves the end; saveScheduleLeave rejects
                        // an end that is not after the start.
                        futureDateStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        futureDateStart.set(Calendar.MINUTE, minute);
                        futureStartTime.setText(timeFormat.format(futureDateStart.getTime()));
                    }
                }, futureDateStart.get(Calendar.HOUR_OF_DAY), futureDateStart.get(Calendar.MINUTE), false);
                timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GoOnLeaveFragment.this.futureStatus = FUTURE_NORMAL;
                    }
                });
                timePickerDialog.show();
                break;
            }
            case FUTURE_END_DATE: {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        futureDateEnd.set(Calendar.YEAR, year);
                        futureDateEnd.set(Calendar.MONTH, monthOfYear);
                        futureDateEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        futureEndDate.setText(dateFormat.format(futureDateEnd.getTime()));
                        // After an end date is picked, a start that is not before the end moves to
                        // the end minus one day, taking the end's time. For example, an end on day
                        // 10 at 08:00 with a start on day 10 at 14:30 gives a start on day 9 at
                        // 08:00.
                        if(!futureDateEnd.after(futureDateStart)) {
                            futureDateStart.setTime(futureDateEnd.getTime());
                            futureDateStart.add(Calendar.DAY_OF_YEAR, -1);
                            futureStartDate.setText(dateFormat.format(futureDateStart.getTime()));
                            futureStartTime.setText(timeFormat.format(futureDateStart.getTime()));
                        }
                    }
                }, futureDateEnd.get(Calendar.YEAR), futureDateEnd.get(Calendar.MONTH), futureDateEnd.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GoOnLeaveFragment.this.futureStatus = FUTURE_NORMAL;
                    }
                });
                datePickerDialog.show();
                break;
            }
            case FUTURE_END_TIME: {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // As with the start time, the other bound is not adjusted here; save
                        // checks the order.
                        futureDateEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        futureDateEnd.set(Calendar.MINUTE, minute);
                        futureEndTime.setText(timeFormat.format(futureDateEnd.getTime()));
                    }
                }, futureDateEnd.get(Calendar.HOUR_OF_DAY), futureDateEnd.get(Calendar.MINUTE), false);
                timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GoOnLeaveFragment.this.futureStatus = FUTURE_NORMAL;
                    }
                });
                timePickerDialog.show();
                break;
            }
        }
    }

    /**
     * Start is now plus one minute, with milliseconds zeroed but seconds kept. For example,
     * 10:15:42.5 becomes 10:16:42.000. That leaves about a minute before save's "start is in the
     * past" check fails. End is 08:00:00 tomorrow.
     */
    private void ClearAndResetFuture() {
        this.futureDateStart.setTime(new Date());
        this.futureDateStart.add(Calendar.MINUTE, 1);
        this.futureDateStart.set(Calendar.MILLISECOND, 0);
        this.futureDateEnd.setTime(new Date());
        this.futureDateEnd.add(Calendar.DAY_OF_YEAR, 1);
        this.futureDateEnd.set(Calendar.HOUR_OF_DAY, 8);
        this.futureDateEnd.set(Calendar.MINUTE, 0);
        this.futureDateEnd.set(Calendar.SECOND, 0);
        this.futureDateEnd.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Redraws the days label, which also refreshes recurringDaysValue, and the two time labels,
     * then acts on recurringStatus.
     */
    private void BindRecurring() {
        this.daysHolder.setText(getRecurring());

        this.recurring_start.setText(timeFormat.format(this.recurringStart.getTime()));
        this.recurring_end.setText(timeFormat.format(this.recurringEnd.getTime()));

        switch (this.recurringStatus) {
            case RECURRING_START_SELECTING: {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        recurringStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        recurringStart.set(Calendar.MINUTE, minute);
                        recurring_start.setText(timeFormat.format(recurringStart.getTime()));
                        // When the end is at or before the new start by hour and minute, the end
                        // becomes the start plus one hour. A start of 21:15 against 20:00 gives
                        // 22:15. A start of 23:30 gives 00:30, which still compares as earlier, so
                        // save would show the range alert.
                        if(recurringEnd.get(Calendar.HOUR_OF_DAY) < recurringStart.get(Calendar.HOUR_OF_DAY) ||
                                (recurringEnd.get(Calendar.HOUR_OF_DAY) == recurringStart.get(Calendar.HOUR_OF_DAY) &&
                                 recurringEnd.get(Calendar.MINUTE) <= recurringStart.get(Calendar.MINUTE))) {
                            recurringEnd.setTime(recurringStart.getTime());
                            recurringEnd.add(Calendar.HOUR_OF_DAY, 1);
                            recurring_end.setText(timeFormat.format(recurringEnd.getTime()));
                        }
                    }
                }, recurringStart.get(Calendar.HOUR_OF_DAY), recurringStart.get(Calendar.MINUTE), false);
                timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing a time dialog returns to the day-list state, so the following
                        // Bind shows the list rather than reopening the dialog.
                        GoOnLeaveFragment.this.recurringStatus = RECURRING_DAY_SELECTING;
                    }
                });
                timePickerDialog.show();
                break;
            }
            case RECURRING_END_SELECTING: {

                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        recurringEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        recurringEnd.set(Calendar.MINUTE, minute);
                        recurring_end.setText(timeFormat.format(recurringEnd.getTime()));
                        // When the new end is at or before the start, the start becomes the end
                        // minus one hour, on the hour. For example, an end of 08:45 against a
                        // start of 09:00 gives 07:00. An end of 00:20 gives 23:00, which compares
                        // as later and is rejected on save.
                        if(recurringEnd.get(Calendar.HOUR_OF_DAY) < recurringStart.get(Calendar.HOUR_OF_DAY) ||
                                (recurringEnd.get(Calendar.HOUR_OF_DAY) == recurringStart.get(Calendar.HOUR_OF_DAY) &&
                                        recurringEnd.get(Calendar.MINUTE) <= recurringStart.get(Calendar.MINUTE))) {
                            recurringStart.setTime(recurringEnd.getTime());
                            recurringStart.add(Calendar.HOUR_OF_DAY, -1);
                            recurringStart.set(Calendar.MINUTE, 0);
                            recurring_start.setText(timeFormat.format(recurringStart.getTime()));
                        }
                    }
                }, recurringEnd.get(Calendar.HOUR_OF_DAY), recurringEnd.get(Calendar.MINUTE), false);
                timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GoOnLeaveFragment.this.recurringStatus = RECURRING_DAY_SELECTING;
                    }
                });
                timePickerDialog.show();
                break;
            }
            case RECURRING_DAY_SELECTING: {
                this.recurring_chose_days_listview.setVisibility(View.VISIBLE);
                this.recurring_start_picker.setVisibility(View.GONE);
                this.recurring_end_picker.setVisibility(View.GONE);
                // The adapter is attached once, on the first time the list is shown. After that,
                // notifying it is enough to redraw the rows and the Save label.
                if(recurring_chose_days_listview.getAdapter() == null) {
                    recurring_chose_days_listview.setAdapter(recurringAdapter);
                }
                recurringAdapter.notifyDataSetChanged();
                break;
            }
            case RECURRING_NORMAL:
            default: {
                this.recurring_chose_days_listview.setVisibility(View.GONE);
                this.recurring_start_picker.setVisibility(View.GONE);
                this.recurring_end_picker.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * One weekday row: code is what goes into recurringDaysValue, shortName goes into the label,
     * fullName is the row text, and isChecked is the selection.
     */
    private static class DayOfWeek {
        DayOfWeek(int code, String shortName, String fullName) {
            this.code = code;
            this.shortName = shortName;
            this.fullName = fullName;
        }

        int code;
        String shortName;
        String fullName;
        boolean isChecked = false;
    }

    /**
     * Sunday comes first, and each code equals its array index. onCreate, onSaveInstanceState and
     * completed() work by index, while getRecurring sends code, so the two must stay equal.
     */
    private DayOfWeek[] Week = new DayOfWeek[]{
            new DayOfWeek(0, "SUN", "Sunday"),
            new DayOfWeek(1, "MON", "Monday"),
            new DayOfWeek(2, "TUE", "Tuesday"),
            new DayOfWeek(3, "WED", "Wednesday"),
            new DayOfWeek(4, "THU", "Thursday"),
            new DayOfWeek(5, "FRI", "Friday"),
            new DayOfWeek(6, "SAT", "Saturday")
    };

    /**
     * Backs the weekday list directly with Week, so toggling a DayOfWeek flag and notifying is
     * enough to redraw the list.
     */
    private BaseAdapter recurringAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return Week.length;
        }

        @Override
        public Object getItem(int position) {
            return Week[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DayOfWeek day = (DayOfWeek) getItem(position);
            if (convertView == null) {
                // Rows are inflated only when no recycled view is passed in; a reused row simply
                // gets its text and check state overwritten.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_multi_choose, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title_holder);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.checked_holder);

            title.setText(day.fullName);
            check.setChecked(day.isChecked);

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every change to the list also relabels Save, because an empty selection turns Save
            // into a clear.
            updateSaveTitle();
        }
    };

    /**
     * For Action Bar
     * */
    Button save;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Installs the update action bar, whose Cancel leaves the screen and whose Save runs
        // saveScheduleLeave.
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().setCustomActionBar(R.layout.actionbar_update);
        View actionBarView = getBaseActivity().getActionBar().getCustomView();
        Button cancel = (Button) actionBarView.findViewById(R.id.bt_cancel_holder);
        save = (Button) actionBarView.findViewById(R.id.bt_save_holder);

        // Adapter notifications may have run before save existed, when updateSaveTitle skipped the
        // null button, so the label is set here.
        updateSaveTitle();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Pop();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确定
                saveScheduleLeave();
            }
        });
    }

    /**
     * In recurring mode the label is "done" when no days are checked and "apply" otherwise; the
     * single-window form always shows "schedule".
     */
    private void updateSaveTitle(){
        if(save != null){
            if (leaveType == SET_RECURRING_TYPE) {
                if(Utils.isNullOrEmpty(recurringDaysValue)) {
                    save.setText(R.string.done);
                } else {
                    save.setText(R.string.apply);
                }
            } else {
                save.setText(R.string.schedule);
            }
        }
    }

    /**
     * True when Save with no checked days started the clear, and false when the Clear button did.
     * completed() uses it to decide between closing the screen and resetting the form.
     */
    private boolean isDonePressed;

    private void saveScheduleLeave() {
        // Sends 24-hour times with a numeric zone offset. The same pattern parses the last-setting
        // times in completed().
        final SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        if (leaveType == GoOnLeaveFragment.SET_RECURRING_TYPE) {
            Analytics.with(getActivity()).track("leaveRec_update", new Properties(3).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()).putValue("start_time", recurringStart.getTimeInMillis()).putValue("end_time", recurringEnd.getTimeInMillis()));
            // With no days checked, Save clears the recurring leave instead of scheduling it.
            if(Utils.isNullOrEmpty(recurringDaysValue)) {
                if (getBaseActivity().checkNet()) {
                    isDonePressed = true;
                    this.StartRequest(TaskId.CLEAR_SCHEDULE_LEAVE_TASK, TaskId.clearSchedule(getActivity(), 1));
                }
            } else if(recurringEnd.get(Calendar.HOUR_OF_DAY) < recurringStart.get(Calendar.HOUR_OF_DAY) ||
                    (recurringEnd.get(Calendar.HOUR_OF_DAY) == recurringStart.get(Calendar.HOUR_OF_DAY) &&
                    recurringEnd.get(Calendar.MINUTE) < recurringStart.get(Calendar.MINUTE))) {
                CommonAlert.showAlert(getActivity(), R.string.schedule_alert_title, R.string.schedule_time_range_alert_msg);
            } else {
                if (getBaseActivity().checkNet()) {
                    this.StartRequest(TaskId.SCHEDULE_LEAVE_TASK, TaskId.getScheduleLeave(getActivity(), targetFormat.format(this.recurringStart.getTime()), targetFormat.format(this.recurringEnd.getTime()), recurringDaysValue));
                }
            }
        } else {
            Analytics.with(getActivity()).track("leaveFuture_update", new Properties(3).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()).putValue("start_time", futureDateStart.getTimeInMillis()).putValue("end_time", futureDateEnd.getTimeInMillis()));
            // The single window needs an end after the start, and a start not earlier than the
            // current time truncated to the second. Each request path sends nothing when
            // checkNet() returns false.
            if (futureDateEnd.after(futureDateStart)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.set(Calendar.MILLISECOND, 0);
                if (calendar.after(futureDateStart)) {
                    CommonAlert.showAlert(getActivity(), getResources().getString(R.string.invalidate_schedule_title), getResources().getString(R.string.schedule_time_range_alert_msg));
                } else {
                    if (getBaseActivity().checkNet()) {
                        this.StartRequest(TaskId.SCHEDULE_LEAVE_TASK, TaskId.getScheduleLeave(getActivity(), targetFormat.format(this.futureDateStart.getTime()), targetFormat.format(this.futureDateEnd.getTime()), ""));
                    }
                }
            } else {
                CommonAlert.showAlert(getActivity(), R.string.schedule_alert_title, R.string.schedule_time_range_alert_msg);
            }
        }
    }

    /**
     * The last-setting load uses the plain progress bar, while the other requests use the masking
     * progress.
     */
    @Override
    public void start(long requestid) {
        if(TaskId.LAST_LEAVE_SETTING_TASK == requestid) {
            getBaseActivity().startProgressBar();
        } else {
            getBaseActivity().startMaskProgress();
        }
    }

    @Override
    public void stop(long requestid) {
        if(TaskId.LAST_LEAVE_SETTING_TASK == requestid) {
            getBaseActivity().stopProgressBar();
            // This is where the form hidden in onCreateView becomes visible after the last-setting
            // load.
            content.setVisibility(View.VISIBLE);
        } else {
            getBaseActivity().stopMaskProgress();
        }

    }

    @Override
    public void error(long requestid, Bundle result) {
        // Errors from the last-setting load show nothing; the form keeps its defaults.
        if(TaskId.LAST_LEAVE_SETTING_TASK != requestid) {
            AlertDialogFragment.showError(getBaseActivity(),getFragmentManager(),result);
        }
    }

    @Override
    public void completed(long requestid, Bundle result) {
        // A successful schedule refreshes AgentStatus, shows a mode-specific toast and leaves the
        // screen.
        if (TaskId.SCHEDULE_LEAVE_TASK == requestid) {
            SimpleResult<NullParcelable, SimpleAPIError> res = new SimpleResult<NullParcelable, SimpleAPIError>(result);
            if (res.isSuccess()) {
                AgentStatus.getInstance(getActivity()).Refresh();
                if (leaveType == GoOnLeaveFragment.SET_RECURRING_TYPE) {
                    Toast.makeText(getActivity(), R.string.recurring_days_set, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.on_leave_set_successfully, Toast.LENGTH_SHORT).show();
                }
                getBaseActivity().Pop();
            } else {
                SimpleAPIError apiError = res.getFailedObject();
                // Response codes -900 and -901 show the server's message in a simple alert; any
                // other failure, or a missing error object, goes through AlertDialogFragment.
                if(apiError == null || (apiError.getResponseCode() != -900 && apiError.getResponseCode() != -901)){
                    AlertDialogFragment.showError(getActivity(), getFragmentManager(), res.getFailedObject());
                } else {
                    CommonAlert.showAlert(getActivity(), getString(R.string.woops), apiError.getMessage());
                }
            }
        } else if (TaskId.CLEAR_SCHEDULE_LEAVE_TASK == requestid) {
            SimpleResult<NullParcelable, SimpleAPIError> res = new SimpleResult<NullParcelable, SimpleAPIError>(result);
            if (res.isSuccess()) {
                // A clear started by Save closes the screen, while one started by the Clear button
                // resets the local form and redraws it.
                if (isDonePressed) {
                    Toast.makeText(getActivity(), R.string.no_recurring_dates_set, Toast.LENGTH_SHORT).show();
                    getBaseActivity().Pop();
                } else {
                    Toast.makeText(getActivity(), R.string.clear_successfully, Toast.LENGTH_SHORT).show();
                    if (leaveType == GoOnLeaveFragment.SET_RECURRING_TYPE) {
                        clearAndResetRecurring();
                    } else {
                        ClearAndResetFuture();
                    }
                    Bind();
                }
            } else {
                AlertDialogFragment.showError(getActivity(), getFragmentManager(), res.getFailedObject());
            }
        } else if(TaskId.LAST_LEAVE_SETTING_TASK == requestid && leaveType == SET_RECURRING_TYPE) {
            // isInit is set before the result is checked, so even a failed load is not retried by
            // onResume.
            this.isInit = true;
            SimpleResult<LeaveStatus.LeavesSettingList, SimpleAPIError> res = new SimpleResult<LeaveStatus.LeavesSettingList, SimpleAPIError>(result);
            // The try statement is the body of the if, so a failed result skips straight past the
            // catch.
            if (res.isSuccess()) try {
                LeaveStatus.LeavesSettingList leavesSettingList = res.getSuccessObject();
                if(leavesSettingList != null && leavesSettingList.size() > 0) {
                    // Only the first entry with a non-empty recurring-day list is used. Its days
                    // are matched as the strings "0" to "6" against Week positions.
                    for(LeaveStatus.LastLeaveSetting lastLeaveSetting : leavesSettingList) {
                        if(lastLeaveSetting.getRecurringDays() != null && lastLeaveSetting.getRecurringDays().size() > 0) {
                            SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                            for(int i = 0; i < Week.length; i++) {
                                if(lastLeaveSetting.getRecurringDays().contains(String.valueOf(i))) {
                                    Week[i].isChecked = true;
                                } else {
                                    Week[i].isChecked = false;
                                }
                            }
                            // The times are parsed with the same pattern used to send them. If
                            // parsing fails, the exception is logged, and any day flags already
                            // applied stay set without a redraw.
                            Date start = targetFormat.parse(lastLeaveSetting.getStartTime());
                            recurringStart.setTime(start);
                            Date end = targetFormat.parse(lastLeaveSetting.getEndTime());
                            recurringEnd.setTime(end);
                            Bind();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }
}
