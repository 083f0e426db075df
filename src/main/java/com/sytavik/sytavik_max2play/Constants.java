/*
 * Holds package-wide int constants: positions of a device's settings in its parameter list, and
 * codes for messages posted to a device's Handler, such as the finish code that
 * DeviceAudio.finishDevice sends.
 */
package com.sytavik.sytavik_max2play;

@SuppressWarnings("unused")
class Constants {
    /**
     * Positions in the parameter list a device receives; DeviceAudio reads the player name and the
     * web view name with getParameterValue at these indexes, so renumbering them changes which
     * setting a device picks up.
     */
    static final int INDEX_PARAM_NAME_PLAYER = 0;
    static final int INDEX_PARAM_PORT_PLAYER = 1;
    static final int INDEX_PARAM_VOLUME_RELATIVE = 2;
    static final int INDEX_PARAM_VOLUME_TIME_RAMP = 3;
    static final int INDEX_Parameter_updateTime = 4;
    static final int INDEX_Parameter_ScrollTime = 5;
    static final int INDEX_Parameter_Name_WebView = 6;

    static final int STEP_RELATIVE_DIMMEN = 5;

    static final int COUNT_DEVICE_WITHOUT_LICENSE = 1;

    /**
     * Values for Message.what; all of them differ, so a handler can tell the messages apart by
     * code alone, and any new code must not reuse one of them.
     */
    static final int WHAT__Application________nach_set_Volume = 201;
    static final int WHAT__Application________nach_rel_Volume = 202;
    static final int WHAT__Application________nach_mute = 203;
    static final int WHAT__Application________nach_play = 204;
    static final int WHAT__Application________nach_shuffle = 205;
    static final int WHAT__Application________nach_repeat = 206;
    static final int WHAT__Application________nach_skip = 207;
    static final int WHAT__Application________nach_favorite = 208;
    static final int WHAT__Application________nach_favorite_skip = 209;
    static final int WHAT__Application________nach_dimm_Volume = 211;
    static final int WHAT__Application________nach_dimm_Volume_Time = 212;
    static final int WHAT__Application________nach_PlayerInGroup = 214;
    static final int WHAT__Application________nach_Timer_scroll = 215;
    static final int WHAT__Application________nach_start = 217;
    static final int WHAT__Application________nach_finish = 218;
    static final int WHAT__Application________nach_TimerStopStartUnterdrueckung = 219;
    static final int WHAT__Application________nach_TimerStartStatus = 220;
    static final int WHAT__Application________nach_start1 = 221;

    static final int WHAT__Application________nach_Timer_update_Status = 200;
}
