/*
 * Lets an agent schedule leave in one of two ways, chosen by tab: a daily time window on chosen
 * weekdays, or a single span from a start date-time to an end date-time. Each tab keeps its own
 * state: an int status that says which picker is open, plus Calendar values. Every row click, tab
 * change and reset ends in Bind, which redraws the current tab's labels and shows at most one of
 * its pickers. onCreate seeds or restores this state before onCreateView looks up the views, and
 * onSaveInstanceState writes the same state back out. The action bar save button checks the
 * current tab's values and starts a schedule-leave request; on success the agent status is
 * refreshed and the screen is popped.
 */
package com.jalvivex.agent.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.AgentStatus;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Two tabs share one screen, and the class listens for tab changes itself so that every switch
 * redraws the newly shown tab.
 */
@Deprecated
public class OnLeaveFragment extends JalvivexFragment implements TabHost.OnTabChangeListener {

    /**
     * Tag of the weekly tab; Bind and saveScheduleLeave compare the current tab tag with it to
     * choose which state to draw or submit.
     */
    static final String RECURRING_TAG = "recurring";

    /**
     * Tag of the one-off tab, used in the same comparisons as RECURRING_TAG.
     */
    static final String FUTURE_DATE_TAG = "future_date_tag";

    /**
     * Bundle keys under which onSaveInstanceState stores the weekly state and onCreate reads it
     * back, so both methods must keep using the same keys.
     */
    private static final String RECURRING_SELECTING_STATUS_KEY = "RECURRING_SELECTING_STATUS_KEY";
    private static final String RECURRING_SELECTED_START_KEY = "RECURRING_SELECTED_START_KEY";
    private static final String RECURRING_SELECTED_END_KEY = "RECURRING_SELECTED_END_KEY";
    private static final String RECURRING_CHOSE_DAYS_KEY = "RECURRING_CHOSE_DAYS_KEY";

    /**
     * Keys for the one-off span: start and end as epoch milliseconds, and which of its four
     * pickers is open.
     */
    private static final String FUTURE_DATE_START_KEY = "FUTURE_DATE_START_KEY";
    private static final String FUTURE_DATE_END_KEY = "FUTURE_DATE_END_KEY";
    private static final String FUTURE_SELECTING_STATUS_KEY = "FUTURE_SELECTING_STATUS_KEY";

    /**
     * This field and the view fields below are set in onCreateView and nulled in onDestroyView, so
     * they can only be used between those two calls.
     */
    TabHost tabHost;
    //recurring
    TextView daysHolder;
    /**
     * Labels that show the window's start and end in timeFormat; the time picker listeners rewrite
     * them on each change.
     */
    TextView recurring_start, recurring_end;
    TimePicker recurring_start_picker, recurring_end_picker;
    /**
     * List of the seven days, bound to recurringAdapter the first time day selection is opened.
     */
    ListView recurring_chose_days_listview;

