package com.jalvivex.agent.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.UIHelper;

/**
 * The agent declined the client, from a referral request or a referral.
 */
public class DeclineActivity extends AgentActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decline);
        showBack();
        findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.backToHome(DeclineActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        AcceptActivity.backFromResult(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
