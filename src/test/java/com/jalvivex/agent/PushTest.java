/*
 * Robolectric tests of the broadcast path for pushes. push builds the messaging service's RECEIVE
 * intent for the app's package, sends it, and returns whatever was posted under the client id read
 * as an integer; PushScreensTest reuses push and posted. The tests check each type's title, sound,
 * buttons, tap target and delete target. They also fire action PendingIntents through press, then
 * check which requests, outgoing intents (read from host.external) and screens follow, and that
 * the notification is gone.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.jalvivex.agent.activity.AcceptActivity;
import com.jalvivex.agent.activity.DeclineActivity;
import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.MainActivity;
import com.jalvivex.agent.activity.NotificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pushes as the messaging service delivers them: the notification each type posts, and what its
 * buttons and a dismissal do.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final AppHost host = new AppHost();

    @Before
    public void signIn() {
        host.signIn("ann.agent@example.com", "pass1234");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Delivers a push for agent 42 as the messaging service broadcasts it; returns what it posted. */
    static Notification push(AppHost host, String type, String messageId, String clientId, String... data) {
        // The RECEIVE action with the package as category reaches the app's receiver as a real
        // delivery would. agent_id is fixed at "42", the signed-in agent.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName())
                .putExtra("message_type", type).putExtra("message_id", messageId)
                .putExtra("agent_id", "42").putExtra("client_id", clientId);
        // data must hold an even number of strings, read as key then value; an odd count throws
        // ArrayIndexOutOfBoundsException. Pairs are put after the defaults, so a pair can replace
        // any of them.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        host.app.sendBroadcast(intent);
        // settle lets the receiver's queued work post the notification before it is looked up.
        host.settle();
        return posted(host, clientId);
    }

    static Notification posted(AppHost host, String clientId) {
        // Looks the notification up with Integer.parseInt(clientId) as its id, so the client id
        // must be numeric. A type that posts nothing leaves null here.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(clientId));
    }

    private void press(Notification notification, int action) throws PendingIntent.CanceledException {
        // action is an index into the notification's actions array in posting order, and settle
        // lets the screens or requests the intent starts complete.
        notification.actions[action].actionIntent.send();
        host.settle();
    }

    private static List<String> buttons(Notification notification) {
        // A notification without actions yields an empty list, which matches the empty
        // expected-button list for types that post none.
        List<String> titles = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                titles.add(action.title.toString());
            }
        }
        return titles;
    }

    private Intent external() {
        // The most recent outgoing intent, for example the tel: or mailto: a button just fired.
        return host.external.get(host.external.size() - 1);
    }

    @Test
    public void eachTypePostsItsNotification() {
        // type, client, the line shown as title (r1 or r2), buttons
        String[][] types = {
                {"n1", "701", "r2", "Snooze", "Call now"},
                {"n3", "702", "r2", "Ignore", "Call now"},
                {"n9", "703", "r1"},
                {"n4", "704", "r1"},
                {"n6", "705", "r1"},
                {"n7", "706", "r2", "Snooze", "Email"},
                {"n5", "707", "r1"},
                {"n12", "708", "r2", "Return client", "Set reminder"},
                {"arrequest", "709", "r2", "No", "Yes"},
                {"updaterequired", "710", "r2", "Download now", "Call Jalvivex"},
        };
        // Every push carries r1, r2 and r3, each tagged with its type, so the title shows which
        // extra was used. For example, n1 expects "two n1" and n9 expects "one n9".
        for (String[] type : types) {
            Notification n = push(host, type[0], "m-" + type[0], type[1],
                    "r1", "one " + type[0], "r2", "two " + type[0], "r3", "three " + type[0]);
            String title = (type[2].equals("r1") ? "one " : "two ") + type[0];
            assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
            // subList(3, length) takes the expected buttons; for a three-column row such as n9 it
            // is empty.
            assertEquals(List.of(type).subList(3, type.length), buttons(n));
            assertEquals(Uri.parse("android.resource://com.jalvivex.agent/" + R.raw.notification), n.sound);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // updaterequired taps go straight to NotificationReceiver, while every other type
            // opens SplashScreenActivity; all of them carry the client id under CLIENT_ID_KEY.
            assertEquals(type[0].equals("updaterequired") ? NotificationReceiver.class.getName()
                    : "com.jalvivex.agent.activity.SplashScreenActivity", tap.getComponent().getClassName());
            assertEquals(type[1], tap.getStringExtra(Notifications.CLIENT_ID_KEY));
            assertEquals(NotificationReceiver.class.getName(),
                    shadowOf(n.deleteIntent).getSavedIntent().getComponent().getClassName());
        }
        // the messaging service's own broadcasts post nothing
        assertNull(push(host, "deleted_messages", "", "711"));
        // Ten notifications remain, one per table row, because each row uses a distinct client id
        // and so a distinct notification id.
        assertEquals(10, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void yesAndNoAnswerTheReferralRequest() throws Exception {
        // Button 1, Yes, clears the notification, replies with replystatus "3" and the message id,
        // and opens AcceptActivity. Button 0, No, replies "4" and opens DeclineActivity.
        press(push(host, "arrequest", "ar1", "901"), 1);
        assertNull(posted(host, "901"));
        Map<String, String> reply = host.store.lastRequest("update/ar/status");
        assertEquals("3", reply.get("replystatus"));
        assertEquals("ar1", reply.get("messageid"));
        host.current(AcceptActivity.class);

        press(push(host, "arrequest", "ar3", "903"), 0);
        assertEquals("4", host.store.lastRequest("update/ar/status").get("replystatus"));
        host.current(DeclineActivity.class);
    }

    @Test
    public void anAnswerFromTheNotificationIsSentOnce() throws Exception {
        host.store.referral("ar1").agentId = null; // the server fails on the answer
        press(push(host, "arrequest", "ar1", "901"), 1);
        // When the answer fails, MainActivity stays up. Pausing and resuming it must not send the
        // answer a second time, so the request count stays at 1.
        host.current(MainActivity.class);
        assertEquals(1, host.store.requests("update/ar/status").size());
        host.pauseAndResume();
        assertEquals(1, host.store.requests("update/ar/status").size());
    }

    @Test
    public void callNowDialsTheClientAndIsTracked() throws Exception {
        // The "p" extra supplies the number. The button opens the dialer with ACTION_DIAL, clears
        // the notification, and records the call, the after-call reservation and read tracking
        // with action "call_now".
        press(push(host, "n1", "m1", "701", "p", "4155550101"), 1);
        assertNull(posted(host, "701"));
        assertEquals(Intent.ACTION_DIAL, external().getAction());
        assertEquals("tel:4155550101", external().getDataString());
        assertEquals("4155550101", host.store.trackedCalls().get(0).get("phone"));
        assertEquals("701", host.store.reservedAfterCalls().get(0).get("clientid"));
        Map<String, String> track = host.store.lastRequest("track/notification/time");
        assertEquals("call_now", track.get("action"));
        assertEquals("m1", track.get("messageid"));
    }

    @Test
    public void emailOpensTheMailApp() throws Exception {
        // The "e" extra supplies the address, which opens as a mailto: intent and is recorded as a
        // tracked email.
        press(push(host, "n7", "m7", "701", "e", "bo.li@example.com"), 1);
        assertNull(posted(host, "701"));
        assertEquals("mailto:bo.li@example.com", external().getDataString());
        assertEquals("bo.li@example.com", host.store.trackedEmails().get(0).get("email"));
    }

    @Test
    public void updateButtonsOpenTheStoreAndDialTheHotline() throws Exception {
        // Client id "0" makes the notification id 0. Button 0 opens the store listing and button 1
        // dials the hotline, and the notification is cleared afterwards.
        press(push(host, "updaterequired", "u1", "0"), 0);
        assertEquals("market://details?id=com.jalvivex.agent", external().getDataString());
        press(push(host, "updaterequired", "u1", "0"), 1);
        assertEquals("tel:555-0123", external().getDataString());
        assertNull(posted(host, "0"));
    }

    @Test
    public void snoozeIgnoreAndDismissOnlyClearTheNotification() throws Exception {
        press(push(host, "n1", "m1", "701"), 0);
        press(push(host, "n3", "m3", "702"), 0);
        // The dismissal is fired through the notification's delete intent, just as a swipe-away
        // would fire it.
        push(host, "n9", "m9", "703").deleteIntent.send();
        host.settle();
        assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
        assertTrue(host.external.isEmpty());
        // The first tracking request is "snooze" and the latest is "ignore"; no intent goes to
        // another app, and Home stays on top.
        assertEquals("snooze", host.store.requests("track/notification/time").get(0).get("action"));
        assertEquals("ignore", host.store.lastRequest("track/notification/time").get("action"));
        host.current(HomeActivity.class);
    }

    @Test
    public void dayPlanButtonsOpenItsScreen() throws Exception {
        // return client and set reminder: the day plan's form, as a tap on the body opens it
        for (int button : new int[] {0, 1}) {
            // Both n12 buttons clear the notification and open the form preset to "Schedule a
            // meeting" with the spinner disabled, and both track m12.
            press(push(host, "n12", "m12", "703"), button);
            assertNull(posted(host, "703"));
            host.current(NotificationActivity.class);
            Spinner actions = host.find(R.id.update_type_spinner_holder);
            assertEquals("Schedule a meeting", actions.getSelectedItem().toString());
            assertFalse(actions.isEnabled());
            assertEquals("m12", host.store.lastRequest("track/notification/time").get("messageid"));
        }
    }
}
