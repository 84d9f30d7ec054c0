package com.jalvivex.agent;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app's launcher the way Android does, against the
 * API server's replacement, follows each screen the app opens, prints the activity and the text it
 * shows and saves a picture of it as target/screen-N-NAME.png. Its name keeps the test command
 * from running it by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int screens;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.onScreen = activity -> show(host, activity);
        host.launch();
        System.out.println("Settled on " + host.describe());
        System.out.println("  picture: " + host.screenshot("screen-final"));
        host.close();
    }

    private void show(AppHost host, Activity activity) {
        try {
            screens++;
            System.out.println("Opened " + host.describe());
            System.out.println("  picture: " + host.screenshot("screen-" + screens + "-" + activity.getClass().getSimpleName()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
