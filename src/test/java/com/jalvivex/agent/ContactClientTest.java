/*
 * Tests calling, texting and e-mailing a client from list rows, search results, the client detail
 * and a detail opened from an N7 push. Before each contact a get/relation request is sent carrying
 * the agent and client ids, and checked() reads those ids from the last such request.
 * lastExternal() returns the last intent the host recorded as leaving the app, and the store's
 * tracked lists show which contacts were recorded. Each reassignment test first moves a client to
 * agent "43" in the store. The last two tests cover fields that are handled without asking the
 * server, and a check the server refuses.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.NotificationActivity;
import com.jalvivex.agent.activity.SearchClientActivity;
import com.jalvivex.agent.model.MessageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J7: calling, texting or e-mailing a client, checked with the server first and tracked. */
@RunWith(RobolectricTestRunner.class)
public class ContactClientTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private void signIn() {
        host.signIn("ann.agent@example.com", "pass1234");
        host.current(HomeActivity.class);
    }

    /** Taps an icon (phone, SMS, e-mail) of the shown row of the client with that name. */
    private void tapRowIcon(String name, int icon) {
        ListView list = host.find(R.id.client_listview_holder);
        // The icon is found inside the row whose client has the given name, so each call acts on
        // that client's own row.
        host.click(ClientListTest.row(list, name).findViewById(icon));
    }

    private void search(String input) {
        host.click(R.id.search_holder);
        host.current(SearchClientActivity.class);
        ((EditText) host.find(R.id.search_client_holder)).setText(input);
        host.settle();
    }

    /** Taps an N7 push about the client, as SplashScreenActivity gets it: its detail opens. */
    private void openPushedClient(String clientId) {
        // The intent is built for message type N7 with message id "m7" and the client id, and
        // launching it should end on NotificationActivity.
        host.launch(host.pushIntent(MessageType.N7, "m7", clientId));
        host.current(NotificationActivity.class);
    }

    private Intent lastExternal() {
        // Expects at least one recorded intent, since an empty list gives index -1.
        return host.external.get(host.external.size() - 1);
    }

    private String checked() {
        // lastRequest gives null when no check was sent (see the last assertion of the empty-field
        // test), so this helper only works after a check.
        Map<String, String> relation = host.store.lastRequest("get/relation");
        return relation.get("agentid") + "/" + relation.get("clientid");
    }

    @Test
    public void callFromARowAsksToConfirmTheNumberThenTracksAndDials() {
        signIn();
        tapRowIcon("Bo Li", R.id.clientListPhone);
        // 42 is the signed-in agent's id and 701 is Bo Li.
        assertEquals("42/701", checked());
        assertEquals("4155550101", host.alertTitle());
        // For a call, the number appears as the alert's title, and nothing is tracked until the
        // positive button is pressed.
        assertTrue("nothing tracked before the confirm", host.store.trackedCalls().isEmpty());

        host.clickAlert(AlertDialog.BUTTON_POSITIVE);
        Intent dial = lastExternal();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4155550101", dial.getDataString());
        // After the confirm, the store has both a reserved-after-call entry and a tracked call
        // with the dialled number.
        Map<String, String> reserved = host.store.reservedAfterCalls().get(0);
        assertEquals("42/701", reserved.get("agentid") + "/" + reserved.get("clientid"));
        Map<String, String> call = host.store.trackedCalls().get(0);
        assertEquals("42/701/4155550101", call.get("agentid") + "/" + call.get("clientid") + "/" + call.get("phone"));
    }

    @Test
    public void textFromASearchResultUsesTheCellPhoneTracksAndOpensMessages() {
        signIn();
        search("smi");
        // The search "smi" lists John Smithers. A text goes to his cell number, 5105550103.
        tapRowIcon("John Smithers", R.id.clientListSms);
        assertEquals("42/703", checked());

        Intent sms = lastExternal();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5105550103", sms.getDataString());
        Map<String, String> tracked = host.store.trackedSms().get(0);
        assertEquals("42/703/5105550103", tracked.get("agentid") + "/" + tracked.get("clientid") + "/" + tracked.get("sms"));
    }

    @Test
    public void emailFromTheClientDetailTracksAndOpensMail() {
        signIn();
        host.click(ClientListTest.row(host.find(R.id.client_listview_holder), "Maria Smith"));
        host.click(R.id.email_holder);
        assertEquals("42/702", checked());

        Intent mail = lastExternal();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:maria.smith@example.com", mail.getDataString());
        Map<String, String> tracked = host.store.trackedEmails().get(0);
        assertEquals("42/702/maria.smith@example.com", tracked.get("agentid") + "/" + tracked.get("clientid") + "/" + tracked.get("email"));
    }

    @Test
    public void callFromAPushedClientsDetailIsTrackedToo() {
        signIn();
        openPushedClient("701");
        // The pushed detail's cell number (4155550111) is not the number the list row dials
        // (4155550101).
        host.click(R.id.cell_phone_holder);
        assertEquals("42/701", checked());
        assertEquals("4155550111", host.alertTitle());

        host.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:4155550111", lastExternal().getDataString());
        assertEquals("701", host.store.reservedAfterCalls().get(0).get("clientid"));
        assertEquals("4155550111", host.store.trackedCalls().get(0).get("phone"));
    }

    @Test
    public void reassignedClientIsToldAndGotItTakesItOffTheList() {
        signIn();
        // With client 702 moved to agent 43, the check for agent 42 comes back as reassigned.
        host.store.client("702").agentId = "43";
        tapRowIcon("Maria Smith", R.id.clientListPhone);
        assertEquals("Client was reassigned", host.alertTitle());
        assertEquals("This client is no longer assigned to you. Call your assistant to learn more.", host.alertMessage());
        // The count stays at 10 of 12 while the alert is showing.
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));

        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);
        // "Got it" takes the client off the list, so both the shown count and the total drop by
        // one.
        assertEquals("9 of 11 clients", host.text(R.id.msg_title_holder));
        ClientListTest.row(host.find(R.id.client_listview_holder), "Bo Li");
        assertTrue(host.store.trackedCalls().isEmpty());
        assertTrue(host.external.isEmpty());
    }

    @Test
    public void aRotationWhileTheReassignedAlertShowsKeepsTheList() {
        signIn();
        host.store.client("702").agentId = "43";
        tapRowIcon("Maria Smith", R.id.clientListPhone);
        // Recreating the activity while the alert is up must leave the list count unchanged.
        host.recreate();
        host.current(HomeActivity.class);
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));
    }

    @Test
    public void reassignedSearchResultLeavesAtOnceAndTheAssistantCanBeCalled() {
        signIn();
        search("smi");
        host.store.client("703").agentId = "43";
        tapRowIcon("John Smithers", R.id.clientListEmail);
        assertEquals("Client was reassigned", host.alertTitle());
        assertEquals("1 of 1 clients", host.text(R.id.msg_title_holder));

        host.clickAlert(AlertDialog.BUTTON_POSITIVE);
        // The positive button dials the assistant's number, and no e-mail is tracked for the
        // reassigned client.
        assertEquals("tel:555-0142", lastExternal().getDataString());
        assertTrue(host.store.trackedEmails().isEmpty());
    }

    @Test
    public void reassignedPushedClientIsToldAndGotItLeavesForTheList() {
        signIn();
        openPushedClient("701");
        host.store.client("701").agentId = "43";
        host.click(R.id.main_phone_holder);
        assertEquals("Client was reassigned", host.alertTitle());

        host.clickAlert(AlertDialog.BUTTON_NEGATIVE);
        host.current(HomeActivity.class);
        // Leaving the pushed detail lands on the home list, whose total is one lower.
        assertEquals("10 of 11 clients", host.text(R.id.msg_title_holder));
        assertTrue(host.store.trackedCalls().isEmpty());
    }

    @Test
    public void anEmptyPhoneOrEmailIsToldWithoutAskingTheServer() {
        // The fields are emptied before sign-in, so the list loads the client already without a
        // phone number or e-mail.
        host.store.client("701").fields.put("main_phone", "");
        host.store.client("701").fields.put("email", "");
        signIn();
        tapRowIcon("Bo Li", R.id.clientListPhone);
        assertEquals("This client has no phone number.", ShadowToast.getTextOfLatestToast());

        tapRowIcon("Bo Li", R.id.clientListEmail);
        assertEquals("This client has no e-mail address.", ShadowToast.getTextOfLatestToast());
        // A missing phone number or e-mail only shows a toast. No relation check is sent and no
        // intent is started.
        assertNull(host.store.lastRequest("get/relation"));
        assertTrue(host.external.isEmpty());
    }

    @Test
    public void aRefusedCheckShowsTheGenericAlert() {
        signIn();
        // Removing agent 42 from the store makes the check fail with "Unknown agent.". That
        // message appears inside the generic alert, and the list keeps its count.
        host.store.agents.remove("42");
        tapRowIcon("Bo Li", R.id.clientListSms);
        assertEquals("Oops", host.alertTitle());
        assertEquals("Something went wrong: Unknown agent.", host.alertMessage());
        assertTrue(host.store.trackedSms().isEmpty());
        assertTrue(host.external.isEmpty());
        assertEquals("10 of 12 clients", host.text(R.id.msg_title_holder));
    }
}
