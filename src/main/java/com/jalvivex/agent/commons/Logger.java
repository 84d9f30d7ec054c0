/*
 * Accepts log calls and discards them; Log has an empty body.
 */
package com.jalvivex.agent.commons;

public class Logger {
	public Logger() {
		
	}

	// Intentionally a no-op.
	public static void Log(String method, String msg) {
	}
}
