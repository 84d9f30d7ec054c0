/*
 * Adds small helpers on top of the framework Utils: a JSON string read with a fallback, thousands
 * grouping for integer strings, and launchers that hand a phone number, URL, email address or SMS
 * number to another app through an Android intent. Each launcher catches any exception and logs it
 * instead of throwing, so a caller gets no sign that nothing opened.
 */
package com.jalvivex.agent.commons;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class Utils extends com.jalvivex.framework.common.Utils {

	
	public static final String optJsonString(JSONObject json, String key,
			String def) {
		// isNull is true both for a missing key and for a JSON null, so both give def; any other
		// value is turned into a string by optString, e.g. 5 becomes "5".
		return json.isNull(key) ? def : json.optString(key, def);
	}

	public static String FormatNumber(String number) {
		try {
			DecimalFormat df = new DecimalFormat("#,###");
			// Anything that is not an int, such as "12.5", "abc", null or "3000000000", throws
			// here and the input is returned unchanged; "1234567" becomes "1,234,567", with the
			// separator set by the default locale.
			int num = Integer.parseInt(number);
			number = df.format(num);
		} catch (Exception e) {

		}
		return number;
	}
	
	public static void Call(Context context, String telNum) {
		Call(context, telNum, false);
	}
	public static void Call(Context context, String telNum, boolean newTask) {
		try {
			Uri uri = Uri.parse("tel:" + telNum);
			// ACTION_DIAL only opens the dialer with the number filled in; it does not place the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			if (newTask) {
				// Starting an activity from a Context that is not an Activity needs this flag;
				// without it startActivity throws, and the catch below only logs the error.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);

		} catch (Exception e) {
			Log.e("Tel error", e.getMessage());
		}
	}

	public static void OpenBrowser(Context context, String url, boolean newTask) {
		try {

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (newTask) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("Browser error", e.getMessage());
		}
	}
	
	public static void Email(Context context, String email, boolean newTask) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"
					+ (email == null ? "" : email)));
			if (newTask) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("Email Error", e.getMessage());
		}
	}

	public static void SMS(Context context, String PhoneNum, boolean newTask) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms",
					PhoneNum, null));

			if (newTask) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("SMS Error", e.getMessage());
		}
	}

}