    //future date
    TextView futureStartDate, futureStartTime;
    /**
     * Each one-off row pairs a label with a picker, and only the picker named by futureStatus is
     * visible.
     */
    DatePicker futureStartDatePicker;
    TimePicker futureStartTimePicker;
    TextView futureEndDate, futureEndTime;
    DatePicker futureEndDatePicker;
    TimePicker futureEndTimePicker;
    /**
     * Which weekly control is open, one of the RECURRING_* values below; tapping the open row
     * returns to RECURRING_NORMAL, and tapping another row switches straight to it.
     */
    private int recurringStatus;
    static final int RECURRING_NORMAL = 0;
    static final int RECURRING_START_SELECTING = 1;
    static final int RECURRING_END_SELECTING = 2;
    static final int RECURRING_DAY_SELECTING = 3;
    /**
     * Only HOUR_OF_DAY and MINUTE of these two are edited and compared. The date part is the
     * creation day or the restored instant, and it is sent unchanged in the request.
     */
    private Calendar recurringStart;
    private Calendar recurringEnd;
    /**
     * Comma-joined day codes such as "1,3", written by getRecurring and sent with the weekly
     * request.
     */
    private String recurringDaysValue;
    /**
     * Display form of the chosen days, such as "MON, WED", shown in daysHolder.
     */
    private String recurringDaysStr;
    /**
     * Full date and time of the one-off span; the date pickers change year, month and day, and the
     * time pickers change hour and minute.
     */
    private Calendar futureDateStart;
    private Calendar futureDateEnd;
    private int futureStatus;
    static final int FUTURE_NORMAL = 0;
    static final int FUTURE_START_DATE = 1;
    static final int FUTURE_START_TIME = 2;
    static final int FUTURE_END_DATE = 3;
    static final int FUTURE_END_TIME = 4;
    /**
     * Feeds the Week array to the days list. Toggling a day's isChecked and then calling
     * notifyDataSetChanged is how the checkboxes are refreshed, because each row is rebound from
     * that flag.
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
            // A new row is inflated only when the list offers no recycled one; a recycled row is
            // rebound by the lines below all the same.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_multi_choose, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title_holder);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.checked_holder);
            title.setText(day.fullName);
            check.setChecked(day.isChecked);
            return convertView;
        }
    };


    /**
     * 12-hour display with an AM/PM marker, such as "08:00 AM". Both formats use the default
     * locale and time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Abbreviated weekday followed by month/day/two-digit year, used for the one-off date labels.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("E MM/dd/yy");
    TextView recurringTitle, futureTitle;
    /**
     * The index equals the code, 0 for Sunday through 6 for Saturday. onSaveInstanceState stores
     * checked indexes and onCreate indexes back into this array, so the order must stay as it is.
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
     * @return A new instance of fragment OnLeaveFragment.
     */
    public static OnLeaveFragment newInstance() {
        OnLeaveFragment fragment = new OnLeaveFragment();
        // The fragment is retained across configuration changes, so its fields outlive a recreated
        // activity while its views are rebuilt.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public OnLeaveFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Four fresh Calendars start at the current instant. They are then either restored from
        // the bundle or given defaults: a weekly window of 08:00-10:00, and a one-off span from
        // 08:00:00 today to 08:00:00 tomorrow, with both statuses closed.
        super.onCreate(savedInstanceState);
        recurringStart = Calendar.getInstance();
        recurringEnd = Calendar.getInstance();
        futureDateStart = Calendar.getInstance();
        futureDateEnd = Calendar.getInstance();
        if (savedInstanceState != null) {
            ArrayList<Integer> recurringSelectedDays = savedInstanceState.getIntegerArrayList(RECURRING_CHOSE_DAYS_KEY);
            // only the saved days stay checked
            for (DayOfWeek day : Week) {
                day.isChecked = false;
            }
            // Each saved entry is an index into Week written by onSaveInstanceState.
            for (Integer index : recurringSelectedDays) {
                Week[index].isChecked = true;
            }
            recurringStatus = savedInstanceState.getInt(RECURRING_SELECTING_STATUS_KEY, RECURRING_NORMAL);
            // A missing key falls back to 0 ms, the epoch instant; the same default applies to the
            // future keys read below.
            long start = savedInstanceState.getLong(RECURRING_SELECTED_START_KEY, 0);
            recurringStart.setTime(new Date(start));
            long end = savedInstanceState.getLong(RECURRING_SELECTED_END_KEY, 0);
            recurringEnd.setTime(new Date(end));

            futureDateStart.setTime(new Date(savedInstanceState.getLong(FUTURE_DATE_START_KEY)));
            futureDateEnd.setTime(new Date(savedInstanceState.getLong(FUTURE_DATE_END_KEY)));
            futureStatus = savedInstanceState.getInt(FUTURE_SELECTING_STATUS_KEY, FUTURE_NORMAL);
        } else {
            recurringStatus = RECURRING_NORMAL;
            // Only the hour and minute are set, so the date and the seconds stay those of
            // Calendar.getInstance().
            recurringStart.set(Calendar.HOUR_OF_DAY, 8);
            recurringStart.set(Calendar.MINUTE, 0);
            recurringEnd.set(Calendar.HOUR_OF_DAY, 10);
            recurringEnd.set(Calendar.MINUTE, 0);
            futureStatus = FUTURE_NORMAL;
            futureDateStart.setTime(new Date());
            futureDateStart.set(Calendar.HOUR_OF_DAY, 8);
            futureDateStart.set(Calendar.MINUTE, 0);
            futureDateStart.set(Calendar.SECOND, 0);
            futureDateEnd.setTime(new Date());
            // Adding to DAY_OF_YEAR carries into the next month or year when needed, so the last
            // day of a month moves to the first of the next.
            futureDateEnd.add(Calendar.DAY_OF_YEAR, 1);
            futureDateEnd.set(Calendar.HOUR_OF_DAY, 8);
            futureDateEnd.set(Calendar.MINUTE, 0);
            futureDateEnd.set(Calendar.SECOND, 0);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes exactly the keys onCreate reads: checked day indexes, both statuses, and each
        // Calendar as epoch milliseconds.
        super.onSaveInstanceState(outState);
        ArrayList<Integer> recurringSelectedDays = new ArrayList<Integer>();
        // With Monday and Wednesday checked, the saved list is [1, 3].
        for (int i = 0; i < Week.length; i++) {
            if (Week[i].isChecked) {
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
    }

    @Override
    public void onDestroyView() {
        // Every view reference is dropped so the retained fragment does not hold the old view
        // tree; Bind must not run again until onCreateView sets them afresh.
        tabHost = null;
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
        recurringTitle = null;
        futureTitle = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_on_leave, container, false);
        // The title views are inflated without a parent so they can be given to setIndicator.
        recurringTitle = (TextView) inflater.inflate(R.layout.tabhost_title, null);
        futureTitle = (TextView) inflater.inflate(R.layout.tabhost_title, null);
        recurringTitle.setText(R.string.recurring);
        futureTitle.setText(R.string.futureDate);
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup must run before addTab when the TabHost is found with findViewById instead of
        // coming from a TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec(RECURRING_TAG).setContent(R.id.tab_content_1_holder).setIndicator(recurringTitle));
        tabHost.addTab(tabHost.newTabSpec(FUTURE_DATE_TAG).setContent(R.id.tab_content_2_holder).setIndicator(futureTitle));
        // Later tab switches reach onTabChanged, which calls Bind so that the title colors and the
        // shown controls follow the selection.
        tabHost.setOnTabChangedListener(this);
        Button reset = (Button) view.findViewById(R.id.reset_clear_Holder);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearAndReset();
            }
        });
        //future
        futureStartDate = (TextView) view.findViewById(R.id.future_start_date_title_holder);
        futureStartTime = (TextView) view.findViewById(R.id.future_start_time_title_holder);
        futureStartDatePicker = (DatePicker) view.findViewById(R.id.future_start_date_picker);
        futureStartTimePicker = (TimePicker) view.findViewById(R.id.future_start_time_picker);

