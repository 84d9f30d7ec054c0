/*
 * Static helpers that turn raw values into display text: short countdowns, US currency, grouped
 * integers, a dash for missing text, and optional JSON strings. Input that fails to parse is
 * returned unchanged.
 */
package com.jalvivex.agent.commons;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class Convert {

	/**
	 * Formats up to five minutes as m:ss; for example 125000 ms gives 2 minutes and 5 seconds,
	 * shown as "2:05". Anything over 300000 gives an empty string.
	 */
	public static String showTime(long timespan) {
		String result = "";
		if (timespan > 300000) {
			result = "";
		} else {
			long minutes = timespan / 60000;
			long sec = (timespan - minutes * 60000) / 1000;
			String paddedSeconds = "0" + sec;
			// Keeps the last two characters, so 5 becomes "05" and 45 turns "045" into "45".
			paddedSeconds = paddedSeconds.substring(paddedSeconds.length() - 2, paddedSeconds.length());
			result = minutes + ":" + paddedSeconds;
		}
		return result;
	}

	public static String price_show(String Price) {
		String result = Price;
		try {
			int price_temp = Integer.parseInt(Price);
			NumberFormat currencyFormatA = NumberFormat.getCurrencyInstance(Locale.US);
			// For example "1500" formats as "$1,500.00" and then becomes "$1,500".
			result = currencyFormatA.format(price_temp).replaceAll("\\.00", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String FormatNumber(String p) {
		try {
			DecimalFormat df = new DecimalFormat("#,###");
			int ctemp = Integer.parseInt(p);
			p = df.format(ctemp);
		} catch (Exception e) {
			// Non-numeric input is returned unchanged.
		}
		return p;
	}

	/**
	 * Treats null, empty and the literal text "null" as missing.
	 */
	public static String filterDisplay(String originalText) {
		if (com.jalvivex.framework.common.Utils.isNullOrEmpty(originalText) || "null".equals(originalText))
			originalText = "-";
		return originalText;
	}
	
	public final static String optJson(JSONObject json, String key,
			String default_value) {
		// isNull also catches an explicit JSON null, which would otherwise come back as text
		// instead of the default.
		if (!json.isNull(key)) {
			return json.optString(key, default_value);
		} else {
			return default_value;
		}
	}

}
