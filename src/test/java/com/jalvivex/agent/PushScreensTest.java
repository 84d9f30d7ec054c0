package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.NotificationActivity;
import com.jalvivex.agent.activity.NotificationManagerActivity;
import com.jalvivex.agent.activity.SplashScreenActivity;
import com.jalvivex.agent.model.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
        host.launch(shadowOf(PushTest.push(host, type, messageId, clientId, data).contentIntent).getSavedIntent());
    }

    private String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void callNowShowsTheClientAndCallsThem() {
        tap("n1", "m1", "701");
        Map<String, String> read = host.store.lastRequest("track/notification/time");
        assertEquals("2", read.get("status"));
        assertEquals("m1", read.get("messageid"));
        assertTrue(host.store.notification("m1").read);

        host.current(NotificationActivity.class);
        assertEquals("Call your client now", text(R.id.accepted_client_holder));
        assertEquals("Bo Li", text(R.id.client_name_holder));
        assertEquals("12 Oak St\nSan Francisco, CA 94107", text(R.id.address_holder));
        assertEquals("$350,000", text(R.id.price_holder));
        assertEquals("Snooze", text(R.id.snooze_holder));
        assertEquals("in 45 minutes", text(R.id.snooze_line2_holder));

        host.click(R.id.call_now_holder);
        assertEquals("4155550101", shadowOf(host.alert()).getTitle().toString());
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:4155550101", host.external.get(0).getDataString());
        assertEquals("701", host.store.trackedCalls().get(0).get("clientid"));
        assertEquals("701", host.store.reservedAfterCalls().get(0).get("clientid"));

        host.click(R.id.snooze_holder);
        host.current(NotificationManagerActivity.class);
    }

    @Test
    public void ignoringTheLastCallAsksBeforeLeaving() {
        tap("n3", "m3", "702");
        assertEquals("Ignore", text(R.id.snooze_holder));
        assertEquals("Last chance to call", text(R.id.snooze_line1_holder));

        host.click(R.id.snooze_holder);
        assertTrue(host.describe().contains("Leave without calling your client?"));
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.current(NotificationManagerActivity.class);
    }

    @Test
    public void afterTheCallA321ReminderIsSet() {
        tap("n5", "m2", "702");
        host.current(NotificationActivity.class);
        assertEquals("How did the call go?", text(R.id.accepted_client_holder));
        assertEquals("Maria Smith", text(R.id.client_name_holder));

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
        host.click(R.id.voice_mail_btn_holder);
        host.click(R.id.set_client_321_btn_holder);
        assertEquals("1", host.store.lastRequest("update/action/v2").get("eventcode"));
        host.current(NotificationManagerActivity.class);
    }

    @Test
    public void typesThatGoHome() {
        // the client returned: it leaves the list as the push arrives
        assertTrue(host.describe().contains("Bo Li"));
        host.store.client("701").agentId = null;
        Intent returned = shadowOf(PushTest.push(host, "n6", "m6", "701").contentIntent).getSavedIntent();
        assertFalse(host.describe().contains("Bo Li"));
        host.launch(returned);
        host.current(HomeActivity.class);
        assertFalse(host.describe().contains("Bo Li"));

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
        tap("n7", "m7", "703");
        host.current(NotificationActivity.class);
        assertEquals("John Smithers", text(R.id.clientDetailClientName));

        // a 4-hour contact reminder posts no notification of its own; its tap, as the splash gets
        // it, looks the client up (59) and opens Home on the client's detail
        host.launch(new Intent(host.app, SplashScreenActivity.class)
                .putExtra(Notifications.TAG, Notifications.GCM)
                .putExtra(Notifications.MESSAGE_ID, "m8")
                .putExtra(Notifications.MESSAGE_TYPE_KEY, MessageType.FourHCReminder.getCode())
                .putExtra(Notifications.AGENT_ID, "42")
                .putExtra(Notifications.CLIENT_ID_KEY, "701"));
        host.current(HomeActivity.class);
        assertEquals("Bo Li", text(R.id.clientDetailClientName));
    }

    /**
     * The intent of the screen a tap opens, without opening it: the follow-up form is another
     * issue's screen, not on main yet.
     */
    private Intent routeOf(String type, String messageId, String clientId) {
        Intent tap = shadowOf(PushTest.push(host, type, messageId, clientId).contentIntent).getSavedIntent();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        splash.pause().stop().destroy();
        return opened;
    }

    @Test
    public void followUpAndDayPlanOpenTheNotificationScreen() {
        for (String type : new String[] {"n8", "n12"}) {
            Intent opened = routeOf(type, "m4", "703");
            assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(MessageType.fromNotification(type).getCode(),
                    opened.getIntExtra(Notifications.MESSAGE_TYPE_KEY, 0));
            assertEquals("703", opened.getStringExtra(Notifications.CLIENT_ID_KEY));
        }
    }
}