        futureEndDate = (TextView) view.findViewById(R.id.future_end_date_title_holder);
        futureEndTime = (TextView) view.findViewById(R.id.future_end_time_title_holder);
        futureEndDatePicker = (DatePicker) view.findViewById(R.id.future_end_date_picker);
        futureEndTimePicker = (TimePicker) view.findViewById(R.id.future_end_time_picker);
        View startDate = view.findViewById(R.id.future_start_date_holder);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one status value exists per tab, so opening this row closes whichever
                // picker was open before; tapping it a second time closes it.
                if (futureStatus == FUTURE_START_DATE) {
                    futureStatus = FUTURE_NORMAL;
                } else {
                    futureStatus = FUTURE_START_DATE;
                }
                Bind();
            }
        });

        View startTime = view.findViewById(R.id.future_start_time_Holder);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the start date row, for the start time picker.
                if (futureStatus == FUTURE_START_TIME) {
                    futureStatus = FUTURE_NORMAL;
                } else {
                    futureStatus = FUTURE_START_TIME;
                }
                Bind();
            }
        });
        View endDate = view.findViewById(R.id.future_end_date_holder);
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle, for the end date picker.
                if (futureStatus == FUTURE_END_DATE) {
                    futureStatus = FUTURE_NORMAL;
                } else {
                    futureStatus = FUTURE_END_DATE;
                }
                Bind();
            }
        });
        View endTime = view.findViewById(R.id.future_end_time_Holder);
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle, for the end time picker.
                if (futureStatus == FUTURE_END_TIME) {
                    futureStatus = FUTURE_NORMAL;
                } else {
                    futureStatus = FUTURE_END_TIME;
                }
                Bind();
            }
        });

        //recurring
        daysHolder = (TextView) view.findViewById(R.id.days_holder);
        daysHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the day list in the same way the one-off rows toggle their pickers.
                if (recurringStatus == RECURRING_DAY_SELECTING) {
                    recurringStatus = RECURRING_NORMAL;
                } else {
                    recurringStatus = RECURRING_DAY_SELECTING;
                }
                Bind();
            }
        });
        recurring_start = (TextView) view.findViewById(R.id.recurring_start_time_holder);
        View start = view.findViewById(R.id.startDateHolder);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens or closes the start time picker; opening it hides the day list and the end
                // picker.
                if (recurringStatus == RECURRING_START_SELECTING) {
                    recurringStatus = RECURRING_NORMAL;
                } else {
                    recurringStatus = RECURRING_START_SELECTING;
                }
                Bind();
            }
        });
        recurring_end = (TextView) view.findViewById(R.id.recurring_end_time_holder);
        View end = view.findViewById(R.id.endTimeHolder);
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens or closes the end time picker.
                if (recurringStatus == RECURRING_END_SELECTING) {
                    recurringStatus = RECURRING_NORMAL;
                } else {
                    recurringStatus = RECURRING_END_SELECTING;
                }
                Bind();
            }
        });
        recurring_start_picker = (TimePicker) view.findViewById(R.id.recurring_start_time_picker_holder);
        recurring_end_picker = (TimePicker) view.findViewById(R.id.recurring_end_time_picker_holder);
        recurring_chose_days_listview = (ListView) view.findViewById(R.id.days_chose_list_holder);
        recurring_chose_days_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped day is toggled in place and the adapter rereads it. Rebuilding the
                // summary label also refreshes recurringDaysValue, which save reads.
                DayOfWeek dayOfWeek = (DayOfWeek) recurringAdapter.getItem(position);
                dayOfWeek.isChecked = !dayOfWeek.isChecked;
                recurringAdapter.notifyDataSetChanged();
                daysHolder.setText(getRecurring());
            }
        });
        // onCreate has already set the statuses and Calendars by now, so this first draw shows
        // them.
        Bind();
        return view;
    }

    @Override
    public void onTabChanged(String tabId) {
        Bind();
    }

    private void Bind() {
        // Only the current tab is drawn. Its title gets a white background with client_info text,
        // and the other title gets the inverse. If the current tag matches neither tab, nothing is
        // drawn.
        if (RECURRING_TAG.equals(tabHost.getCurrentTabTag())) {
            BindRecurring();
            recurringTitle.setTextColor(getResources().getColor(R.color.client_info));
            recurringTitle.setBackgroundResource(R.color.white);
            futureTitle.setTextColor(getResources().getColor(R.color.white));
            futureTitle.setBackgroundResource(R.color.client_info);

        } else if (FUTURE_DATE_TAG.equals(tabHost.getCurrentTabTag())) {
            BindFuture();
            futureTitle.setTextColor(getResources().getColor(R.color.client_info));
            futureTitle.setBackgroundResource(R.color.white);
            recurringTitle.setTextColor(getResources().getColor(R.color.white));
            recurringTitle.setBackgroundResource(R.color.client_info);
        }
    }

    private void ClearAndReset() {
        // Reset goes through a confirmation dialog. setTargetFragment lets the dialog call back
        // into this fragment's private reset methods, which a nested class may reach.
        DialogFragment dialogFragment = new ClearAndResetDialog();
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * The reset confirmation. Its OK resets the target OnLeaveFragment; being a named class it is
     * rebuilt with the activity, and the target with it.
     */
    public static class ClearAndResetDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setMessage(R.string.reset_clear_msg)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both tabs are reset whatever tab is shown, and the statuses are left
                            // as they are, so an open picker stays open and is reseeded with the
                            // reset values by Bind.
                            OnLeaveFragment leave = (OnLeaveFragment) getTargetFragment();
                            leave.clearAndResetRecurring();
                            leave.ClearAndResetFuture();
                            leave.Bind();
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }


    private void BindRecurring() {
        // Refreshes the day summary and both time labels, then shows the control named by
        // recurringStatus and hides the others.
        daysHolder.setText(getRecurring());
        recurring_start.setText(timeFormat.format(recurringStart.getTime()));
        recurring_end.setText(timeFormat.format(recurringEnd.getTime()));
        switch (recurringStatus) {
            case RECURRING_START_SELECTING:
                recurring_chose_days_listview.setVisibility(View.GONE);
                recurring_end_picker.setVisibility(View.GONE);
                recurring_start_picker.setVisibility(View.VISIBLE);
                // The old listener is removed before the picker is seeded from recurringStart, so
                // setting the hour and minute does not call it. The new listener then copies each
                // user change into recurringStart and the label.
                recurring_start_picker.setOnTimeChangedListener(null);
                recurring_start_picker.setCurrentHour(recurringStart.get(Calendar.HOUR_OF_DAY));
                recurring_start_picker.setCurrentMinute(recurringStart.get(Calendar.MINUTE));
                recurring_start.setText(timeFormat.format(recurringStart.getTime()));
                recurring_start_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        recurringStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        recurringStart.set(Calendar.MINUTE, minute);
                        recurring_start.setText(timeFormat.format(recurringStart.getTime()));
                    }
                });
                break;
            case RECURRING_END_SELECTING:
                recurring_chose_days_listview.setVisibility(View.GONE);
                recurring_start_picker.setVisibility(View.GONE);
                recurring_end_picker.setVisibility(View.VISIBLE);
                // Same detach, seed and reattach order as for the start picker, writing into
                // recurringEnd.
                recurring_end_picker.setOnTimeChangedListener(null);
                recurring_end_picker.setCurrentHour(recurringEnd.get(Calendar.HOUR_OF_DAY));
                recurring_end_picker.setCurrentMinute(recurringEnd.get(Calendar.MINUTE));
                recurring_end.setText(timeFormat.format(recurringEnd.getTime()));
                recurring_end_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        recurringEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        recurringEnd.set(Calendar.MINUTE, minute);
                        recurring_end.setText(timeFormat.format(recurringEnd.getTime()));
                    }
                });
                break;
            case RECURRING_DAY_SELECTING:
                recurring_chose_days_listview.setVisibility(View.VISIBLE);
                recurring_start_picker.setVisibility(View.GONE);
                recurring_end_picker.setVisibility(View.GONE);
                // The adapter is attached the first time the list opens in this view tree; later
                // openings only ask it to redraw.
                if (recurring_chose_days_listview.getAdapter() == null) {
                    recurring_chose_days_listview.setAdapter(recurringAdapter);
                }
                recurringAdapter.notifyDataSetChanged();
                break;
            // RECURRING_NORMAL and any other value hide all three controls.
            default:
                recurring_chose_days_listview.setVisibility(View.GONE);
                recurring_start_picker.setVisibility(View.GONE);
                recurring_end_picker.setVisibility(View.GONE);
                break;
        }
    }

    private String getRecurring() {
        // Walks Week in order and joins the checked days two ways: short names with ", " and codes
        // with ",". Monday and Wednesday give "MON, WED" and "1,3", and no checked day gives two
        // empty strings. The separator test reads days, which grows in step with daysValue.
        String days = "";
        String daysValue = "";
        for (DayOfWeek d : Week) {
            if (d.isChecked) {
                if (days.length() > 0) {
                    days += ", ";
                    daysValue += ",";
                }
                days += d.shortName;
                daysValue += d.code;
            }
        }
        recurringDaysStr = days;
        recurringDaysValue = daysValue;
        return recurringDaysStr;
    }

    private void clearAndResetRecurring() {
        // Reset checks all seven days rather than none, matching the DayOfWeek default. It puts
        // the window back to 08:00-10:00 and keeps the Calendars' date part.
        for (DayOfWeek d : Week) {
            d.isChecked = true;
        }
        recurringStart.set(Calendar.HOUR_OF_DAY, 8);
        recurringStart.set(Calendar.MINUTE, 0);
        recurringEnd.set(Calendar.HOUR_OF_DAY, 10);
        recurringEnd.set(Calendar.MINUTE, 0);
    }

    private void BindFuture() {
        // Refreshes all four labels, then shows only the picker named by futureStatus.
        futureStartTime.setText(timeFormat.format(futureDateStart.getTime()));
        futureEndTime.setText(timeFormat.format(futureDateEnd.getTime()));
        futureStartDate.setText(dateFormat.format(futureDateStart.getTime()));
        futureEndDate.setText(dateFormat.format(futureDateEnd.getTime()));
        switch (futureStatus) {
            case FUTURE_START_DATE:
                futureStartDatePicker.setVisibility(View.VISIBLE);
                futureStartTimePicker.setVisibility(View.GONE);
                futureEndDatePicker.setVisibility(View.GONE);
                futureEndTimePicker.setVisibility(View.GONE);
                // init sets the date and installs the listener in one call. Each change writes
                // year, month and day into futureDateStart and keeps its time of day; Calendar and
                // DatePicker both count months from 0, so the values pass through unchanged.
                futureStartDatePicker.init(futureDateStart.get(Calendar.YEAR),
                        futureDateStart.get(Calendar.MONTH),
                        futureDateStart.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                futureDateStart.set(Calendar.YEAR, year);
                                futureDateStart.set(Calendar.MONTH, monthOfYear);
                                futureDateStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                futureStartDate.setText(dateFormat.format(futureDateStart.getTime()));
                            }
                        });
                break;
            case FUTURE_START_TIME:
                futureStartDatePicker.setVisibility(View.GONE);
                futureStartTimePicker.setVisibility(View.VISIBLE);
                futureEndDatePicker.setVisibility(View.GONE);
                futureEndTimePicker.setVisibility(View.GONE);
                // The listener is detached while the picker is seeded from futureDateStart, then
                // replaced by one that writes hour and minute back.
                futureStartTimePicker.setOnTimeChangedListener(null);
                futureStartTimePicker.setCurrentHour(futureDateStart.get(Calendar.HOUR_OF_DAY));
                futureStartTimePicker.setCurrentMinute(futureDateStart.get(Calendar.MINUTE));
                futureStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        futureDateStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        futureDateStart.set(Calendar.MINUTE, minute);
                        futureStartTime.setText(timeFormat.format(futureDateStart.getTime()));
                    }
                });

                break;
            case FUTURE_END_DATE:
                futureEndDatePicker.setVisibility(View.VISIBLE);
                futureStartTimePicker.setVisibility(View.GONE);
                futureStartDatePicker.setVisibility(View.GONE);
                futureEndTimePicker.setVisibility(View.GONE);
                // Same as the start date case, reading and writing futureDateEnd.
                futureEndDatePicker.init(futureDateEnd.get(Calendar.YEAR),
                        futureDateEnd.get(Calendar.MONTH),
                        futureDateEnd.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                futureDateEnd.set(Calendar.YEAR, year);
                                futureDateEnd.set(Calendar.MONTH, monthOfYear);
                                futureDateEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                futureEndDate.setText(dateFormat.format(futureDateEnd.getTime()));
                            }
                        });
                break;
            case FUTURE_END_TIME:
                futureStartDatePicker.setVisibility(View.GONE);
                futureStartTimePicker.setVisibility(View.GONE);
                futureEndDatePicker.setVisibility(View.GONE);
                futureEndTimePicker.setVisibility(View.VISIBLE);
                // Same detach, seed and reattach order, writing into futureDateEnd.
                futureEndTimePicker.setOnTimeChangedListener(null);
                futureEndTimePicker.setCurrentHour(futureDateEnd.get(Calendar.HOUR_OF_DAY));
                futureEndTimePicker.setCurrentMinute(futureDateEnd.get(Calendar.MINUTE));
                futureEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        futureDateEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        futureDateEnd.set(Calendar.MINUTE, minute);
                        futureEndTime.setText(timeFormat.format(futureDateEnd.getTime()));
                    }
                });
                break;
            // FUTURE_NORMAL and any other value hide all four pickers.
            default:
                futureEndDatePicker.setVisibility(View.GONE);
                futureStartTimePicker.setVisibility(View.GONE);
                futureStartDatePicker.setVisibility(View.GONE);
                futureEndTimePicker.setVisibility(View.GONE);
                break;
        }
    }

    private void ClearAndResetFuture() {
        // Uses the same defaults as onCreate with no saved state: today 08:00:00 to tomorrow
        // 08:00:00. Milliseconds keep the clock's current value because only SECOND is cleared.
        futureDateStart.setTime(new Date());
        futureDateStart.set(Calendar.HOUR_OF_DAY, 8);
        futureDateStart.set(Calendar.MINUTE, 0);
        futureDateStart.set(Calendar.SECOND, 0);
        futureDateEnd.setTime(new Date());
        futureDateEnd.add(Calendar.DAY_OF_YEAR, 1);
        futureDateEnd.set(Calendar.HOUR_OF_DAY, 8);
        futureDateEnd.set(Calendar.MINUTE, 0);
        futureDateEnd.set(Calendar.SECOND, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Installs the shared update action bar each time the activity is created and relabels its
        // save button. Cancel pops this screen without saving, and save runs saveScheduleLeave.
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().setCustomActionBar(R.layout.actionbar_update);
        View actionBarView = getBaseActivity().getActionBar().getCustomView();
        Button cancel = (Button) actionBarView.findViewById(R.id.bt_cancel_holder);
        Button save = (Button) actionBarView.findViewById(R.id.bt_save_holder);
        save.setText(R.string.schedule_leave);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Pop();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScheduleLeave();
            }
        });

    }

    /**
     * Checks and submits only the visible tab's values; on a failed check it shows an alert and
     * sends nothing.
     */
    private void saveScheduleLeave() {
        // Both ends are sent in 24-hour form with seconds, followed by the numeric zone offset
        // such as -0800.
        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        if (RECURRING_TAG.equals(tabHost.getCurrentTabTag())) {
            // getRecurring runs on every weekly draw and day toggle, so this value matches the
            // current checkboxes; with no day checked it is empty and the user is asked to choose
            // days.
            if (Utils.isNullOrEmpty(recurringDaysValue)) {
                AlertDialogFragment alert = AlertDialogFragment.instance(getActivity(), 0, R.string.please_chose_recurring_days, 0, R.string.OK, AlertDialogFragment.INVALID_ID);
                alert.setCancelable(true);
                alert.show(getFragmentManager(), null);
            } else if (recurringEnd.get(Calendar.HOUR_OF_DAY) < recurringStart.get(Calendar.HOUR_OF_DAY) ||
                    (recurringEnd.get(Calendar.HOUR_OF_DAY) == recurringStart.get(Calendar.HOUR_OF_DAY) && recurringEnd.get(Calendar.MINUTE) < recurringStart.get(Calendar.MINUTE))) {
                // Shown when the end time of day comes before the start, compared by hour and then
                // by minute. 10:00 to 08:30 fails, while equal times such as 09:00 to 09:00 pass.
                CommonAlert.showAlert(getActivity(), R.string.schedule_alert_title, R.string.schedule_time_range_alert_msg);
            } else {
                // No request is started when checkNet returns false.
                if (getBaseActivity().checkNet()) {
                    // Both instants are sent with their date part, and the day codes go as the
                    // third argument.
                    StartRequest(TaskId.SCHEDULE_LEAVE_TASK, TaskId.getScheduleLeave(getActivity(), targetFormat.format(recurringStart.getTime()),
                            targetFormat.format(recurringEnd.getTime()), recurringDaysValue));
                }
            }
        } else if (FUTURE_DATE_TAG.equals(tabHost.getCurrentTabTag())) {
            // after is strict, so an end equal to the start is rejected. The one-off request sends
            // an empty days string.
            if (futureDateEnd.after(futureDateStart)) {
                if (getBaseActivity().checkNet()) {
                    StartRequest(TaskId.SCHEDULE_LEAVE_TASK, TaskId.getScheduleLeave(getActivity(), targetFormat.format(futureDateStart.getTime()),
                            targetFormat.format(futureDateEnd.getTime()), ""));
                }
            } else {
                CommonAlert.showAlert(getActivity(), R.string.schedule_alert_title, R.string.schedule_time_range_alert_msg);
            }
        }
    }

    @Override
    public void start(long requestid) {
        // Request lifecycle callbacks show and hide the activity's progress mask for any request
        // id.
        getBaseActivity().startMaskProgress();
    }

    @Override
    public void stop(long requestid) {
        getBaseActivity().stopMaskProgress();
    }

    @Override
    public void error(long requestid, Bundle bundle) {
        // Any failed request is handed to the shared error dialog with its result bundle.
        AlertDialogFragment.showError(getBaseActivity(), getFragmentManager(), bundle);
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        // Only the schedule-leave result is handled; other request ids are ignored.
        if (TaskId.SCHEDULE_LEAVE_TASK == requestid) {
            SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                // The agent status is refreshed before leaving, so the on-leave change is picked
                // up.
                AgentStatus.getInstance(getActivity()).Refresh();
                Toast.makeText(getActivity(), R.string.on_leave_set_successfully, Toast.LENGTH_SHORT).show();
                getBaseActivity().Pop();
            } else {
                SimpleAPIError apiError = result.getFailedObject();
                // Failures with either of these two response codes show the server's message in a
                // plain alert; any other failure, including a null error object, goes to
                // AlertDialogFragment.showError.
                if (apiError != null && (apiError.getResponseCode() == -900 || apiError.getResponseCode() == -901)) {
                    CommonAlert.showAlert(getActivity(), getString(R.string.woops), apiError.getMessage());
                } else {
                    AlertDialogFragment.showError(getActivity(), getFragmentManager(), result.getFailedObject());
                }
            }
        }
    }

    /**
     * One row of the days list. code goes into the days value sent with the request, shortName
     * into the summary and fullName into the list; isChecked starts true, so a new fragment has
     * every day selected.
     */
    private static class DayOfWeek {
        int code;
        String shortName, fullName;
        boolean isChecked = true;

        DayOfWeek(int code, String shortName, String fullName) {
            this.code = code;
            this.shortName = shortName;
            this.fullName = fullName;
        }
    }
}
