/*
 * Defines the message codes and Bundle keys shared with the watchdog service: To codes are handled
 * by IncomingHandler, From codes are sent by the client, and the strings key the payload Bundle
 * and launch extras.
 */
package com.sytavik.sytavik_max2play.watchdog;

public class WatchDog_Konstanten {
    static final int WatchDog___To_____WatchDog_Timer_Start = 100;
    /**
     * Step two is always the code right after step one, so 100 gives 101.
     */
    static final int WatchDog___To_____WatchDog_Timer_Start_Teil_2 = WatchDog___To_____WatchDog_Timer_Start + 1;
    static final int WatchDog___To_____Perent_APP_beenden = 1100;
    static final int WatchDog___To_____Clint_Request = 1004;


    static final int WatchDog___From___Clint_Anmeldung = 1000;
    static final int WatchDog___From___Clint_Abmeldung = 1001;
    static final int WatchDog___From___Clint_Meldung = 1002;
    static final int WatchDog___From___Clint_Acknowledge = 1003;


    public static final String BundleAppName ="BundleAppName";
    public static final String BundleAppVersion ="BundleAppVersion";
    public static final String BundleNameValue ="Value";
    public static final String BundleStart ="Start";
    public static final String BundleFinish ="Finish";
    public static final String Start_durch_von_WatchDog ="WatchDog";
    public static final String Start_durch_anderes_APP ="APP";

}
