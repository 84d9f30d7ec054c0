package com.jalvivex.agent.activity;

import android.os.Bundle;

import com.jalvivex.agent.R;

/**
 * The agent declined the client, from a referral request or a referral.
 */
public class DeclineActivity extends ReferralOutcomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOutcomeView(R.layout.activity_decline);
    }
}
