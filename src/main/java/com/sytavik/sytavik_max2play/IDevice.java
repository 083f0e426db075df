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
     * index selects the object; value carries the new value as text.
     */
    void setObject( int index, String value );
    void finishDevice();
}
