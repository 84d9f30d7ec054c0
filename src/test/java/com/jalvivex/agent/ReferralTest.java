/*
 * Robolectric tests of the referral screens that push intents from host.pushIntent open. They
 * cover the answer screen for a referral request with its countdown, a declined direct referral, a
 * stale referral's contact reminder and the after-call note. They also check the flag that screens
 * opened from the notification centre pass to the next screen. Each test signs in first, drives
 * the screens with clicks and pickers, and checks both the requests host.store recorded and the
 * client state it keeps. host.advance moves the clock that the countdown and timed screen changes
 * read.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvivex.agent.activity.AcceptActivity;
import com.jalvivex.agent.activity.ContactReminderActivity;
import com.jalvivex.agent.activity.DeclineActivity;
import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.MainActivity;
import com.jalvivex.agent.activity.NiceWorkActivity;
import com.jalvivex.agent.activity.NoAvailableActivity;
import com.jalvivex.agent.activity.PendingActivity;
import com.jalvivex.agent.activity.ReferralActivity;
import com.jalvivex.agent.activity.SaveNoteActivity;
import com.jalvivex.agent.activity.UpdateUsActivity;
import com.jalvivex.agent.model.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * Referral requests and the screens a referral push opens: answering a request, a direct
 * referral declined, a contact reminder for an accepted client, and the after-call note.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private final AppHost host = new AppHost();

    @Before
    public void signIn() {
        host.signIn("ann.agent@example.com", "pass1234");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void answeringYesToARequestOpensTheAcceptedClient() {
        // The referral expires 90 seconds after the store's clock, which sets what the countdown
        // starts from.
        host.store.addReferral("42", "ar7", "901", "94105", "San Francisco", "725000",
                host.store.now().plusSeconds(90));
        host.launch(host.pushIntent(MessageType.ArRequest, "ar7", "901"));

        host.current(MainActivity.class);
        assertEquals("94105", host.text(R.id.zip_content));
        assertEquals("San Francisco", host.text(R.id.city_content));
        assertEquals("$725,000", host.text(R.id.price_content));
        // The pattern accepts 1:10 through 1:29, and after 40 more seconds the next one accepts
        // 0:40 through 0:59; the actual text is the failure message.
        assertTrue(host.text(R.id.time_text), host.text(R.id.time_text).matches("1:[12]\\d"));
        host.advance(Duration.ofSeconds(40));
        assertTrue(host.text(R.id.time_text), host.text(R.id.time_text).matches("0:[45]\\d"));

        // Yes sends read tracking with status "3" and a reply with replystatus "3", then the store
        // assigns the client to agent 42.
        host.click(R.id.bt_yes);
        assertEquals("3", host.store.lastRequest("track/notification/time").get("status"));
        Map<String, String> reply = host.store.lastRequest("update/ar/status");
        assertEquals("3", reply.get("replystatus"));
        assertEquals("901", reply.get("clientid"));
        host.current(AcceptActivity.class);
        assertEquals("Grace Hopper", host.text(R.id.name));
        assertEquals("42", host.store.client("901").agentId);
    }

    @Test
    public void eachAnswerOpensItsScreen() {
        host.launch(host.pushIntent(MessageType.ArRequest, "ar1", "901"));
        host.click(R.id.bt_no);
        assertEquals("4", host.store.lastRequest("update/ar/status").get("replystatus"));
        host.current(DeclineActivity.class);

        // A request expiring 30 minutes ahead sends Yes to PendingActivity. That screen asks
        // get/pendingtime for ar3 and shows the wait in minutes.
        host.store.referral("ar3").expires = host.store.now().plusSeconds(30 * 60);
        host.launch(host.pushIntent(MessageType.ArRequest, "ar3", "903"));
        host.click(R.id.bt_yes);
        host.current(PendingActivity.class);
        assertEquals("ar3", host.store.lastRequest("get/pendingtime").get("messageid"));
        assertTrue(host.text(R.id.pending_content), host.text(R.id.pending_content).contains(" 30 minutes"));

        // expired
        host.launch(host.pushIntent(MessageType.ArRequest, "ar2", "902"));
        // An expired request shows 0:00, and Yes then leads to NoAvailableActivity.
        assertEquals("0:00", host.text(R.id.time_text));
        host.click(R.id.bt_yes);
        host.current(NoAvailableActivity.class);

        // another agent's request: the server answers 93
        host.store.addReferral("43", "ar9", "902", "94612", "Oakland", "515000",
                host.store.now().plusSeconds(90));
        // The reply for another agent's request is still sent with its message id, and the answer
        // is the same NoAvailableActivity.
        host.launch(host.pushIntent(MessageType.ArRequest, "ar9", "902"));
        host.click(R.id.bt_yes);
        host.current(NoAvailableActivity.class);
        assertEquals("ar9", host.store.lastRequest("update/ar/status").get("messageid"));
    }

    @Test
    public void aDirectReferralCanBeDeclined() {
        host.launch(host.pushIntent(MessageType.DirectReferral, "m1", "701"));
        host.current(ReferralActivity.class);
        assertEquals("Bo Li", host.text(R.id.name));

        // Declining needs a confirmation. It then sends rerefer/client with messagetype
        // "directreferral", and the store leaves the client with no agent.
        host.click(R.id.bt_declineclient);
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.current(DeclineActivity.class);
        Map<String, String> decline = host.store.lastRequest("rerefer/client");
        assertEquals("701", decline.get("clientid"));
        assertEquals("directreferral", decline.get("messagetype"));
        assertNull(host.store.client("701").agentId);
    }

    @Test
    public void aStaleReferralLeadsToAContactReminder() {
        host.launch(host.pushIntent(MessageType.StaleReferral, "m2", "702"));
        host.current(AcceptActivity.class);
        assertEquals("Maria Smith", host.text(R.id.name));

        host.click(R.id.bt_schedule_reminder);
        host.current(ContactReminderActivity.class);
        // The name is trimmed because the reminder screen's text carries whitespace around it. The
        // email list's first row shows the signed-in account.
        assertEquals("Maria Smith", host.text(R.id.client_name_holder).trim());
        assertEquals("ann.agent@example.com",
                ((TextView) ((android.view.ViewGroup) host.find(R.id.remind_email_list)).getChildAt(0)).getText().toString());
        // Tomorrow is taken from the store's clock, so the picked date agrees with the date the
        // app and store see. DatePicker months count from zero, hence the minus one.
        LocalDate tomorrow = LocalDate.now(host.store.clock()).plusDays(1);
        ((DatePicker) host.find(R.id.reminder_date_holder)).updateDate(tomorrow.getYear(),
                tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        TimePicker time = host.find(R.id.reminder_time_picker);
        time.setCurrentHour(10);
        time.setCurrentMinute(0);
        host.click(R.id.bt_save_holder);

        // The reminder date goes out as MM/dd/yyyy plus the picked time, for example tomorrow's
        // date followed by " 10:00". It carries messagetype "stalereferral" and adds one reminder
        // to the client.
        Map<String, String> reminder = host.store.lastRequest("add/reminder/v2");
        assertEquals("702", reminder.get("clientid"));
        assertEquals(tomorrow.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + " 10:00",
                reminder.get("reminderdate"));
        assertEquals("stalereferral", reminder.get("messagetype"));
        assertEquals(1, host.store.client("702").reminders.size());
        host.current(AcceptActivity.class);

        // a meeting is set for the picked time too
        host.click(R.id.bt_schedule_reminder);
        ((Spinner) host.find(R.id.update_type_spinner_holder)).setSelection(1);
        // settle applies the spinner change before the date and time are set. Position 1 is then
        // sent as ntype "1" with 15:30 as the time.
        host.settle();
        ((DatePicker) host.find(R.id.reminder_date_holder)).updateDate(tomorrow.getYear(),
                tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        time = host.find(R.id.reminder_time_picker);
        time.setCurrentHour(15);
        time.setCurrentMinute(30);
        host.click(R.id.bt_save_holder);
        reminder = host.store.lastRequest("add/reminder/v2");
        assertEquals("1", reminder.get("ntype"));
        assertEquals(tomorrow.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + " 15:30",
                reminder.get("reminderdate"));
    }

    @Test
    public void screensOpenedFromTheNotificationCentreTellTheNextOnesSo() {
        // Only the two items added here are in the centre, so the row positions below pick m8 and
        // then m9. The @Before sign-in already left Home open for the drawer.
        host.store.notifications.clear();
        host.store.addNotification("42", "m8", "stalereferral", "702", "Maria Smith is yours",
                "Call her today.", "2016-05-01 14:05:00 -0700", host.store.now().plusSeconds(3600));
        host.store.addNotification("42", "m9", "aftercall", "703", "How did the call go?",
                "Tell us about John Smithers.", "2016-05-01 14:00:00 -0700", host.store.now().plusSeconds(3600));
        host.click(R.id.greenInfoBtnHolder);
        host.tapRow(R.id.menu_list_holder, 0);

        host.tapRow(R.id.notification_list_holder, 0);
        host.click(R.id.bt_schedule_reminder);
        // A screen reached from the centre gets a boolean extra keyed by the centre's class name
        // set to true. It passes that extra on to the next screen, ContactReminderActivity here
        // and SaveNoteActivity below.
        assertTrue(host.current(ContactReminderActivity.class).getIntent()
                .getBooleanExtra("com.jalvivex.agent.NotificationManagerActivity", false));
        // Leaving the reminder screen asks for confirmation, and a second back returns to the
        // centre for the next row.
        host.back();
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.back();

        host.tapRow(R.id.notification_list_holder, 1);
        host.click(R.id.bt_talked);
        assertTrue(host.current(SaveNoteActivity.class).getIntent()
                .getBooleanExtra("com.jalvivex.agent.NotificationManagerActivity", false));
    }

    @Test
    public void afterACallTheAgentSavesANote() {
        host.launch(host.pushIntent(MessageType.AfterCall, "m3", "703"));
        host.current(UpdateUsActivity.class);
        assertEquals("John Smithers", host.text(R.id.name));

        // Talked sends eventcode "3" with the typed note and messagetype "aftercall". The newest
        // stored note holds that text as its second entry.
        host.click(R.id.bt_talked);
        assertEquals("You talked to John Smithers.", host.text(R.id.title));
        ((EditText) host.find(R.id.note_input)).setText("Wants a second viewing.");
        host.click(R.id.update_notes_btn_holder);
        Map<String, String> note = host.store.lastRequest("update/action/v2");
        assertEquals("703", note.get("clientid"));
        assertEquals("3", note.get("eventcode"));
        assertEquals("Wants a second viewing.", note.get("note"));
        assertEquals("aftercall", note.get("messagetype"));
        assertEquals(List.of("Wants a second viewing."), newestNote("703").subList(1, 2));

        // NiceWorkActivity shows first, and Home follows two seconds later.
        host.current(NiceWorkActivity.class);
        host.advance(Duration.ofSeconds(2));
        host.current(HomeActivity.class);
    }

    @Test
    public void anEmptyNoteSavesTheVoicemailAlone() {
        host.launch(host.pushIntent(MessageType.AfterCall, "m3", "703"));
        // Voicemail with nothing typed sends eventcode "1" and an empty note. The newest stored
        // note then holds a single line ending in " Left voicemail".
        host.click(R.id.bt_leftvoicmail);
        host.current(SaveNoteActivity.class);
        assertEquals("You left a voicemail for John Smithers.", host.text(R.id.title));
        host.click(R.id.update_notes_btn_holder);

        Map<String, String> note = host.store.lastRequest("update/action/v2");
        assertEquals("1", note.get("eventcode"));
        assertEquals("", note.get("note"));
        assertEquals(1, newestNote("703").size());
        assertTrue(newestNote("703").get(0).endsWith(" Left voicemail"));
        host.current(NiceWorkActivity.class);
    }

    private List<String> newestNote(String clientId) {
        // notes.lastEntry() takes the entry with the highest key, and get(0) takes the first list
        // under it. As the tests read it, that list's first element is the action line and the
        // second is the note text, when there is one.
        return host.store.client(clientId).notes.lastEntry().getValue().get(0);
    }
}
