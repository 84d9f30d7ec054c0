/*
 * Holds a process-wide map of flags and objects shared between screens, keyed by the constants
 * declared here. getInstance returns one shared instance even though the constructor is public.
 * removeBoolean reads and clears a flag in one step.
 */
package com.jalvivex.agent.commons;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Consistent {
	private static Consistent instance = null;
	private Map<String, Object> appHost;
	public static final String NOTIFICATION_HAS_UPDATED_KEY = "com.jalvivex.agent.commons.NOTIFICATION_HAS_UPDATED_KEY";
	public static final String NOTIFICATION_SOURCE_KEY = "com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY";
	public static final String CLIENT_SHOULD_BE_REMOVE_FLAG_KEY = "com.jalvivex.agent.commons.CLIENT_SHOULD_BE_REMOVE_FLAG_KEY";
	public static final String NOTES_SHOULD_BE_UPDATE_FLAG_KEY = "com.jalvivex.agent.commons.NOTES_SHOULD_BE_UPDATE_FLAG_KEY";
	public static final String HAS_NEW_NOTIFICATION_COMING_FLAG_KEY = "com.jalvivex.agent.commons.HAS_NOTIFICATION_COMING_FLAG_KEY";

	public Consistent() {
		appHost = new HashMap<String, Object>();
	}

	public static Consistent getInstance(Context context) {
		if (instance == null) {
			synchronized (context.getApplicationContext()) {
				if (instance == null) {
					instance = new Consistent();
				}
			}
		}
		return instance;
	}

	public Map<String, Object> getAppHost() {
		return appHost;
	}

	/**
	 * Returns a flag once and removes it, so a second call gives false. A missing key also gives
	 * false. A non-Boolean value under the key throws ClassCastException.
	 */
	public final boolean removeBoolean(String key) {
		Boolean flag = (Boolean) appHost.remove(key);
		if (flag == null)
			flag = false;
		return flag;
	}
}
