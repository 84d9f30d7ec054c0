package com.jalvivex.framework.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A simple non-UI Fragment that stores a single Object and is retained over
 * configuration changes.
 */
public final class RetainFragment<T> extends Fragment {

	public static final String TAG = "com.jalvivex.movotoframework.retainfragment";
	T t = null;

	public final T getT() {
		return t;
	}

	public final void setT(T t) {
		this.t = t;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@SuppressWarnings("unchecked")
	public static <K> RetainFragment<K> newInstance(FragmentManager manager) {
		RetainFragment<K> fragment = (RetainFragment<K>) manager.findFragmentByTag(TAG);

		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (fragment == null) {
			fragment = new RetainFragment<K>();
			manager.beginTransaction().add(fragment, TAG).commit();
		}
		return fragment;
	}
}
