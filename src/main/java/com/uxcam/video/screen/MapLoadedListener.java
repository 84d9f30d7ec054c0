/*
 * Once the map has loaded, asks ScreenRecorder.map for a snapshot, and a listener kept in a shared
 * static field receives the bitmap.
 */
package com.uxcam.video.screen;

import com.google.android.gms.maps.GoogleMap;

final class MapLoadedListener implements GoogleMap.OnMapLoadedCallback
{
   public final void onMapLoaded()
   {
      MapSnapshotHolder.snapshotReadyListener = new SnapshotReadyListener(this);

      ScreenRecorder.map.snapshot(MapSnapshotHolder.snapshotReadyListener);
   }
}
