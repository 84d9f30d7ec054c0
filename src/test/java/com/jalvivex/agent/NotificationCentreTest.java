/*
 * Robolectric tests of the unread-notification badges on the home screen and of the notification
 * centre list. Each test drives a fresh AppHost that signs in, moves between screens by clicking
 * views and list rows, and then checks both the views and the requests recorded in host.store.
 * Tests that change host.store.notifications before or after opening the centre depend on the next
 * fetch reading the store as it stands then. The last test round-trips four model types through a
 * Parcel.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.NotificationManagerActivity;
import com.jalvivex.agent.commons.TrackStatusEnum;
import com.jalvivex.agent.model.ARUpdateStatusResponse;
import com.jalvivex.agent.model.PendingInfo;
import com.jalvivex.agent.model.PendingNotificationResult;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.server.AgentStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J11 the pending-notification count badge, J12 the notification centre. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCentreTest {

    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * host and store.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns null for any view that is not VISIBLE, whether INVISIBLE or GONE. This lets an
     * assertion tell a hidden view apart from a shown one with empty text.
     */
    private String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Signs ann in and opens the centre from the drawer's first row, "Notifications". */
    private NotificationManagerActivity openCentre() {
        host.signIn("ann.agent@example.com", "pass1234");
        host.click(R.id.greenInfoBtnHolder);
        host.tapRow(R.id.menu_list_holder, 0);
        return host.current(NotificationManagerActivity.class);
    }

    @Test
    public void homeShowsTheUnreadCountOnHeaderAndDrawer() {
        host.signIn("ann.agent@example.com", "pass1234");
        host.current(HomeActivity.class);

        // Sign-in asks for the count with countonly "1". The centre, in the listing test below,
        // sends "0" for the same endpoint and gets the full list.
        Map<String, String> sent = host.store.lastRequest("get/pending/notification");
        assertEquals("42", sent.get("agentid"));
        assertEquals("1", sent.get("countonly"));
        // m1 and m2 are unread and live; m3 is read, m4 expired.
        assertEquals("2", text(host.find(R.id.actionbar_badge), R.id.actionbar_badge));
        // The drawer's first row repeats the header's count in its own badge_holder.
        View notifications = host.row(R.id.menu_list_holder, 0);
        assertEquals("Notifications", text(notifications, R.id.menu_text));
        assertEquals("2", text(notifications, R.id.badge_holder));
    }

    @Test
    public void countZeroHidesBothBadges() {
        openCentre();
        // The items are marked read only after the centre has been opened. Going back then makes
        // Home fetch the count again from the changed store.
        for (AgentStore.Notification n : host.store.notifications) {
            n.read = true;
        }
        host.back();

        host.current(HomeActivity.class);
        // A zero count hides the header badge as INVISIBLE but removes the drawer badge as GONE,
        // so each is checked against its own constant.
        assertEquals(View.INVISIBLE, host.find(R.id.actionbar_badge).getVisibility());
        assertEquals(View.GONE, host.row(R.id.menu_list_holder, 0).findViewById(R.id.badge_holder).getVisibility());
    }

    @Test
    public void drawerOpensTheCentreListingThePendingNotifications() {
        openCentre();

        Map<String, String> sent = host.store.lastRequest("get/pending/notification");
        assertEquals("42", sent.get("agentid"));
        assertEquals("0", sent.get("countonly"));
        // The list holds all four items, read and expired ones included, while the badge counts
        // only the two unread live ones.
        assertEquals(4, ((AbsListView) host.find(R.id.notification_list_holder)).getCount());
        View first = host.row(R.id.notification_list_holder, 0);
        assertEquals("Call Bo Li now", text(first, R.id.notification_type));
        assertEquals("Bo Li", text(first, R.id.name_holder));
        assertEquals("Bo Li is waiting for your call.", text(first, R.id.msg_holder));
        // status_holder shown on a row marks it unread; the read item at position 2 keeps the view
        // but makes it INVISIBLE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.status_holder).getVisibility());
        assertEquals(null, text(first, R.id.expired_holder));
        // m3 was read already.
        assertEquals(View.INVISIBLE, host.row(R.id.notification_list_holder, 2).findViewById(R.id.status_holder).getVisibility());
        // The empty-state view is GONE whenever the list has rows.
        assertEquals(View.GONE, host.find(R.id.no_pending_holder).getVisibility());
    }

    @Test
    public void expiredItemIsMarkedAndOpensNothing() {
        openCentre();
        View expired = host.row(R.id.notification_list_holder, 3);
        assertEquals("How did the appointment go?", text(expired, R.id.notification_type));
        assertEquals("Expired", text(expired, R.id.expired_holder));

        // Tapping an expired row leaves the centre on top; nothing else opens.
        host.tapRow(R.id.notification_list_holder, 3);
        host.current(NotificationManagerActivity.class);
    }

    @Test
    public void noPendingNotificationsShowsAllCaughtUp() {
        // The store is emptied before the first fetch, so the centre gets no rows and shows its
        // empty-state view.
        host.store.notifications.clear();
        openCentre();
        assertEquals(0, ((AbsListView) host.find(R.id.notification_list_holder)).getCount());
        assertEquals(View.VISIBLE, host.find(R.id.no_pending_holder).getVisibility());
    }

    @Test
    public void tappingAContactTodayItemOpensHomeSortedContactToday() {
        openCentre();
        // Row 2 sends the agent back to Home, which requests page "1" of the client list with sort
        // "11".
        host.tapRow(R.id.notification_list_holder, 2);

        host.current(HomeActivity.class);
        Map<String, String> sent = host.store.lastRequest("get/clientlist");
        assertEquals("11", sent.get("sort"));
        assertEquals("1", sent.get("page"));
    }

    @Test
    public void notificationResultsComeBackFromAParcelAsArrays() {
        // parcelled returns the objects read back as an array; index 0 is the single object
        // passed. Each check sets one field and reads it after the round trip.
        PendingNotificationResult counts = new PendingNotificationResult();
        counts.setCounterUnread(4);
        assertEquals(4, AppHost.parcelled(PendingNotificationResult.CREATOR, counts)[0].getCounterUnread());
        PendingInfo pending = new PendingInfo();
        pending.setPendingTime(15);
        assertEquals(15, AppHost.parcelled(PendingInfo.CREATOR, pending)[0].getPendingTime());
        ARUpdateStatusResponse answer = new ARUpdateStatusResponse();
        answer.setStatus(TrackStatusEnum.Replied_Yes);
        assertEquals(TrackStatusEnum.Replied_Yes, AppHost.parcelled(ARUpdateStatusResponse.CREATOR, answer)[0].getStatus());
        SimpleAPIError error = new SimpleAPIError();
        error.setResponseCode(7);
        assertEquals(7, AppHost.parcelled(SimpleAPIError.CREATOR, error)[0].getResponseCode());
    }
}
