/*
 * Receives the snapshot requested once the map has loaded, and stores the bitmap in the static
 * ScreenRecorder.snapshot field.
 */
package com.uxcam.video.screen;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

final class SnapshotReadyListener implements GoogleMap.SnapshotReadyCallback
{
   final MapLoadedListener mapLoadedListener;

   SnapshotReadyListener(MapLoadedListener mapLoadedListener)
   {
      this.mapLoadedListener = mapLoadedListener;
   }

   @Override
   public final void onSnapshotReady(Bitmap bitmap)
   {
      ScreenRecorder.snapshot = bitmap;
   }
}
