/*
 * Tests start from a row of the home client list and cover urgency, return, update and meeting.
 * Before each test, Ann signs in and home is asserted. Each test then taps row 0's urgency number
 * or update button, picks an option and saves. The checks read the requests the fake store
 * recorded ("update/urgency", "update/event", "add/reminder/v2") and what the list, alerts or
 * fields show afterwards. Some tests change store state mid-test, such as categories, urgencies, a
 * client's agent id or the store clock, so that a later save is refused. row() maps a list item to
 * its child view, and setTime() finds the TimePicker inside the dialog on screen.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.NiceWorkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** J8 (urgency, return) and J9 (update, meeting) from a row of the client list. */
@RunWith(RobolectricTestRunner.class)
public class UpdateClientTest {

    private final AppHost host = new AppHost();

    @Before
    public void signIn() {
        host.signIn("ann.agent@example.com", "pass1234");
        // Each test therefore starts on the home list.
        host.current(HomeActivity.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void urgencyFromRowAndFromUpdateFormChangesTheBadges() {
        // Row 0 is Bo Li, client "701".
        host.click(row(0).findViewById(R.id.clientListTypeNumber));
        assertEquals("Bo Li", host.text(R.id.urgency_title_holder));
        // Choice position 2 is sent as index "3", and position 1 below as "2": the sent index is
        // one more than the position.
        host.tapRow(R.id.choice_listview_holder, 2);
        host.click(R.id.bt_save_holder);

        Map<String, String> sent = host.store.lastRequest("update/urgency");
        assertEquals("701", sent.get("clientid"));
        assertEquals("3", sent.get("index"));
        // The row's badge shows the new urgency without reopening the list.
        assertEquals("3", ((TextView) row(0).findViewById(R.id.clientListTypeNumber)).getText().toString());

        host.click(row(0).findViewById(R.id.clientListBtnUpdate));
        // The update form's urgency field opens the same choice list.
        host.click(R.id.client_urgency_holder);
        host.tapRow(R.id.choice_listview_holder, 1);
        host.click(R.id.bt_save_holder);

        assertEquals("2", host.store.lastRequest("update/urgency").get("index"));
        assertEquals("2", host.text(R.id.client_urgency_holder));
        // Two openings of the choice list are expected to make only one "get/urgency/v2" request.
        assertEquals(1, host.store.requests("get/urgency/v2").size());
    }

    @Test
    public void returnTakesTheClientOffTheListAndRecounts() {
        // Requests made during sign-in are counted first, so the check below looks only at the
        // increase.
        int counts = host.store.requests("get/pending/notification").size();
        host.click(row(0).findViewById(R.id.clientListTypeNumber));
        // Position 5 is return: the save button reads "Return", and the save is sent as index "8".
        host.tapRow(R.id.choice_listview_holder, 5);
        assertEquals("Return", host.text(R.id.bt_save_holder));
        Spinner category = host.find(R.id.category_holder);
        assertEquals("Duplicate client", category.getItemAtPosition(1).toString());
        // Category position 1, "Duplicate client", is sent as category "2".
        category.setSelection(1);
        host.settle();
        ((EditText) host.find(R.id.reason_input_holder)).setText("dup");
        host.click(R.id.bt_save_holder);

        Map<String, String> sent = host.store.lastRequest("update/urgency");
        assertEquals("8", sent.get("index"));
        assertEquals("2", sent.get("category"));
        assertEquals("dup", sent.get("reason"));
        // With Bo Li gone, Maria Smith moves to row 0, and both counts drop by one: 10 of 12
        // becomes 9 of 11.
        assertEquals("Maria Smith", ((TextView) row(0).findViewById(R.id.clientName)).getText().toString());
        assertEquals("9 of 11 clients", host.text(R.id.msg_title_holder));
        // Exactly one new pending-notification request follows the return.
        assertEquals(counts + 1, host.store.requests("get/pending/notification").size());
    }

    @Test
    public void updateFromRowLogsTheActionAndReturnsToTheList() {
        host.click(row(0).findViewById(R.id.clientListBtnUpdate));
        Spinner actions = host.find(R.id.update_type_spinner_holder);
        // Position 0 is the "Select one" prompt, so action position 3 is sent as index "2".
        assertEquals("Select one", actions.getSelectedItem().toString());
        assertEquals("Talked to client", actions.getItemAtPosition(3).toString());
        actions.setSelection(3);
        host.settle();
        ((EditText) host.find(R.id.note_input)).setText("ok");
        List<Activity> opened = new ArrayList<>();
        // Records the screens opened by the save, so the interim NiceWorkActivity can be seen
        // before it gives way.
        host.onScreen = opened::add;
        host.click(R.id.bt_save_holder);

        Map<String, String> sent = host.store.lastRequest("update/event");
        assertEquals("701", sent.get("clientid"));
        assertEquals("2", sent.get("index"));
        assertEquals("ok", sent.get("note"));
        assertEquals("Awesome!", ShadowToast.getTextOfLatestToast());
        assertTrue(opened.get(0) instanceof NiceWorkActivity);
        // After two seconds of advanced time, home and its list are expected back.
        host.advance(Duration.ofSeconds(2));
        host.current(HomeActivity.class);
        assertTrue(host.find(R.id.client_listview_holder).isShown());
    }

    @Test
    public void returnNeedsACategoryAndAReason() {
        // The categories are copied in order before clearing, so they can be restored later in the
        // test.
        Map<Integer, String> categories = new LinkedHashMap<>(host.store.categories);
        host.store.categories.clear();
        host.click(row(0).findViewById(R.id.clientListTypeNumber));
        host.tapRow(R.id.choice_listview_holder, 5);
        ((EditText) host.find(R.id.reason_input_holder)).setText("dup");
        // With no categories to pick, saving with a reason gives "Nothing selected".
        host.click(R.id.bt_save_holder);
        assertEquals("Nothing selected", host.alertTitle());
        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);

        host.store.categories.putAll(categories);
        // Cancel and reopen after restoring, so the return form loads the categories again.
        host.click(R.id.bt_cancel_holder);
        host.click(row(0).findViewById(R.id.clientListTypeNumber));
        host.tapRow(R.id.choice_listview_holder, 5);
        // A category is now available but the reason is empty, so "Reason required" appears and
        // nothing is sent.
        host.click(R.id.bt_save_holder);
        assertEquals("Reason required", host.alertTitle());
        assertTrue(host.store.requests("update/urgency").isEmpty());
        // The alert must still be shown after the activity is recreated.
        host.recreate();
        assertEquals("Reason required", host.alertTitle());
    }

    @Test
    public void urgencyRefusedByTheServerShowsItsAlert() {
        host.click(row(0).findViewById(R.id.clientListTypeNumber));
        // Removing urgency 3 from the store makes the save of position 2, sent as "3", fail with
        // "Urgency not updated".
        host.store.urgencies.remove(3);
        host.tapRow(R.id.choice_listview_holder, 2);
        host.click(R.id.bt_save_holder);
        assertEquals("Urgency not updated", host.alertTitle());
        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);

        // Ann is agent "42", so moving the client to "43" makes the server answer "Client was
        // reassigned".
        host.store.client("701").agentId = "43";
        host.tapRow(R.id.choice_listview_holder, 1);
        host.click(R.id.bt_save_holder);
        assertEquals("Client was reassigned", host.alertTitle());
    }

