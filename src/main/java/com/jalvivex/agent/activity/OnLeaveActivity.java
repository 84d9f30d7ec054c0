package com.jalvivex.agent.activity;

import android.os.Bundle;

import com.jalvivex.agent.fragments.GoOnLeaveFragment;

/**
 * Hosts the leave form, GoOnLeaveFragment, in the type the drawer's leave sub-menus pass:
 * GoOnLeaveFragment.SET_RECURRING_TYPE (2) for recurring days, SET_FUTURE_DATE_TYPE (1) for a
 * future date. The fragment closes the screen with Pop once its request succeeds or on cancel.
 */
public class OnLeaveActivity extends AgentActionbarActivity {
    public static final String INIT_GO_ON_LEAVE_TYPE_KEY = "com.jalvivex.agent.activity.OnLeaveActivity.INIT_GO_ON_LEAVE_TYPE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so a recreated activity finds it under its tag and must not
        // attach a second copy.
        if (getFragmentManager().findFragmentByTag(GoOnLeaveFragment.class.getName()) == null) {
            int type = getIntent().getIntExtra(INIT_GO_ON_LEAVE_TYPE_KEY, GoOnLeaveFragment.SET_FUTURE_DATE_TYPE);
            AttachFragment(GoOnLeaveFragment.newInstance(type), GoOnLeaveFragment.class.getName());
        }
    }
}
