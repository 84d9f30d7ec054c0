/*
 * Plain stand-in for the screen-recording SDK's logger, used by its files in src/main/java/com/uxcam.
 */
package com.uxcam.util;

import android.util.Log;

public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