    @Test
    public void meetingNeedsAStartBeforeItsEndWithinNineToEight() {
        host.click(row(0).findViewById(R.id.clientListBtnUpdate));
        Spinner actions = host.find(R.id.update_type_spinner_holder);
        // Position 4 is the meeting, sent as index "3", and it shows the schedule section.
        actions.setSelection(4);
        host.settle();
        assertTrue(host.find(R.id.schedule_setting_holder).isShown());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        host.click(R.id.date_holder);
        ((DatePickerDialog) host.alert()).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        host.clickAlert(AlertDialog.BUTTON_POSITIVE);

        host.click(R.id.start_time_holder);
        // 7:30 is raised to 09:00 AM and 21:15 lowered to 08:00 PM, which keeps times within nine
        // to eight.
        setTime(7, 30);
        assertEquals("09:00 AM", host.text(R.id.start_time_holder));
        host.click(R.id.end_time_holder);
        setTime(21, 15);
        assertEquals("08:00 PM", host.text(R.id.end_time_holder));
        host.click(R.id.end_time_holder);
        // An end of 09:00 equals the start, and is refused as "Check the time" without a reminder
        // request.
        setTime(9, 0);
        host.click(R.id.bt_save_holder);
        assertEquals("Check the time", host.alertTitle());
        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.store.requests("add/reminder/v2").isEmpty());

