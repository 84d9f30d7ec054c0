/*
 * Holds the lifecycle and request logic shared by both activity bases. Request overloads tag each
 * request with the helper's identifier. The receiver from onResume dispatches a result broadcast
 * only when its identifier equals that value.
 */
package com.jalvivex.framework.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.jalvivex.framework.service.AbstractService;
import com.jalvivex.framework.service.ServiceHelper;

public class ActivityDelegate {

	public static final String ACTIVITY_IDENTIFIER = "com.jalvivex.framework.activity_indetifier";

	/**
	 * Reuses the saved identifier after recreation, so results of requests sent before it still
	 * match. Otherwise it draws a fresh one from the request-id generator.
	 */
	public static long onCreate(Bundle savedInstanceState, Activity context) {
		long identifier;
		if (savedInstanceState != null && savedInstanceState.containsKey(ACTIVITY_IDENTIFIER)) {
			identifier = savedInstanceState.getLong(ACTIVITY_IDENTIFIER);
		} else {
			identifier = ServiceHelper.getInstance(context).generateRequestID();
		}

		return identifier;
	}

	public static void onSaveInstanceState(Bundle outState, final IServiceHelper helper) {
		outState.putLong(ACTIVITY_IDENTIFIER, helper.getIdentifier());
	}

	public static BroadcastReceiver onResume(final IServiceHelper helper, Activity activity) {
		IntentFilter filter = new IntentFilter(ServiceHelper.ACTION_RESULT);
		BroadcastReceiver requestReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A missing extra reads as 0, which matches only a helper whose identifier is 0.
				long identify = intent.getLongExtra(AbstractService.IDENTIFIER, 0L);

				if (identify == helper.getIdentifier()) {
					long requestid = intent.getLongExtra(AbstractService.REQUEST_ID, 0L);
					// stop runs before completed or error, whichever outcome follows.
					helper.stop(requestid);
					// Extract data included in the Intent
					boolean result = intent.getBooleanExtra(AbstractService.RESULT_SUCCESS, false);
					Bundle data = intent.getBundleExtra(AbstractService.RESULT_DATA);

					// A missing success flag defaults to false and is reported as an error. data
					// may be null in either branch.
					if (result) {
						helper.completed(requestid, data);
					} else {
						helper.error(requestid, data);
					}
				}

			}
		};
		activity.registerReceiver(requestReceiver, filter);
		return requestReceiver;
	}

	public static void onPause(Activity activity, BroadcastReceiver requestReceiver) {
		// Skips unregistering when no receiver was stored.
		if (requestReceiver != null) {
			activity.unregisterReceiver(requestReceiver);
		}
	}


	/**
	 * Sends the request with 0L where the other overloads pass the helper's identifier, and calls
	 * no start.
	 */
	public static final void Request(final Context context, final long requestid, final Bundle bundle,
			Class<? extends AbstractService> cls) {
		ServiceHelper.getInstance(context).Request(requestid, bundle, cls, 0L);
	}



	/**
	 * start runs before the request is handed to ServiceHelper.
	 */
	public static final void Request(Activity activity, IServiceHelper helper, final long requestid,
			final Bundle bundle,
			Class<? extends AbstractService> cls) {
		helper.start(requestid);

		ServiceHelper.getInstance(activity).Request(requestid, bundle, cls, helper.getIdentifier());
	}



	public static final long Request(Activity activity, IServiceHelper helper, final Bundle bundle,
			Class<? extends AbstractService> cls) {

		long requestid = ServiceHelper.getInstance(activity).generateRequestID();
		Request(activity, helper, requestid, bundle, cls);

		return requestid;
	}
}
