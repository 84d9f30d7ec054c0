/*
 * Three checks of start-up and resource handling. When signed out, launching the app shows the
 * login form. ServiceHelper's private "context" field must hold the application object, not the
 * activity that asked for the helper. Destroying MyService must shut down the executor stored in
 * AbstractService. Both private fields are read by reflection under their exact names, so renaming
 * either one makes these tests fail with NoSuchFieldException.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvivex.agent.activity.LoginActivity;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.framework.service.AbstractService;
import com.jalvivex.framework.service.ServiceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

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
        // The form holder must be visible, and the email field, password field and sign-in button
        // actually on screen.
        assertEquals(View.VISIBLE, host.find(R.id.login_holder).getVisibility());
        assertTrue(host.find(R.id.emailinput).isShown());
        assertTrue(host.find(R.id.passwordinput).isShown());
        assertTrue(host.find(R.id.btSighIn).isShown());
    }

    @Test
    public void requestsHoldTheAppNotTheScreenThatMadeThem() throws ReflectiveOperationException {
        host.launch();
        // getDeclaredField sees only fields that ServiceHelper itself declares.
        Field context = ServiceHelper.class.getDeclaredField("context");
        context.setAccessible(true);
        // assertSame compares identity, so an activity held here, even one wrapping the app, fails
        // the test.
        assertSame(host.app, context.get(ServiceHelper.getInstance(host.current())));
    }

    @Test
    public void destroyedServiceStopsItsWorkerThreads() throws ReflectiveOperationException {
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        // The field is looked up on AbstractService, because getDeclaredField on MyService would
        // not find a field inherited from its superclass.
        Field pool = AbstractService.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        // The executor is captured before destroy, so the shutdown can be checked on the same
        // object afterwards.
        ExecutorService workers = (ExecutorService) pool.get(service.get());
        service.destroy();
        assertTrue(workers.isShutdown());
    }
}
