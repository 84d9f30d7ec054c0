package com.jalvivex.agent;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity.onBackPressed only finishes the activity. On a device it first pops the
 * activity's fragment back stack (PushFragment/Pop in AgentActionbarActivity rest on that), and
 * finishes only when nothing is left to pop. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowBackStackActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = realActivity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
