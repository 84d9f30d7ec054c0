/*
 * Tests the client detail's notes tab by signing in, opening a client from the list and tapping
 * the tab, then comparing the rows on screen with the requests the host's fake store recorded. Two
 * helpers read state back. notes() collects the text of each TextView row. years() writes each
 * get/notes request as clientid:year, so a request with an empty year reads "701:". The first test
 * covers paging to older years and pull-to-reload. The second replays an earlier client's service
 * intent after the detail has moved on to the next client.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J10: a client's notes by year, on the detail's notes tab. */
@RunWith(RobolectricTestRunner.class)
public class ClientNotesTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // JUnit runs this after every test, pass or fail, so the host each test instance built is
        // always closed.
        host.close();
    }

    private void openDetailOf(String name) {
        host.signIn("ann.agent@example.com", "pass1234");
        host.click(ClientListTest.row(host.find(R.id.client_listview_holder), name));
    }

    /** The notes shown, one text per row. */
    private List<String> notes() {
        ListView list = host.find(R.id.update_notes_list);
        List<String> out = new ArrayList<>();
        // Only children currently laid out are counted, and children that are not TextViews are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                out.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return out;
    }

    private String years() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> request : host.store.requests("get/notes")) {
            out.add(request.get("clientid") + ":" + request.get("year"));
        }
        return out.toString();
    }

    @Test
    public void notesTabShowsTheNewestYearMoreFetchesOlderOnesAndPullReloads() {
        openDetailOf("Bo Li");
        host.click(R.id.notesUpdateHolder);
        // Opening the tab sends one request for client 701 with an empty year, and the newest
        // year's two notes come back.
        assertEquals("[701:]", years());
        assertEquals("[05/02/2016 Talked to client\nWants 3 bedrooms near a park., 05/01/2016 Left voicemail]",
                notes().toString());
        View more = host.find(R.id.more_notes_holder);
        assertEquals(View.VISIBLE, more.getVisibility());

        // Each tap on "more" asks for the next older year, first 2015 and then 2014. The older
        // notes are appended below the ones already shown.
        host.click(more);
        assertEquals("[701:, 701:2015]", years());
        // Index 2 is the first row after the two newer notes, so the 2015 note was added to the
        // end of the list.
        assertEquals("11/03/2015 Showed property\nLiked the garden.", notes().get(2));
        host.click(more);
        assertEquals("[701:, 701:2015, 701:2014]", years());
        assertEquals(4, notes().size());
        // Once 2014 has been fetched, "more" is hidden.
        assertEquals(View.GONE, more.getVisibility());

        // A downward drag from y 20 to 320 sends the yearless request again. The list drops back
        // to the two newest notes and "more" shows again.
        host.drag(host.find(R.id.update_notes_list), 20, 320);
        assertEquals("[701:, 701:2015, 701:2014, 701:]", years());
        assertEquals(2, notes().size());
        assertEquals(View.VISIBLE, more.getVisibility());
    }

    @Test
    public void notesArrivingForAnotherClientAreIgnored() {
        openDetailOf("Bo Li");
        // performClick is used here instead of host.click. The service intent the tap started is
        // then taken from the shadow application so it can be replayed later.
        host.find(R.id.notesUpdateHolder).performClick();
        // Bo Li's notes are on their way while the agent moves on to Maria Smith.
        Intent late = shadowOf(host.app).getNextStartedService();
        host.click(R.id.nextHolder);
        assertEquals("[702:]", years());

        host.app.startService(late);
        host.settle();
        // The replayed request for 701 reaches the store, but the detail still shows Maria Smith
        // and only her note.
        assertEquals("[702:, 701:]", years());
        assertEquals("Maria Smith", host.text(R.id.clientDetailClientName));
        assertEquals("[04/29/2016 Talked to client\nPre-approved up to $550,000.]", notes().toString());
    }
}
