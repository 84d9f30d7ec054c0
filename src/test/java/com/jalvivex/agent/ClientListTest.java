/*
 * Drives the home screen's client list: signing in, reading rows, dragging to load the next page,
 * a failed and an offline page load, a recreate, pull-to-refresh through raw touch events,
 * re-sorting, and an agent with no clients. Assertions read both the widgets and the requests the
 * host's store records by path with their parameters, so each test checks what the app asked for
 * as well as what it shows. The static row lookup is also used by ClientDetailTest.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Map;

/** J4: the client list, paged and sorted, with pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class ClientListTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** The shown row of the client with that name. */
    static View row(ListView list, String name) {
        // Only rows currently laid out as children are searched, so a client scrolled off screen
        // is not found. Children without a clientName view are skipped, the first exact name match
        // wins, and no match fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView clientName = list.getChildAt(i).findViewById(R.id.clientName);
            if (clientName != null && name.contentEquals(clientName.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + name);
    }

    private void scrollToEnd(ListView list) {
        // Drags from 10 px above the bottom to 10 px below the top, which the tests use to reach
        // the end of the list and ask for the next page.
        host.drag(list, list.getHeight() - 10, 10);
    }

    @Test
    public void signedInAgentSeesFirstPageAndScrollingLoadsTheNext() {
        host.signIn("ann.agent@example.com", "pass1234");
        host.current(HomeActivity.class);
        // Sort options are fetched exactly once during sign-in.
        assertEquals(1, host.store.requests("get/sortoptions/v2").size());
        Map<String, String> first = host.store.lastRequest("get/clientlist");
        // Joins four parameters into one string so a single assertion checks agent 42, page 1,
        // size 10 and sort 0.
        assertEquals("42/1/10/0", first.get("agentid") + "/" + first.get("page") + "/" + first.get("size") + "/" + first.get("sort"));
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));
        Spinner sort = host.find(R.id.client_filter_holder);
        assertEquals(5, sort.getCount());
        assertEquals("Referred: newest", sort.getSelectedItem().toString());

        ListView list = host.find(R.id.client_listview_holder);
        View bo = row(list, "Bo Li");
        assertEquals("12 Oak St\nSan Francisco, CA 94107", ((TextView) bo.findViewById(R.id.clientListAddress)).getText().toString());
        assertEquals("ML81234", ((TextView) bo.findViewById(R.id.mlsCode)).getText().toString());
        assertEquals("$350,000", ((TextView) bo.findViewById(R.id.clientListHousePrice)).getText().toString());
        TextView urgency = bo.findViewById(R.id.clientListTypeNumber);
        assertEquals("1", urgency.getText().toString());
        assertEquals(host.app.getColor(R.color.client_type_1), urgency.getCurrentTextColor());
        assertTrue(bo.findViewById(R.id.clientListPhone).isShown());
        assertTrue(bo.findViewById(R.id.clientListSms).isShown());
        assertTrue(bo.findViewById(R.id.clientListEmail).isShown());

        scrollToEnd(list);
        // One drag asks for page 2, bringing the 10 shown clients up to all 12.
        assertEquals("2", host.store.lastRequest("get/clientlist").get("page"));
        assertEquals("12 of 12 clients", host.text(R.id.msg_title_holder));
        // A second drag with all 12 loaded must not ask for a third page.
        scrollToEnd(list);
        row(list, "Zoe Walker");
        assertEquals("all loaded: no third page", 2, host.store.requests("get/clientlist").size());
    }

    @Test
    public void failedPageIsRolledBackWithTheErrorAndAskedAgain() {
        host.signIn("ann.agent@example.com", "pass1234");
        ListView list = host.find(R.id.client_listview_holder);
        // With the option under key 0 removed, the next page request fails with the message
        // checked below; the value is kept to be put back.
        String newest = host.store.sortOptions.remove(0);

        scrollToEnd(list);
        AlertDialog error = host.alert();
        assertEquals("Something went wrong: Unknown sort option 0.", host.shownMessage(error));
        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);
        // After dismissing the error the count is back at 10, so the failed page added no rows.
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));

        host.store.sortOptions.put(0, newest);
        scrollToEnd(list);
        // The recorded pages end with the failed page 2 and its retry, with no page 3; pages() is
        // also the failure message so the full list shows.
        assertTrue(pages(), pages().endsWith("2, 2]") && !pages().contains("3"));
        assertEquals("12 of 12 clients", host.text(R.id.msg_title_holder));
    }

    @Test
    public void aPageAskedOfflineIsAskedAgainOnline() {
        host.signIn("ann.agent@example.com", "pass1234");
        ListView list = host.find(R.id.client_listview_holder);
        ShadowConnectivityManager network = shadowOf(host.app.getSystemService(ConnectivityManager.class));
        // Keeps the current network info so it can be restored after going offline.
        NetworkInfo online = host.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        scrollToEnd(list);
        assertEquals("Internet Connection Unavailable", host.alertTitle());
        host.alert().dismiss();

        network.setActiveNetworkInfo(online);
        scrollToEnd(list);
        // Only two requests were recorded, so the offline attempt sent none and the online retry
        // asked for page 2.
        assertEquals("[1, 2]", pages());
        assertEquals("12 of 12 clients", host.text(R.id.msg_title_holder));
    }

    @Test
    public void afterARotationTheRowsActOnTheNewScreen() {
        host.signIn("ann.agent@example.com", "pass1234");
        // Recreating the activity stands for a rotation; the row is looked up again on the new
        // screen, and clicking its urgency number opens a screen titled with that client.
        host.recreate();
        host.click(row(host.find(R.id.client_listview_holder), "Bo Li").findViewById(R.id.clientListTypeNumber));
        assertEquals("Bo Li", host.text(R.id.urgency_title_holder));
    }

    private String pages() {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, String> request : host.store.requests("get/clientlist")) {
            // The buffer starts with "[", so a length above 1 means a page is already written and
            // a separator is needed; pages 1 and 2 give "[1, 2]".
            out.append(out.length() > 1 ? ", " : "").append(request.get("page"));
        }
        return out.append(']').toString();
    }

    private void touch(View view, long down, int action, float y) {
        // All events share one down time so they form one gesture, at the view's horizontal centre
        // with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0));
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() {
        host.signIn("ann.agent@example.com", "pass1234");
        PullToRefreshListView list = host.find(R.id.client_listview_holder);
        View header = (View) host.find(R.id.ptr_id_text).getParent().getParent();
        // A negative top padding keeps the refresh header above the visible list.
        int hidden = header.getPaddingTop();
        assertTrue("hidden", hidden < 0);

        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, 20);
        // Moves to 50, 80 and 110, 90 px below the down point at 20, which opens the header while
        // it still reads "Pull to refresh".
        for (int y = 50; y <= 110; y += 30) {
            touch(list, down, MotionEvent.ACTION_MOVE, y);
        }
        assertEquals("Pull to refresh", host.text(R.id.ptr_id_text));
        assertTrue("opening", header.getPaddingTop() > hidden);
        // Continues from 140 to 320 in 30 px steps, 300 px below the down point, where the label
        // switches to "Release to refresh".
        for (int y = 140; y <= 320; y += 30) {
            touch(list, down, MotionEvent.ACTION_MOVE, y);
        }
        assertEquals("Release to refresh", host.text(R.id.ptr_id_text));
        touch(list, down, MotionEvent.ACTION_UP, 320);
        assertTrue(list.isRefreshing());
        assertEquals("Loading…", host.text(R.id.ptr_id_text));
        // Zero padding means the header is fully shown while loading.
        assertEquals("open", 0, header.getPaddingTop());

        // Once the refresh request finishes the header hides again, the label resets and a
        // last-updated time is shown.
        host.settle();
        assertFalse(list.isRefreshing());
        assertTrue("hidden again", header.getPaddingTop() < 0);
        assertEquals("Pull to refresh", host.text(R.id.ptr_id_text));
        assertTrue(host.text(R.id.ptr_id_last_updated).startsWith("Last updated: "));
        // The sign-in's page 1 plus the refresh's page 1.
        assertEquals("[1, 1]", pages());
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));
    }

    @Test
    public void sortSpinnerResortsFromPageOne() {
        host.signIn("ann.agent@example.com", "pass1234");
        ListView list = host.find(R.id.client_listview_holder);
        // Loads page 2 first, so the test shows that re-sorting starts again from page 1 and
        // scrolls to the top.
        scrollToEnd(list);
        Spinner sort = host.find(R.id.client_filter_holder);

        // Position 3 sends sort 3, named "by name" in the assertion; the count falls back to one
        // page and Carlos Diaz appears among the shown rows.
        sort.setSelection(3);
        host.settle();
        Map<String, String> request = host.store.lastRequest("get/clientlist");
        assertEquals("page 1 by name", "1/3", request.get("page") + "/" + request.get("sort"));
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));
        assertEquals(0, list.getFirstVisiblePosition());
        row(list, "Carlos Diaz");
    }

    @Test
    public void agentWithoutClientsSeesTheEmptyView() {
        host.store.addAgent("45", "dee.new@example.com", "fresh123", "5550002222", "Dee Fox", true);
        host.signIn("dee.new@example.com", "fresh123");
        host.current(HomeActivity.class);
        assertTrue(host.find(R.id.no_client_holder).isShown());
        // With no clients the count title is empty and the empty view is shown instead.
        assertEquals("", host.text(R.id.msg_title_holder));
    }
}
