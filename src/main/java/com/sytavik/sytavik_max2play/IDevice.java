package com.sytavik.sytavik_max2play;

public interface IDevice {
    /**
     * Reports whether the device is connected.
     */
    boolean isDeviceCoonnected();
    int getDeviceId();
    int[] getObjectTypes();
    int[] getObjectNames();
    int[] getObjectFlags();
    /**
     * eventID selects the target; Value carries the new value as text.
     */
    void setObject( int eventID, String Value );
    void finishDevice();
}
