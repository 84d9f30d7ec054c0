/*
 * Holds shared constant values, and the private constructor throws so no instance is created.
 * getInvalidParameter builds a placeholder parameter whose index is INVALID_TYPE and whose name is
 * the localized "select one" text.
 */
package com.jalvivex.agent.commons;

import android.content.Context;

import com.jalvivex.agent.R;
import com.jalvivex.agent.model.Parameter;

public class Constant {
	public final static int UPDATE_LEFT_VOICE_MAIL = 1;
	/**
	 * Integer.MIN_VALUE marks the placeholder built by getInvalidParameter.
	 */
	public final static int INVALID_TYPE = Integer.MIN_VALUE;
	public final static String SEGMENT_CATEGORY = null;
	public final static int UPDATE_TALKED = 3;
	public static final int REMINDER_CALL_TYPE = 0;
	public static final int REMINDER_MEETING_TYPE = 1;
	public static final String NOTIFICATION_SOURCE_SYSTEM = "system_level";
	public static final String NOTIFICATION_SOURCE_APP = "app";
	public static final String ACTIVITY_LOGIN_REQUIRED_KEY  = "com.jalvivex.agent.commons.ACTIVITY_LOGIN_REQUIRED_KEY";
	public static final String BROADCAST_INTENT_KEY = "com.jalvivex.agent.commons.BROADCAST_INTENT_KEY";
	public static final int ACTIVITY_LOGIN_SUCCESS = 0x101;
	/**
	 * Throwing here makes even a reflective instantiation fail.
	 */
	private Constant() throws Exception{
		throw new Exception();
	}
	public static Parameter.SingleParameter getInvalidParameter(Context context){
		Parameter.SingleParameter p = new Parameter.SingleParameter();
		p.setIndex(INVALID_TYPE);
		p.setName(context.getString(R.string.select_one));
		return p;
	}
}
