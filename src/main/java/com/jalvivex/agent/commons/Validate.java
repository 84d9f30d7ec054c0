/*
 * Checks user-entered names, phone numbers, emails and passwords, returning true when a value is
 * acceptable; Regphone and Regemail need a non-null argument.
 */
package com.jalvivex.agent.commons;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validate {
	static final int MAX_NAME_LENGTH = 100;

	public static final boolean Regname(String name, Context context) {
		// Length is measured after trimming, so "  Ann  " counts as 3 and an all-space name is
		// rejected.
		return !(name == null || name.trim().length() == 0 || name.trim()
				.length() > MAX_NAME_LENGTH);
	}

	public static boolean Regphone(String phone) {
		boolean result = false;
		String _phone = phone.replace("-", "");
		if (_phone.length() >= 10) {
			// numbers that are rejected as placeholders
			String wholeNum = "0000000000,1111111111," + "2222222222,"
					+ "3333333333," + "4444444444," + "5555555555,"
					+ "6666666666," + "7777777777," + "8888888888,"
					+ "9999999999," + "1231231234," + "2025550143,"
					+ "2025550178";
			// This is a substring search in the comma-joined list, so any stripped input that
			// appears anywhere in it is rejected.
			int index = wholeNum.indexOf(_phone);
			if (index < 0 && !_phone.startsWith("911")
					&& !_phone.startsWith("800")) {
				String regex = "^(1-)?[\\(| ]?\\d{3}[\\)| |-|.]?[ |-]?\\d{3}[-| |)|.]?\\d{4}[ ]?(ext\\.)?[-|x|X| |#]?\\d{0,6}$";
				Pattern pattern = Pattern.compile(regex);
				// The pattern runs on the original input, dashes included, not on the stripped
				// copy used for the length and list checks.
				Matcher matcher = pattern.matcher(phone);
				if (matcher.find()) {
					result = true;
				}
			}
		}
		return result;
	}

	public static boolean Regemail(String email) {
		String regemail = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
		Pattern pattern = Pattern.compile(regemail);
		Matcher matcher = pattern.matcher(email);
		return matcher.find();

	}

	public static final boolean Regpassword(String password) {

		 // Accepts lengths 4 to 18 inclusive; the zero-length test is already covered by the
		 // length below 4.
		 return !(password == null || password.length() == 0 || password
		 .length() < 4 || password.length() > 18);

	}
}
