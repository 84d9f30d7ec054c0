/*
 * Signs in as a seeded agent, opens a client's detail screen either from the home list or from a
 * search, and checks the shown name, urgency number and colour, phone and email fields, and how
 * next, previous and back behave. The expected names, numbers and counts come from the data in the
 * host's store. Each test gets its own host and closes it afterwards, so no screen carries over
 * between tests.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.SearchClientActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: a client's detail, opened from the list or a search, with previous and next. */
@RunWith(RobolectricTestRunner.class)
public class ClientDetailTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh host.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void rowOpensTheClientsContactsNextMovesOnAndBackReturnsToTheList() {
        host.signIn("ann.agent@example.com", "pass1234");
        host.click(ClientListTest.row(host.find(R.id.client_listview_holder), "Maria Smith"));
        assertEquals("Maria Smith", host.text(R.id.clientDetailClientName));
        TextView urgency = host.find(R.id.clientDetailTypeNumber);
        assertEquals("2", urgency.getText().toString());
        assertEquals(host.app.getColor(R.color.client_type_2), urgency.getCurrentTextColor());
        assertEquals("5105550102", host.text(R.id.main_phone_text));
        // An absent phone number is shown as a dash rather than left empty; Maria has only a main
        // phone.
        assertEquals("-", host.text(R.id.office_phone_text));
        assertEquals("-", host.text(R.id.cell_phone_text));
        assertEquals("maria.smith@example.com", host.text(R.id.email_text));
        assertEquals("maria.s@example.org", host.text(R.id.alt_email_text));

        // Next moves to the following client in list order, John Smithers, whose phones are the
        // reverse case: no main number, an office one.
        host.click(R.id.nextHolder);
        assertEquals("John Smithers", host.text(R.id.clientDetailClientName));
        assertEquals("-", host.text(R.id.main_phone_text));
        assertEquals("5105550133", host.text(R.id.office_phone_text));

        // Back returns to the home list with the first-page count unchanged.
        host.back();
        host.current(HomeActivity.class);
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));
    }

    @Test
    public void searchResultOpensTheDetailWherePreviousAndNextStopAtTheEnds() {
        host.signIn("ann.agent@example.com", "pass1234");
        host.click(R.id.search_holder);
        ((EditText) host.find(R.id.search_client_holder)).setText("smi");
        host.settle();
        ListView results = host.find(R.id.client_listview_holder);
        host.click(ClientListTest.row(results, "Maria Smith"));
        assertEquals("Maria Smith", host.text(R.id.clientDetailClientName));
        // Maria is the first result, so previous is hidden; on the last result next is hidden
        // instead.
        assertEquals(View.GONE, host.find(R.id.preHolder).getVisibility());
        assertEquals(View.VISIBLE, host.find(R.id.nextHolder).getVisibility());

        host.click(R.id.nextHolder);
        assertEquals("John Smithers", host.text(R.id.clientDetailClientName));
        assertEquals(View.VISIBLE, host.find(R.id.preHolder).getVisibility());
        assertEquals(View.GONE, host.find(R.id.nextHolder).getVisibility());

        // This control returns to the search screen, whose count is the number of results, not the
        // whole list.
        host.click(R.id.back_to_client_list_holder);
        host.current(SearchClientActivity.class);
        assertEquals("2 of 2 clients", host.text(R.id.msg_title_holder));
    }
}
