/*
 * Robolectric tests drive the client search screen through a shared AppHost. Each test signs in,
 * opens search from the home header and feeds text to the search field. It then checks the
 * requests the fake store recorded under "getbyname/clientlist", along with the title and rows the
 * screen shows. The cases are the three-character threshold for typing and for the search key,
 * results surviving a rotation, and the message when nothing matches.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.SearchClientActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J5: searching the agent's clients by name from the header. */
@RunWith(RobolectricTestRunner.class)
public class SearchClientTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the host is closed after every test.
        host.close();
    }

    /**
     * Signs in, taps the header's search holder, asserts the search screen is current and returns
     * its input field.
     */
    private EditText openSearch() {
        host.signIn("ann.agent@example.com", "pass1234");
        host.click(R.id.search_holder);
        host.current(SearchClientActivity.class);
        return host.find(R.id.search_client_holder);
    }

    @Test
    public void typingThreeLettersListsTheMatchesAndBackReturnsHome() {
        EditText input = openSearch();
        // Letters are appended one at a time, as when typing, and two letters alone must not send
        // a search.
        input.append("s");
        input.append("m");
        host.settle();
        assertEquals(0, host.store.requests("getbyname/clientlist").size());

        // The third letter is enough to send a search without the key: "smi" goes out with agent
        // id "42".
        input.append("i");
        host.settle();
        assertEquals("smi", host.store.lastRequest("getbyname/clientlist").get("input"));
        assertEquals("42", host.store.lastRequest("getbyname/clientlist").get("agentid"));
        assertEquals("2 of 2 clients", host.text(R.id.msg_title_holder));
        ListView list = host.find(R.id.client_listview_holder);
        ClientListTest.row(list, "Maria Smith");
        ClientListTest.row(list, "John Smithers");

        // Back must land on home with its own count, "10 of 12 clients", not the search's "2 of
        // 2".
        host.back();
        host.current(HomeActivity.class);
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));
    }

    @Test
    public void afterARotationTheFoundRowsActOnTheNewScreen() {
        EditText input = openSearch();
        // Here the search is sent with the keyboard's search action, not by typing letter by
        // letter.
        input.setText("Walker");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        // Rebuilds the activity after the results arrived; tapping a row's urgency number must
        // then open the urgency screen for that client.
        host.recreate();
        host.click(ClientListTest.row(host.find(R.id.client_listview_holder), "Zoe Walker")
                .findViewById(R.id.clientListTypeNumber));
        assertEquals("Zoe Walker", host.text(R.id.urgency_title_holder));
    }

    @Test
    public void searchKeyNeedsThreeCharactersAndNoMatchIsTold() {
        EditText input = openSearch();
        input.append("s");
        input.append("m");
        // The search key with two characters shows a toast and sends nothing.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        assertEquals("Please type at least 3 characters to search.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.store.requests("getbyname/clientlist").size());

        // Setting "Smith" in one go counts as a paste, and no request is expected until the search
        // key is pressed.
        input.setText("Smith");
        host.settle();
        assertEquals("five characters pasted: no search yet", 0, host.store.requests("getbyname/clientlist").size());
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        assertEquals("Smith", host.store.lastRequest("getbyname/clientlist").get("input"));
        assertEquals("2 of 2 clients", host.text(R.id.msg_title_holder));

        // Replacing the text with "Xyz" and settling, without the key, is expected to end with the
        // no-match title and an empty list.
        input.setText("Xyz");
        host.settle();
        assertEquals("No client found.", host.text(R.id.msg_title_holder));
        assertEquals(0, ((ListView) host.find(R.id.client_listview_holder)).getChildCount());
    }
}
