/*
 * Shows a screen for a client who is not available, with a centered bold title set as a custom
 * action bar view. Both the Up button and back go to the home screen through UIHelper.backToHome
 * instead of the default back stack pop.
 */
package com.jalvivex.agent.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.UIHelper;

public class NoAvailableActivity extends AgentActionbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_noavailable);

        ActionBar actionBar = getActionBar();
        showBack();
        actionBar.setDisplayShowCustomEnabled(true);
        TextView textView = new TextView(this);
        textView.setText(R.string.client_not_available);
        textView.setTextColor(Color.rgb(22, 60, 71));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textnormal16));
        textView.setTypeface(Typeface.create("null", Typeface.BOLD));
        // Wrap-content params with center gravity keep the custom title centered in the action
        // bar.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        actionBar.setCustomView(textView, layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the same back handling, so both paths reach home.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default finish on back never runs; navigation goes only
        // through backToHome.
        UIHelper.backToHome(this);
    }
}
