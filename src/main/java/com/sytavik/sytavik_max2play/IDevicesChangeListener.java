/*
 * Callbacks that report a favorite status, track metadata with play state, playback settings and a
 * scroll event.
 */
package com.sytavik.sytavik_max2play;

public interface IDevicesChangeListener {
    void onFavoriteChanged(int status);
    void onMetadata(String title, String artist, String album, boolean isPlaying );
    void onStatus(int intVolume, int repeat, int shuffle, boolean isMuted);
    void onScroll();
}
