package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvivex.agent.activity.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void launcherSignedOutOpensLoginForm() {
        host.launch();
        host.current(LoginActivity.class);
        assertEquals(View.VISIBLE, host.find(R.id.login_holder).getVisibility());
        assertTrue(host.find(R.id.emailinput).isShown());
        assertTrue(host.find(R.id.passwordinput).isShown());
        assertTrue(host.find(R.id.btSighIn).isShown());
    }
}