        host.click(R.id.end_time_holder);
        setTime(10, 30);
        host.click(R.id.bt_save_holder);
        // The day is formatted in the default time zone like the picked date, and only the prefix
        // up to the minutes is compared, so seconds may vary.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        Map<String, String> reminder = host.store.lastRequest("add/reminder/v2");
        assertTrue(reminder.get("reminderdate"), reminder.get("reminderdate").startsWith(day + " 09:00:"));
        assertTrue(reminder.get("endtime"), reminder.get("endtime").startsWith(day + " 10:30:"));
        Map<String, String> event = host.store.lastRequest("update/event");
        assertEquals("3", event.get("index"));
        // The update note carries both times inside the HTML markup it is sent with.
        assertTrue(event.get("note"), event.get("note").contains("09:00 AM</i></u> to <b>End Time:</b> <i><u>10:30 AM"));
    }

    @Test
    public void emptyNoteIsRefusedForNotesOnlyAndNotInterested() {
        host.click(row(0).findViewById(R.id.clientListBtnUpdate));
        Spinner actions = host.find(R.id.update_type_spinner_holder);
        // Positions 7 and 1 are the two actions this test expects to need a note, each with its
        // own alert title when the note is empty.
        actions.setSelection(7);
        host.settle();
        host.click(R.id.bt_save_holder);
        assertEquals("Reason needed", host.alertTitle());
        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);

        actions.setSelection(1);
        host.settle();
        host.click(R.id.bt_save_holder);
        assertEquals("Note required", host.alertTitle());
        assertTrue(host.store.requests("update/event").isEmpty());
    }

    @Test
    public void updateRefusedByTheServerShowsItsAlert() {
        // Moves the store's clock three days ahead; saving a meeting without picking a date or
        // time is then expected to show "Whoops!" and send no update.
        host.store.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(3)));
        host.click(row(0).findViewById(R.id.clientListBtnUpdate));
        Spinner actions = host.find(R.id.update_type_spinner_holder);
        actions.setSelection(4);
        host.settle();
        host.click(R.id.bt_save_holder);
        assertEquals("Whoops!", host.alertTitle());
        assertTrue(host.store.requests("update/event").isEmpty());
        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);

        host.store.client("701").agentId = "43";
        // After dismissal the form stays open, so another action can be saved on it.
        actions.setSelection(3);
        host.settle();
        host.click(R.id.bt_save_holder);
        assertEquals("Client was reassigned", host.alertTitle());
    }

    private View row(int index) {
        ListView list = host.find(R.id.client_listview_holder);
        // Turns an item index into a child index by adding the header rows and subtracting the
        // first visible position. With one header and the top in view, item 0 is child 1.
        // getChildAt returns null for a row off screen.
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Moves the time picker of the dialog showing now, minute first, and taps its OK. */
    private void setTime(int hour, int minute) {
        // The picker is not handed out by the dialog, so it is searched for in the dialog's view
        // tree.
        TimePicker picker = timePicker(host.alert().getWindow().getDecorView());
        picker.setMinute(minute);
        picker.setHour(hour);
        host.clickAlert(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that returns the first TimePicker in child order, or null when the tree
     * has none.
     */
    private static TimePicker timePicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        // The instanceof check is part of the loop condition, so a view that is not a group skips
        // the loop and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker picker = timePicker(((ViewGroup) view).getChildAt(i));
            if (picker != null) {
                return picker;
            }
        }
        return null;
    }
}
