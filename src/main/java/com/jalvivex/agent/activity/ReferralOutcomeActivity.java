package com.jalvivex.agent.activity;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.model.ClientInfo;

/**
 * What the referral screens (accept, pending, decline, referral) share: the Back arrow, a "done"
 * button to the client list, and Back that returns to the notification list when opened from it.
 */
public abstract class ReferralOutcomeActivity extends AgentActionbarActivity {

    /** Sets the layout, shows the Back arrow and makes its bt_done go to the client list. */
    protected void setOutcomeView(int layoutResID) {
        setContentView(layoutResID);
        showBack();
        findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.backToHome(ReferralOutcomeActivity.this);
            }
        });
    }

    /**
     * Fills the client views of activity_accept or activity_referral and shows them; they stay
     * hidden while the client is not known.
     */
    protected void showClient(ClientInfo clientInfo) {
        View holder = findViewById(R.id.client_info_holder);
        if (clientInfo == null) {
            holder.setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.name)).setText(clientInfo.getName());
        ((TextView) findViewById(R.id.phone_content)).setText(Convert.filterDisplay(clientInfo.getPhone()));
        ((TextView) findViewById(R.id.email_content)).setText(Convert.filterDisplay(clientInfo.getEmail()));
        ((TextView) findViewById(R.id.address_content)).setText(Convert.filterDisplay(clientInfo.getAddress()));
        ((TextView) findViewById(R.id.price_content)).setText(Convert.price_show(clientInfo.getPrice()));
        ((TextView) findViewById(R.id.received_content)).setText(clientInfo.getReceivedTime());
        holder.setVisibility(View.VISIBLE);
    }

    /** Opens the given screen with this screen's extras in place of this one. */
    protected void openInstead(Class<?> screen) {
        startActivity(new Intent(getIntent()).setClass(this, screen));
        finish();
    }

    /**
     * Opened from the notification list, Back returns there; otherwise it goes to the client list.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("com.jalvivex.agent.NotificationManagerActivity", false)) {
            finish();
        } else {
            UIHelper.backToHome(this);
        }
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
