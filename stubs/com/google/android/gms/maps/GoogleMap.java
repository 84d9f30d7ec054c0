/*
 * Plain stand-in for the Google Maps type that the screen-recording SDK's files in
 * src/main/java/com/uxcam use; the maps library is not served and offers no job here.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    /**
     * There is no rendered map to capture.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        callback.onSnapshotReady(null);
    }
}
