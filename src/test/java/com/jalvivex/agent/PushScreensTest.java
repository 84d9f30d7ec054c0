/*
 * Robolectric tests of what a tap on a posted push notification opens. tap delivers the push
 * through PushTest.push, takes the Intent saved in its content PendingIntent and launches it, so
 * every test goes through the splash screen's read tracking and then the screen chosen for the
 * message type. The tests then drive NotificationActivity's call-now, last-chance, after-call and
 * follow-up forms, the home screen and the client detail, checking on-screen text and the requests
 * in host.store. The @Before method signs in before every test, and the host is closed after each
 * one.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.NotificationActivity;
import com.jalvivex.agent.activity.NotificationManagerActivity;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.Parameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/**
 * A tap on a push notification: SplashScreenActivity marks it read (22) and
 * DealWithMessageType opens the screen for its type.
 */
@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {

    private final AppHost host = new AppHost();

    @Before
    public void signIn() {
        host.signIn("ann.agent@example.com", "pass1234");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Delivers the push and taps its notification. */
    private void tap(String type, String messageId, String clientId, String... data) {
        // The extra data goes on as key/value pairs after push's defaults. Launching the saved
        // Intent stands in for the user's tap without going through the notification shade.
        host.launch(shadowOf(PushTest.push(host, type, messageId, clientId, data).contentIntent).getSavedIntent());
    }

    @Test
    public void callNowShowsTheClientAndCallsThem() {
        tap("n1", "m1", "701");
        // The splash screen's read tracking sends status "2" with the message id, and the store
        // then reports m1 as read.
        Map<String, String> read = host.store.lastRequest("track/notification/time");
        assertEquals("2", read.get("status"));
        assertEquals("m1", read.get("messageid"));
        assertTrue(host.store.notification("m1").read);

        host.current(NotificationActivity.class);
        assertEquals("Call your client now", host.text(R.id.accepted_client_holder));
        assertEquals("Bo Li", host.text(R.id.client_name_holder));
        assertEquals("12 Oak St\nSan Francisco, CA 94107", host.text(R.id.address_holder));
        assertEquals("$350,000", host.text(R.id.price_holder));
        assertEquals("Snooze", host.text(R.id.snooze_holder));
        assertEquals("in 45 minutes", host.text(R.id.snooze_line2_holder));

        // Call now first asks for confirmation in an alert titled with the phone number. The
        // positive button sends a tel: intent, which shows up in host.external. The store records
        // both a tracked call and an after-call reservation for the client.
        host.click(R.id.call_now_holder);
        assertEquals("4155550101", host.alertTitle());
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:4155550101", host.external.get(0).getDataString());
        assertEquals("701", host.store.trackedCalls().get(0).get("clientid"));
        assertEquals("701", host.store.reservedAfterCalls().get(0).get("clientid"));

        // On the call-now screen, Snooze leads to the notification centre.
        host.click(R.id.snooze_holder);
        host.current(NotificationManagerActivity.class);
    }

    @Test
    public void callNowUpdatesTheClientAndItsUrgency() {
        tap("n1", "m1", "701");
        // The update form opens preset to "Talked to client", and saving sends the typed note
        // through update/event.
        host.click(R.id.client_update_button_holder);
        assertEquals("Talked to client",
                ((Spinner) host.find(R.id.update_type_spinner_holder)).getSelectedItem().toString());
        ((EditText) host.find(R.id.note_input)).setText("Called back.");
        host.click(R.id.bt_save_holder);
        assertEquals("Called back.", host.store.lastRequest("update/event").get("note"));
        // The clock is moved two seconds before the call screen's client name is checked again, so
        // the return to that screen happens only after a delay.
        host.advance(Duration.ofSeconds(2));
        assertEquals("Bo Li", host.text(R.id.client_name_holder));

        host.click(R.id.client_urgency_holder);
        // Picking row 1 of the urgency choices reaches the server as index "2".
        host.tapRow(R.id.choice_listview_holder, 1);
        host.click(R.id.bt_save_holder);
        Map<String, String> urgency = host.store.lastRequest("update/urgency");
        assertEquals("701", urgency.get("clientid"));
        assertEquals("2", urgency.get("index"));
        // After an urgency change, the call screen stays up with its call button showing.
        assertTrue(host.find(R.id.call_now_holder).isShown());
    }

    @Test
    public void urgencyAndActionListsComeBackFromAParcelAsArrays() {
        Parameter.SingleParameter urgent = new Parameter.SingleParameter();
        urgent.setName("Urgent");
        // Two elements are parcelled here, so index 1 reads back the second copy.
        assertEquals("Urgent", AppHost.parcelled(Parameter.SingleParameter.CREATOR, urgent, urgent)[1].getName());
        Parameter.Parameters urgencies = new Parameter.Parameters();
        urgencies.add(urgent);
        assertEquals(1, AppHost.parcelled(Parameter.Parameters.CREATOR, urgencies)[0].size());
        Parameter.ActionLists actions = new Parameter.ActionLists();
        actions.setCurrentStatus(3);
        assertEquals(3, AppHost.parcelled(Parameter.ActionLists.CREATOR, actions)[0].getCurrentStatus());
    }

    @Test
    public void ignoringTheLastCallAsksBeforeLeaving() {
        tap("n3", "m3", "702");
        // An n3 push puts Ignore where n1 shows Snooze, and heads the screen with the last-chance
        // line.
        assertEquals("Ignore", host.text(R.id.snooze_holder));
        assertEquals("Last chance to call", host.text(R.id.snooze_line1_holder));

        // Ignore does not leave at once: it asks for confirmation, and only the positive answer
        // opens the centre.
        host.click(R.id.snooze_holder);
        assertTrue(host.describe().contains("Leave without calling your client?"));
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.current(NotificationManagerActivity.class);
    }

    @Test
    public void afterTheCallA321ReminderIsSet() {
        tap("n5", "m2", "702");
        host.current(NotificationActivity.class);
        assertEquals("How did the call go?", host.text(R.id.accepted_client_holder));
        assertEquals("Maria Smith", host.text(R.id.client_name_holder));

        // Talked, then No, then the 3-2-1 button sends update/action/v2 with eventcode "3" and the
        // push type. It then adds a reminder with isauto "1", shows a toast and opens the centre.
        host.click(R.id.talked_btn_holder);
        host.click(R.id.no_btn_holder);
        host.click(R.id.set_client_321_btn_holder);
        Map<String, String> note = host.store.lastRequest("update/action/v2");
        assertEquals("702", note.get("clientid"));
        assertEquals("3", note.get("eventcode"));
        assertEquals("n5", note.get("messagetype"));
        assertEquals("1", host.store.lastRequest("add/reminder/v2").get("isauto"));
        assertEquals("3-2-1 reminder set", ShadowToast.getTextOfLatestToast());
        host.current(NotificationManagerActivity.class);

        // a voicemail is saved as such
        tap("n5", "m2", "702");
        // The voicemail path sends eventcode "1" where the talked path sends "3".
        host.click(R.id.voice_mail_btn_holder);
        host.click(R.id.set_client_321_btn_holder);
        assertEquals("1", host.store.lastRequest("update/action/v2").get("eventcode"));
        host.current(NotificationManagerActivity.class);
    }

    @Test
    public void a321ReminderTheServerRefusesLeavesTheScreenUsable() {
        tap("n5", "m2", "702");
        host.click(R.id.talked_btn_holder);
        host.click(R.id.no_btn_holder);
        // Giving the client to agent 43 makes the store refuse the save. The screen must then show
        // the "Oops" alert with no progress mask left blocking it.
        host.store.client("702").agentId = "43";
        host.click(R.id.set_client_321_btn_holder);
        assertEquals("Oops", host.alertTitle());
        assertFalse(maskShown());

        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        // The owner is set back to 42 for the next tap and changed to 43 again only just before
        // the save, so only the reminder request is refused.
        host.store.client("702").agentId = "42";
        tap("n5", "m2", "702");
        host.click(R.id.voice_mail_btn_holder);
        host.store.client("702").agentId = "43";
        host.click(R.id.set_client_321_btn_holder);
        assertEquals("Oops", host.alertTitle());
        assertFalse(maskShown());
    }

    /** Whether the progress mask that blocks the screen is up. */
    private static boolean maskShown() {
        // Scans every dialog Robolectric recorded as shown. A dialog counts only if it is still
        // showing and the first child of its content view is a ProgressBar, so a mask that was
        // already dismissed returns false.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ViewGroup content = dialog.findViewById(android.R.id.content);
            if (dialog.isShowing() && content.getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterTheCallTheOtherChoices() {
        // talked and set an appointment: the update form, preset to a meeting
        tap("n5", "m2", "702");
        // Talked, then Yes, sends eventcode "3" and then opens the update form preset to "Schedule
        // a meeting".
        host.click(R.id.talked_btn_holder);
        host.click(R.id.yes_btn_holder);
        assertEquals("3", host.store.lastRequest("update/action/v2").get("eventcode"));
        assertEquals("Schedule a meeting",
                ((Spinner) host.find(R.id.update_type_spinner_holder)).getSelectedItem().toString());

        // voicemail, then a date of one's own: the same form
        tap("n5", "m2", "702");
        // Voicemail, then picking a date, sends eventcode "1" and shows the same form with its
        // schedule settings visible.
        host.click(R.id.voice_mail_btn_holder);
        host.click(R.id.pick_date_btn_holder);
        assertEquals("1", host.store.lastRequest("update/action/v2").get("eventcode"));
        assertTrue(host.find(R.id.schedule_setting_holder).isShown());

        // return the client: the urgency dialog, preset to return
        tap("n5", "m2", "702");
        // Returning the client opens the urgency dialog with its save button labelled "Return" and
        // a reason field shown.
        host.click(R.id.talked_btn_holder);
        host.click(R.id.no_btn_holder);
        host.click(R.id.return_to_btn_holder);
        assertEquals("Return", host.text(R.id.bt_save_holder));
        assertTrue(host.find(R.id.reason_input_holder).isShown());
    }

    @Test
    public void typesThatGoHome() {
        // the client returned: it leaves the list as the push arrives
        assertTrue(host.describe().contains("Bo Li"));
        // With the client no longer assigned to the agent, the n6 push itself removes the client
        // from what Home shows, before any tap.
        host.store.client("701").agentId = null;
        Intent returned = shadowOf(PushTest.push(host, "n6", "m6", "701").contentIntent).getSavedIntent();
        assertFalse(host.describe().contains("Bo Li"));
        host.launch(returned);
        host.current(HomeActivity.class);
        assertFalse(host.describe().contains("Bo Li"));

        // An n9 tap opens Home and requests the client list with sort "11".
        tap("n9", "m3", "705");
        host.current(HomeActivity.class);
        assertEquals("11", host.store.lastRequest("get/clientlist").get("sort"));

        // another agent's notification
        tap("n1", "m5", "801", "agent_id", "43");
        host.current(HomeActivity.class);
        assertEquals("m5", host.store.lastRequest("track/notification/time").get("messageid"));
    }

    @Test
    public void appointmentAndReminderOpenTheClientDetail() {
        // An n7 tap opens NotificationActivity showing the client detail.
        tap("n7", "m7", "703");
        host.current(NotificationActivity.class);
        assertEquals("John Smithers", host.text(R.id.clientDetailClientName));

        // a 4-hour contact reminder posts no notification of its own; its tap, as the splash gets
        // it, looks the client up (59) and opens Home on the client's detail
        host.launch(host.pushIntent(MessageType.FourHCReminder, "m8", "701"));
        host.current(HomeActivity.class);
        assertEquals("Bo Li", host.text(R.id.clientDetailClientName));
    }

    @Test
    public void followUpLogsTheAppointment() {
        tap("n8", "m4", "703");
        host.current(NotificationActivity.class);
        assertEquals("How did the appointment go?", host.text(R.id.title_holder));
        assertEquals("John Smithers", host.text(R.id.client_name_holder));
        // For this follow-up the action spinner is enabled. Position 2 is sent as index "5", and
        // settle lets the selection take effect before the note is typed.
        Spinner actions = host.find(R.id.update_type_spinner_holder);
        assertTrue(actions.isEnabled());
        actions.setSelection(2);
        host.settle();
        ((EditText) host.find(R.id.note_input)).setText("Liked it.");
        host.click(R.id.bt_save_holder);
        Map<String, String> sent = host.store.lastRequest("update/event");
        assertEquals("703", sent.get("clientid"));
        assertEquals("5", sent.get("index"));
        // Two seconds after the save, the centre is on top.
        host.advance(Duration.ofSeconds(2));
        host.current(NotificationManagerActivity.class);
    }
}
