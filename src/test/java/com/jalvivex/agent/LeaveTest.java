/*
 * Tests the on-leave forms reached from the drawer's "Go on leave" row. For recurring days and for
 * a future date, the tests check what the fake AgentStore receives as add/leave and cancel/leave,
 * and the alerts that refuse bad input. Further tests cover the on-leave header that replaces
 * search when the server reports a current leave, and returning early. Helpers at the end tick
 * days, drive the time and date pickers, and read times the way the form's labels show them.
 * leave() builds store records in the shape the server keeps after add/leave, and tests use it to
 * seed an agent before sign-in.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.OnLeaveActivity;
import com.jalvivex.agent.model.LeaveStatus;
import com.jalvivex.server.AgentStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Map;

/** Going on leave (recurring days or a future date), the on-leave header, coming back early. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void recurringDaysFromTheDrawerAreSent() {
        openForm("Set recurring days");
        // Day 1 shows as MON and day 3 as WED, and the request sends them as "1,3".
        tickDay(1);
        tickDay(3);
        pickTime(R.id.startDateHolder, 10, 0);
        pickTime(R.id.endTimeHolder, 18, 0);
        assertEquals("MON, WED", host.text(R.id.days_holder));
        // The button reads "Apply" when a day is ticked, "Done" when none is, and "Schedule" on
        // the future form.
        assertEquals("Apply", host.text(R.id.bt_save_holder));

        host.click(R.id.bt_save_holder);

        Map<String, String> sent = host.store.lastRequest("add/leave");
        assertEquals("42", sent.get("agentid"));
        assertEquals("1,3", sent.get("days"));
        // Only the time of day and the ±hhmm offset are pinned down. Any date passes the pattern.
        assertTrue(sent.get("starttime"), sent.get("starttime").matches("\\d{4}-\\d\\d-\\d\\d 10:00:00 [+-]\\d{4}"));
        assertTrue(sent.get("endtime"), sent.get("endtime").matches("\\d{4}-\\d\\d-\\d\\d 18:00:00 [+-]\\d{4}"));
        assertEquals("Your recurring leave days are set.", ShadowToast.getTextOfLatestToast());
        host.current(HomeActivity.class);
    }

    @Test
    public void recurringFormShowsWithoutANetwork() {
        host.signIn("ann.agent@example.com", "pass1234");
        // With no active network info, the offline alert shows but the recurring form is still
        // opened underneath it.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.tapRow(host.drawerRow("Go on leave"));
        host.tapRow(host.drawerRow("Set recurring days"));
        assertEquals("Internet Connection Unavailable", host.alertTitle());
        assertTrue(host.find(R.id.days_holder).isShown());
    }

    @Test
    public void lastSettingFillsTheFormAndNoDayTickedClearsIt() {
        // The store is seeded before sign-in with Tuesday and Thursday, 07:30 to 17:00, which the
        // form reads back in 12-hour time.
        host.store.agent("42").recurringLeave = leave(today(7, 30), today(17, 0), 2, 4);
        openForm("Set recurring days");
        assertEquals("TUE, THU", host.text(R.id.days_holder));
        assertEquals("07:30 AM", host.text(R.id.recurring_start_time_holder));
        assertEquals("05:00 PM", host.text(R.id.recurring_end_time_holder));

        // Ticking the seeded days again unticks them, leaving none, so saving cancels the leave
        // instead of adding one.
        tickDay(2);
        tickDay(4);
        assertEquals("Done", host.text(R.id.bt_save_holder));
        host.click(R.id.bt_save_holder);

        // Leave type "1" is the one cancelled for recurring days, here and when clearing.
        assertEquals("1", host.store.lastRequest("cancel/leave").get("leavetype"));
        assertTrue(host.store.requests("add/leave").isEmpty());
        assertNull(host.store.agent("42").recurringLeave);
        assertEquals("No recurring leave days are set.", ShadowToast.getTextOfLatestToast());
        host.current(HomeActivity.class);
    }

    @Test
    public void recurringEndBeforeStartIsRefused() {
        openForm("Set recurring days");
        tickDay(5);
        // A start of 11:30 PM pushes the end an hour on, to 12:30 AM: earlier in the day.
        pickTime(R.id.startDateHolder, 23, 30);
        assertEquals("12:30 AM", host.text(R.id.recurring_end_time_holder));

        host.click(R.id.bt_save_holder);

        // The refusal keeps the form open and nothing is sent.
        assertEquals("Pick a start that is not in the past and an end after the start.", host.alertMessage());
        assertTrue(host.store.requests("add/leave").isEmpty());
        host.current(OnLeaveActivity.class);
    }

    @Test
    public void futureLeaveIsRefusedInThePastOrByTheServerElseSent() {
        openForm("Set future date");
        assertEquals("Schedule", host.text(R.id.bt_save_holder));
        // A start of yesterday is refused on the device, before anything reaches the server.
        pickDate(R.id.future_start_date_holder, LocalDate.now().minusDays(1));
        host.click(R.id.bt_save_holder);
        assertEquals("The start is in the past", host.alertTitle());
        assertEquals("Pick a start that is not in the past and an end after the start.", host.alertMessage());
        assertTrue(host.store.requests("add/leave").isEmpty());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);

        // The end follows a later start: a day after it.
        pickDate(R.id.future_start_date_holder, LocalDate.now().plusDays(2));
        // The end labels are read now, after the start moved two days ahead, to compare with what
        // is sent later.
        String end = host.text(R.id.future_end_date_title_holder) + " " + host.text(R.id.future_end_time_title_holder);
        // On the server's clock, five days on, that leave is over: its refusal (-901) is shown.
        host.store.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(5)));
        host.click(R.id.bt_save_holder);
        // The server's refusal shows under a different title from the device's own past-start
        // alert.
        assertEquals("Whoops!", host.alertTitle());
        assertEquals("That leave is already over.", host.alertMessage());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        host.current(OnLeaveActivity.class);

        // With the real clock back, the same unchanged form is sent again and this time it is
        // accepted.
        host.store.setClock(Clock.systemDefaultZone());
        host.click(R.id.bt_save_holder);

        Map<String, String> sent = host.store.lastRequest("add/leave");
        // A future leave sends an empty day list.
        assertEquals("", sent.get("days"));
        assertTrue(sent.get("starttime"), sent.get("starttime").startsWith(LocalDate.now().plusDays(2).toString()));
        // The moved end read as it was sent: the day after the start, at the start's time.
        assertEquals(shown(sent.get("endtime")), end);
        assertNotNull(host.store.agent("42").futureLeave);
        assertEquals("Your leave is scheduled.", ShadowToast.getTextOfLatestToast());
        host.current(HomeActivity.class);
    }

    @Test
    public void anEndDateBeforeTheStartMovesTheStartToTheEndsTime() {
        openForm("Set future date");
        pickDate(R.id.future_start_date_holder, LocalDate.now().plusDays(2));
        // The end time is set to 20:00 first, and then the end date is moved before the start.
        pickTime(R.id.future_end_time_Holder, 20, 0);

        pickDate(R.id.future_end_date_holder, LocalDate.now().plusDays(1));

        // With the start two days ahead and the end moved to tomorrow at 20:00, the start becomes
        // today at 20:00.
        assertEquals(shown(LocalDate.now().atTime(20, 0)), host.text(R.id.future_start_date_title_holder) + " " + host.text(R.id.future_start_time_title_holder));
    }

    @Test
    public void clearAsksFirstThenClearsAndKeepsTheForm() {
        host.store.agent("42").recurringLeave = leave(today(7, 30), today(17, 0), 2, 4);
        openForm("Set recurring days");

        // Clear asks first. The negative button leaves everything as it was and sends nothing.
        host.click(R.id.clear_button_Holder);
        assertEquals("Clear your recurring leave days?", host.alertMessage());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.store.requests("cancel/leave").isEmpty());

        host.click(R.id.clear_button_Holder);
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);

        assertEquals("1", host.store.lastRequest("cancel/leave").get("leavetype"));
        assertNull(host.store.agent("42").recurringLeave);
        assertEquals("Cleared.", ShadowToast.getTextOfLatestToast());
        host.current(OnLeaveActivity.class);
        // After clearing, the form stays open and resets to no days and a 09:00 AM start.
        assertEquals("", host.text(R.id.days_holder));
        assertEquals("09:00 AM", host.text(R.id.recurring_start_time_holder));
    }

    @Test
    public void headerShowsTheLeaveTheServerReports() {
        // The store's own clock is used, so on the server's time the leave began an hour ago and
        // ends in thirty minutes.
        OffsetDateTime now = OffsetDateTime.now(host.store.clock());
        host.store.agent("42").futureLeave = leave(now.minusHours(1), now.plusMinutes(30));

        host.signIn("ann.agent@example.com", "pass1234");

        // Sign-in asks for agent 42's leave status. A current leave shows the status and
        // return-early button in place of search and the logo.
        assertEquals("42", host.store.lastRequest("get/leave/status").get("agentid"));
        assertTrue(host.find(R.id.on_leave_status_holder).isShown());
        assertTrue(host.find(R.id.return_early_button_holder).isShown());
        assertFalse(host.find(R.id.search_holder).isShown());
        assertFalse(host.find(R.id.jalvivex_logo_holder).isShown());
    }

    @Test
    public void returnEarlyEndsTheLeave() {
        OffsetDateTime now = OffsetDateTime.now(host.store.clock());
        host.store.agent("42").futureLeave = leave(now.minusHours(1), now.plusMinutes(30));
        host.signIn("ann.agent@example.com", "pass1234");

        host.click(R.id.return_early_button_holder);

        assertEquals("42", host.store.lastRequest("end/leave").get("agentid"));
        assertEquals("Welcome back!", ShadowToast.getTextOfLatestToast());
        assertTrue(host.find(R.id.search_holder).isShown());
        assertFalse(host.find(R.id.return_early_button_holder).isShown());
        // Returning early keeps the home screen open instead of finishing it.
        assertFalse(host.current().isFinishing());
        // The next poll asks again and the server agrees: no leave.
        int polls = host.store.requests("get/leave/status").size();
        // Ten minutes of advanced time lets at least one more status poll run.
        host.advance(Duration.ofMinutes(10));
        assertTrue(host.store.requests("get/leave/status").size() > polls);
        assertTrue(host.find(R.id.search_holder).isShown());
    }

    @Test
    public void leaveModelsComeBackFromAParcelAsArrays() {
        LeaveStatus onLeave = new LeaveStatus();
        onLeave.setLeftMinutes(90);
        // The results are read as arrays in argument order, so [1] is the on-leave status. A delta
        // of 0 demands 90 exactly.
        assertEquals(90, AppHost.parcelled(LeaveStatus.CREATOR, new LeaveStatus(), onLeave)[1].getLeftMinutes(), 0);
        assertEquals(2, AppHost.parcelled(LeaveStatus.LastLeaveSetting.CREATOR,
                new LeaveStatus.LastLeaveSetting(), new LeaveStatus.LastLeaveSetting()).length);
        assertEquals(1, AppHost.parcelled(LeaveStatus.LeavesSettingList.CREATOR, new LeaveStatus.LeavesSettingList()).length);
    }

    // ---- helpers

    /** Signs in and opens the drawer's "Go on leave" row, then the named sub-row. */
    private void openForm(String subRow) {
        host.signIn("ann.agent@example.com", "pass1234");
        host.tapRow(host.drawerRow("Go on leave"));
        host.tapRow(host.drawerRow(subRow));
        host.current(OnLeaveActivity.class);
    }

    private void tickDay(int day) {
        ListView days = host.find(R.id.days_chose_list_holder);
        // The row view comes from the adapter, and the day is passed as both position and id.
        // Settling afterwards lets the labels update.
        days.performItemClick(days.getAdapter().getView(day, null, days), day, day);
        host.settle();
    }

    private void pickTime(int field, int hour, int minute) {
        host.click(field);
        ((TimePickerDialog) host.alert()).updateTime(hour, minute);
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
    }

    private void pickDate(int field, LocalDate date) {
        host.click(field);
        ((DatePickerDialog) host.alert()).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
    }

    /** A sent time, or a local one, as the form's date and time labels read it. */
    private static String shown(Object time) {
        // A LocalDateTime is used as is, and a sent string is parsed with AgentStore.ZONED and
        // loses its offset. Either is then formatted as "E MM/dd/yy hh:mm a" in the default zone,
        // matching the date and time labels joined by a space.
        LocalDateTime local = time instanceof LocalDateTime ? (LocalDateTime) time : OffsetDateTime.parse((String) time, AgentStore.ZONED).toLocalDateTime();
        return new SimpleDateFormat("E MM/dd/yy hh:mm a").format(java.util.Date.from(local.atZone(ZoneId.systemDefault()).toInstant()));
    }

    private static OffsetDateTime today(int hour, int minute) {
        // The offset is the one the system zone has right now, applied to today's date at the
        // given time.
        return OffsetDateTime.of(LocalDate.now(), LocalTime.of(hour, minute), ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now()));
    }

    /** A leave as the server keeps it after add/leave: recurring when days are given. */
    private static AgentStore.Leave leave(OffsetDateTime start, OffsetDateTime end, int... days) {
        AgentStore.Leave leave = new AgentStore.Leave();
        leave.startAt = start;
        leave.endAt = end;
        // Both the parsed times and their ZONED string forms are filled, as the store holds both.
        leave.start = start.format(AgentStore.ZONED);
        leave.end = end.format(AgentStore.ZONED);
        for (int day : days) {
            leave.days.add(day);
        }
        // The leave is recurring exactly when days are given. leave(a, b, 2, 4) is recurring on
        // days 2 and 4, and leave(a, b) is a future leave.
        leave.recurring = days.length > 0;
        return leave;
    }
}
