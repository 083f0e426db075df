package com.sytavik.sytavik_max2play;

public interface IDevicesChangeListener {
    void onFavoriteChanged(int element_ID);
    void onMetadata(String artist, String album, String  streamingType, boolean ready );
    /**
     * elementIDPart identifies a sub part of elementID; isConnected gives the current link state.
     */
    void onStatus(int elementID, int eventID, int elementIDPart, boolean isConnected);
    void onScroll();
}
