/*
 * Plain stand-in for the screen-recording SDK's encoder callback, used by its files in
 * src/main/java/com/uxcam.
 */
package com.uxcam.video.screen.mediacodec;

public interface MediaCodecCallback {
    void onEncodingComplete();

    void onEncodingFailed();
}
