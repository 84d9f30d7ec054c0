/*
 * Robolectric tests cover the ways into and out of the app: form sign-in, smart sign-in by phone
 * number, forgotten password, staying signed in across starts, device registration and sign-out.
 * Each test drives an AppHost. Its fake store records requests by path, such as "login/v2",
 * "smartlogin/v2", "forgetpwd/v2", "register/device" and "get/clientlist", and the assertions read
 * the fields of the last request or count them. restart() swaps the host for a new one to stand
 * for a new process start, and tearDown closes whichever host is current at the end. The phone
 * number that smart sign-in sends is set through the shadowed TelephonyManager.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.jalvivex.agent.activity.ForgotPwActivity;
import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.LoginActivity;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.JalvivexAgentSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sign in (form and smart), forgotten password, staying signed in, device registration, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Ann signs in as agent "42" in these tests, as the client-list requests show.
     */
    private static final String ANN = "ann.agent@example.com";

    /**
     * Not final, because restart() replaces it.
     */
    private AppHost host = new AppHost();

    @After
    public void tearDown() {
        // After a restart this closes the replacement host, since restart() already closed the
        // first one.
        host.close();
    }

    /** A new start of the app's process: the activities end, the statics go, the stored prefs stay. */
    private void restart() {
        host.close();
        // Later calls in the test, tearDown included, use this new host.
        host = new AppHost();
    }

    private void setLine1Number(String number) {
        // Sets the number the app's telephony service reports; smart sign-in sends it as "phone".
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    @Test
    public void signInWithEmailAndPasswordOpensTheClientList() {
        host.signIn(ANN, "pass1234");

        host.current(HomeActivity.class);
        // The typed password is what goes out in the "pwd" field.
        assertEquals("pass1234", host.store.lastRequest("login/v2").get("pwd"));
        assertEquals("42", host.store.lastRequest("get/clientlist").get("agentid"));
        // The home title counts 10 shown clients out of 12.
        assertTrue(host.describe().contains("10 of 12 clients"));
    }

    @Test
    public void eachRefusalOfTheServerShowsItsAlert() {
        // The passwords sent are 18 and 4 characters long: both ends of the rule reach the server.
        host.signIn(ANN, "pass1234pass1234pa");
        assertEquals("The email address or password you provided does not match our records. Please try again.",
                host.alertMessage());
        // The alert is dismissed before each new attempt so the next alertMessage reads a fresh
        // dialog.
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        host.signIn("nobody@example.com", "pw12");
        assertEquals("The email address does not exist. Please try again.", host.alertMessage());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        host.signIn("cara.office@example.com", "office77");
        assertEquals("You are not an agent.", host.alertMessage());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        // Locking agent "42" in the store makes correct credentials fail, with the try_again text
        // as the message.
        host.store.agent("42").locked = true;
        host.signIn(ANN, "pass1234");
        assertEquals(host.app.getString(R.string.try_again), host.alertMessage());

        // All four attempts reached the server, yet the session stays signed out and the form
        // stays current.
        assertEquals(4, host.store.requests("login/v2").size());
        host.current(LoginActivity.class);
        assertFalse(JalvivexAgentSession.getInstance().isLogin());
    }

    @Test
    public void badInputOrNoNetworkSendsNothing() {
        // "ann.agent@" is refused locally before any request.
        host.signIn("ann.agent@", "pass1234");
        assertEquals("Please try again", host.alertMessage());
        // "abc" has 3 characters and the next password has 19, one past each end of the 4-18 rule.
        host.signIn(ANN, "abc");
        assertEquals("Must be 4-18 characters", host.alertMessage());
        host.signIn(ANN, "pass1234pass1234pas");
        assertEquals("Must be 4-18 characters", host.alertMessage());
        // With no active network the connectivity alert appears instead of a request.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.signIn(ANN, "pass1234");
        assertEquals("Internet Connection Unavailable", host.alertTitle());

        // None of the four attempts sent a login request.
        assertTrue(host.store.requests("login/v2").isEmpty());
        host.current(LoginActivity.class);
    }

    @Test
    public void smartSignInByThePhoneNumberSkipsTheForm() {
        setLine1Number("5551234567");
        List<Activity> screens = new ArrayList<>();
        // Collects each activity as it appears, so the login screen can be examined after home has
        // replaced it.
        host.onScreen = screens::add;
        host.launch();

        host.current(HomeActivity.class);
        assertEquals("5551234567", host.store.lastRequest("smartlogin/v2").get("phone"));
        assertTrue(host.store.requests("login/v2").isEmpty());
        assertEquals("42", host.store.lastRequest("get/clientlist").get("agentid"));
        // The second screen shown after launch is expected to be the login screen, with its form
        // hidden while smart sign-in runs.
        Activity login = screens.get(1);
        assertTrue(login instanceof LoginActivity);
        assertEquals(View.GONE, login.findViewById(R.id.login_holder).getVisibility());
    }

    @Test
    public void smartSignInRotatedBeforeItsAnswerSendsTheNumberAgain() {
        setLine1Number("5551234567");
        // Builds the login screen outside the host and recreates it before settling. Two
        // smart-login requests are then expected, the second with the same number.
        Robolectric.buildActivity(LoginActivity.class).setup().recreate();
        host.settle();
        List<Map<String, String>> sent = host.store.requests("smartlogin/v2");
        assertEquals(2, sent.size());
        assertEquals("5551234567", sent.get(1).get("phone"));
    }

    @Test
    public void refusedSmartSignInShowsTheFormWithTheStoredEmail() {
        host.signIn(ANN, "pass1234");
        signOut();
        restart();
        // A different number from "5551234567", used in a test that expects the smart sign-in to
        // be refused.
        setLine1Number("5550009999");
        host.launch();

        host.current(LoginActivity.class);
        assertEquals("5550009999", host.store.lastRequest("smartlogin/v2").get("phone"));
        assertEquals(View.VISIBLE, host.find(R.id.login_holder).getVisibility());
        // The email from the earlier sign-in fills the form, and no dialog reports the refusal.
        assertEquals(ANN, ((EditText) host.find(R.id.emailinput)).getText().toString());
        assertNull(host.dialog());
    }

    @Test
    public void forgottenPasswordSendsTheEmailAndLeadsBackToSignIn() {
        host.launch();
        host.click(R.id.forgot_pw);
        host.current(ForgotPwActivity.class);
        ((EditText) host.find(R.id.email_input)).setText(ANN);
        host.click(R.id.bt_send);

        assertEquals(ANN, host.store.lastRequest("forgetpwd/v2").get("email"));
        // A sent request ends in the forgot_pw_tips alert, and dismissing it leads back to
        // sign-in.
        assertEquals(host.app.getString(R.string.forgot_pw_tips), host.alertMessage());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        host.current(LoginActivity.class);
    }

    @Test
    public void forgottenPasswordRefusalsKeepTheForm() {
        host.launch();
        host.click(R.id.forgot_pw);
        // An empty email is refused locally, so nothing is sent.
        host.click(R.id.bt_send);
        assertEquals("Please try again", host.alertMessage());
        assertTrue(host.store.requests("forgetpwd/v2").isEmpty());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);

        ((EditText) host.find(R.id.email_input)).setText("nobody@example.com");
        host.click(R.id.bt_send);
        // The server's refusal is shown with a "Something went wrong: " prefix, and the form stays
        // open after dismissal.
        assertEquals("Something went wrong: The email address does not exist.", host.alertMessage());
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        host.current(ForgotPwActivity.class);

        // Cancel goes back to sign-in without sending.
        host.click(R.id.bt_cancel_holder);
        host.current(LoginActivity.class);
    }

    @Test
    public void aNewStartAfterASignInGoesHomeWithoutTheForm() {
        host.signIn(ANN, "pass1234");
        restart();
        List<Activity> screens = new ArrayList<>();
        host.onScreen = screens::add;
        host.launch();

        host.current(HomeActivity.class);
        // No screen shown during the new start may be the login screen, not even briefly.
        for (Activity screen : screens) {
            assertFalse(screen instanceof LoginActivity);
        }
        assertEquals("42", host.store.lastRequest("get/clientlist").get("agentid"));
    }

    @Test
    public void signInRegistersTheDeviceWithTheServer() {
        host.signIn(ANN, "pass1234");

        // The session's registration id must be non-empty and equal to the token the store holds
        // for Ann.
        String token = JalvivexAgentSession.getInstance().getRegId();
        assertFalse(token.isEmpty());
        assertEquals(token, host.store.deviceToken(ANN));
        Map<String, String> sent = host.store.lastRequest("register/device");
        assertEquals(ANN, sent.get("email"));
        // "ostype" is sent as "2", and the device identity is the one the app's system object
        // reports.
        assertEquals("2", sent.get("ostype"));
        assertEquals(JalvivexAgentSystem.getInstance().getDeviceID(), sent.get("deviceidentity"));

        // The session keeps the registered email: a new start registers nothing again.
        restart();
        host.launch();
        host.current(HomeActivity.class);
        // Asserted after the restart, so it covers only the new start.
        assertTrue(host.store.requests("register/device").isEmpty());
    }

    @Test
    public void signOutFromTheDrawerShowsTheFormAndTheNextStartAsksAgain() {
        host.signIn(ANN, "pass1234");
        signOut();

        host.current(LoginActivity.class);
        assertEquals(View.VISIBLE, host.find(R.id.login_holder).getVisibility());
        // After signing out, the form is shown with the email kept.
        assertEquals(ANN, ((EditText) host.find(R.id.emailinput)).getText().toString());
        restart();
        host.launch();
        // A new start after sign-out shows the form again.
        host.current(LoginActivity.class);
        assertEquals(View.VISIBLE, host.find(R.id.login_holder).getVisibility());
    }

    /** Opens the drawer and taps its "Logout" row. */
    private void signOut() {
        host.click(R.id.greenInfoBtnHolder);
        host.tapRow(host.drawerRow("Logout"));
    }
}
