/*
 * Plain stand-in for the screen-recording SDK's recorder, used by its files in
 * src/main/java/com/uxcam. Nothing in the app records the screen.
 */
package com.uxcam.video.screen;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

public class ScreenRecorder {

    public static final String TAG = "ScreenRecorder";
    static GoogleMap map;
    static Bitmap snapshot;

    static void finishRecording() {
    }

    void handleEncodingError() {
    }
}
