/*
 * Shows a confirmation screen that closes itself about two seconds after creation and reports
 * RESULT_OK to the caller, whether it times out or the user presses back.
 */
package com.jalvivex.agent.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.jalvivex.agent.R;

public class NiceWorkActivity extends AgentActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nice_work);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the work if back has already finished the activity, so the result and
                // finish are not repeated.
                if (!isFinishing()) {
                    NiceWorkActivity.this.setResult(Activity.RESULT_OK);
                    NiceWorkActivity.this.finish();
                }
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        this.setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
