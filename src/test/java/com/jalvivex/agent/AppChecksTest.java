/*
 * These Robolectric tests drive the app through AppHost, which seeds a fresh copy of the local API
 * server's store for each test. Each test sets data in the store, launches the app or signs in,
 * then checks the dialogs shown, the intents sent to other apps and the requests the server
 * received. The last two tests exercise JalvivexCache directly, without any screens. tearDown
 * closes the host so that its activities and service end before the next test begins.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.LoginActivity;
import com.jalvivex.framework.common.JalvivexCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The checks every screen runs (app update, Play services), the drawer's feedback and hotline
 * rows, and the image cache that loads the drawer's agent photo.
 */
@RunWith(RobolectricTestRunner.class)
public class AppChecksTest {

    /**
     * This e-mail is used for every sign-in. The feedback test also expects it to reach Apptentive
     * as the initial user e-mail.
     */
    private static final String EMAIL = "ann.agent@example.com";

    /**
     * JUnit makes a new instance for each test, so each test gets its own host. That host clears
     * the app's singletons and reseeds the server.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void forcedUpdateBlocksTheAppAndOpensTheStore() {
        // With these versions the store answers with a forced update, as the asserts below expect.
        host.store.setVersions(2, 2);
        host.launch();

        Map<String, String> check = host.store.lastRequest("check/agentapp/update");
        // The app reports its own version to the server as "1".
        assertEquals("1", check.get("appversion"));
        host.current(LoginActivity.class);
        AlertDialog prompt = host.alert();
        assertEquals(host.store.forceMessage, host.shownMessage(prompt));
        // A forced prompt hides the positive button and stays open on Back, so the store button is
        // the only way out.
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        prompt.onBackPressed();
        assertTrue(prompt.isShowing());

        assertEquals(app(R.string.update_now), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        // The store intent has no component in the app's package, so AppHost records it in
        // external instead of starting an activity.
        Intent store = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalvivex.agent", store.getDataString());
        // After opening the store the app finishes, which leaves AppHost's back stack empty.
        assertNull("the app closed", host.current());
    }

    @Test
    public void suggestedUpdateShowsOnceADay() {
        host.store.setVersions(2, 1);
        host.launch();

        AlertDialog prompt = host.alert();
        assertEquals(host.store.suggestMessage, host.shownMessage(prompt));
        assertEquals(app(R.string.update_now), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app(R.string.cancel), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Dismissing the suggestion must keep it from coming back after sign-in, and the server
        // must see only one update check.
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());

        host.signIn(EMAIL, "pass1234");
        host.current(HomeActivity.class);
        assertFalse(showing(host.store.suggestMessage));
        assertEquals(1, host.store.requests("check/agentapp/update").size());
    }

    @Test
    public void newestVersionShowsNothing() {
        host.launch();

        assertEquals(1, host.store.requests("check/agentapp/update").size());
        host.current(LoginActivity.class);
        // dialog() returns null unless the latest dialog is still showing.
        assertNull(host.dialog());
    }

    @Test
    public void homeWithoutPlayServicesShowsTheLibraryDialog() {
        host.signIn(EMAIL, "pass1234");

        // Without Play services in this environment, the home screen shows the library's own error
        // dialog, which is found by its fragment tag.
        DialogFragment error = (DialogFragment) host.current(HomeActivity.class).getFragmentManager()
                .findFragmentByTag("GooglePlayServicesErrorDialog");
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Get Google Play services", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The dialog's button starts an intent for the store package, which AppHost records as
        // external.
        assertEquals("com.android.vending", host.external.get(host.external.size() - 1).getPackage());
    }

    @Test
    public void sendFeedbackOpensTheMessageCentreWithTheAgentsEmail() {
        // Three replies delivered before sign-in should show as the badge "3" on the feedback row.
        for (int i = 0; i < 3; i++) {
            Apptentive.deliverReply(host.app, "Thanks for your feedback");
        }
        host.signIn(EMAIL, "pass1234");

        host.click(R.id.greenInfoBtnHolder);
        View row = host.drawerRow(app(R.string.send_feedback));
        TextView badge = row.findViewById(R.id.badge_holder);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        host.tapRow(row);

        // Tapping the row hands over the signed-in e-mail, engages exactly one event and opens the
        // message centre once.
        assertEquals(EMAIL, Apptentive.getInitialUserEmail(host.app));
        assertEquals(Collections.singletonList("Apptentive_Feedback_Android"), Apptentive.getEngagedEvents(host.app));
        assertEquals(1, Apptentive.getMessageCenterRequests(host.app));
    }

    @Test
    public void agentHotlineConfirmsThenOpensTheDialer() {
        host.signIn(EMAIL, "pass1234");

        host.click(R.id.greenInfoBtnHolder);
        host.tapRow(host.drawerRow(app(R.string.agent_hotline)));
        AlertDialog confirm = host.alert();
        assertEquals(app(R.string.call_agent_hotline), host.shownMessage(confirm));
        assertEquals(app(R.string.call), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);

        // The dial intent comes only after the confirm button is pressed, and its number is taken
        // from the app's string resource.
        Intent dial = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app(R.string.jalvivex_agent_hotline_phone), dial.getDataString());
    }

    @Test
    public void photoUrlWithoutAnExtensionIsCachedAsOneFlatFile() {
        // The scheme is dropped along with the dots and slashes, and no extension is added.
        assertEquals("imagesexamplecomagents42photo",
                new JalvivexCache(host.app).getFileNameFromUrl("http://images.example.com/agents/42/photo"));
    }

    @Test
    public void cancelAfterADownloadEndedTellsNothing() throws InterruptedException {
        JalvivexCache cache = new JalvivexCache(host.app);
        JalvivexCache.ImageCacheParams params = new JalvivexCache.ImageCacheParams(host.app, "photos");
        params.diskCacheEnabled = false;
        cache.init(params);
        List<String> told = Collections.synchronizedList(new ArrayList<>());
        // A proxy records the name of each delegate method in call order. The calls can come from
        // worker threads, so the list is synchronized.
        JalvivexCache.IJalvivexCacheDelegate delegate = (JalvivexCache.IJalvivexCacheDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {JalvivexCache.IJalvivexCacheDelegate.class},
                (proxy, method, args) -> {
                    told.add(method.getName());
                    return null;
                });
        ImageView photo = new ImageView(host.app);
        // Nothing is expected to listen on port 1 of the loopback address, so the download fails.
        String url = "http://127.0.0.1:1/agents/42/photo.jpg";
        cache.getImageForImageView(url, photo, delegate);
        // Polls up to 500 times at 10 ms each, about 5 s in all. Each pass runs the posted
        // main-thread callbacks, and the loop stops once the failure has been reported.
        for (int i = 0; i < 500 && !told.contains("failedDownloading"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(50); // the worker ends its run after posting the callback
        // Cancelling after the failure must add no call, leaving exactly these two callbacks in
        // this order.
        cache.Cancel(url);
        assertEquals(Arrays.asList("beforeImageDownloading", "failedDownloading"), told);
    }

    private String app(int id) {
        return host.app.getString(id);
    }

    /** Whether any dialog showing now shows this message. */
    private boolean showing(String text) {
        // This scans every dialog shown during the test, unlike host.dialog(), which looks only at
        // the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && text.equals(host.shownMessage(dialog))) {
                return true;
            }
        }
        return false;
    }
}
