/*
 * Base activity that sends service requests through ActivityDelegate and receives their results
 * while resumed. Its identifier survives recreation through the saved state. Subclasses supply the
 * IServiceHelper callbacks start, stop, completed and error.
 */
package com.jalvivex.framework.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;

import com.jalvivex.framework.service.AbstractService;

public abstract class AbstractActivity extends Activity implements IServiceHelper {

	/**
	 * Result broadcasts reach the callbacks only when they carry this value. It stays 0 until
	 * onCreate runs, so requests belong after it.
	 */
	private long identifier;

	/**
	 * Registered in onResume and unregistered in onPause, so results are received only while the
	 * activity is resumed.
	 */
	private BroadcastReceiver requestReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		identifier = ActivityDelegate.onCreate(savedInstanceState, this);
	}

	public final long Request(final Bundle bundle, Class<? extends AbstractService> cls) {
		return ActivityDelegate.Request(this, this, bundle, cls);
	}

	public final void Request(long requestid, final Bundle bundle, Class<? extends AbstractService> cls) {
		ActivityDelegate.Request(this, this, requestid, bundle, cls);
	}

	public long getIdentifier() {
		return identifier;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ActivityDelegate.onSaveInstanceState(outState, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		requestReceiver = ActivityDelegate.onResume(this, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ActivityDelegate.onPause(this, requestReceiver);
	}
}
