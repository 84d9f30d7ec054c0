/*
 * Plain stand-in for the screen-recording SDK's holder of the map snapshot listener, used by its
 * files in src/main/java/com/uxcam.
 */
package com.uxcam.video.screen;

final class MapSnapshotHolder {
    static SnapshotReadyListener snapshotReadyListener;
}
