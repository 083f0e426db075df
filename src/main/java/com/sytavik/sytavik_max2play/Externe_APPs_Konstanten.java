/*
 * Constants shared between this app and the main sytaVik side: action strings, a notification
 * channel id, integer message codes in two groups, object type codes, string keys for named
 * values, and communication flag combinations. Message codes towards and from the external app lie
 * in 1000 to 1024, and codes of the sytaVik group lie in 100 to 126. Because the two ranges don't
 * overlap, a handler can tell a code's group by its value alone. Nothing here has state or
 * behaviour.
 */
package com.sytavik.sytavik_max2play;

class Externe_APPs_Konstanten {
    static final String Kennung_Extras = "extern";

    /**
     * Each action is compared as an exact string, so the values must stay unique. STOP_Service
     * lacks the package prefix that the other actions carry, and only the exact text matches it.
     */
    public interface ACTION {
        String MAIN_ACTION = "com.sytavik.sytavik_framework.action.main";
        String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.stopforeground";
        String STOP_Service = "StopService";
        String ACTION_COPY_LOGGER_FILES = "com.sytavik.sytavik_framework.action.copyLoggerFiles";
    }

    public interface NOTIFICATION_ID {
        int NOTIFICATION_Channel_ID_integer = 209;
        String NOTIFICATION_Channel_ID = "sytaVik";

    }

    /**
     * No value repeats across the whole class. Adding a code below 1000 to the first group, or
     * into 1000 to 1024 for the second, would blur the split between the two ranges.
     */
    static class WHAT_Extern {
        // Nachrichten von der MAIN (EXTERN)
        static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte = 1000;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt = 1001;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog = 1002;
        static final int WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik = 1003;
        static final int WHAT__EXTERN________nach_EXTERN_Restart_Timer_update = 1004;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification = 1005;
        static final int WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden = 1023;
        static final int WHAT__EXTERN________nach_EXTERN_APP_beenden = 1024;

        // WHAT______sytaVik
        static final int WHAT__sytaVik_____von__EXTERN_send_Objekt = 101;
        static final int WHAT__sytaVik_____von__EXTERN_get_Parameter = 102;
        static final int WHAT__sytaVik_____von__EXTERN_set_Info = 103;
        static final int WHAT__sytaVik_____von__EXTERN_no_License = 123;
        static final int WHAT__sytaVik_____von__EXTERN_set_Objektname = 107;
        static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte = 108;
        static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden = 105;
        static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter = 100;
        static final int WHAT__sytaVik_____nach_EXTERN_Watchdog = 120;
        static final int WHAT__sytaVik_____von__EXTERN_Watchdog = 119;
        static final int WHAT__sytaVik_____nach_EXTERN_set_URL_in_WebView = 121;
        static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end = 122;
        static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level = 126;
    }

    static final int OBJEKT_TYPE_DPT1 = 1;
    static final int OBJEKT_TYPE_DPT3 = 3;
    static final int OBJEKT_TYPE_DPT5 = 5;
    static final int OBJEKT_TYPE_DPT16 = 16;
    static final String BUNDEL_Element_ID = "Element_ID";
    /**
     * This value ends with a space, so any code that reads or writes this entry must use the
     * constant rather than typing the text again.
     */
    static final String BUNDEL_Objekt_NAME = "Objekt_NAME ";
    static final String BUNDEL_Objekt_Type = "Objekt_Type";
    static final String BUNDEL_Objekt_Flag = "Objekt_Flag";
    static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik = "Objekt_update_from_sytaVik";
    static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik = "Objekt_Wert_from_sytaVik";
    static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik = "Objekt_Wert_to_sytaVik";
    static final String BUNDEL_Objekt_Info = "Info";
    static final String BUNDEL_Parameter = "Parameter";
    static final String BUNDEL_APP_Name = "APP_Name";
    static final String BUNDEL_Logger_Level = "Logger_Level";
    static final String BUNDEL_Package_Name = "Package_Name";
    static final String BUNDEL_Service_Name = "Service_Name";
    static final String BUNDEL_URL_from_WebView = "URL_WebView";
    static final String BUNDEL_Name_from_WebView = "Name_WebView";
    static final String BUNDEL_APP_Name_Geraet = "Geraet";

    /**
     * The four single flags and the update flag are powers of two. Each is one bit, so adding them
     * works like a bitwise OR, and only the combined values below are visible outside the class.
     */
    private static final int KOMMUNIKATIONS_FLAG_Kommunikation = 1;

    private static final int KOMMUNIKATIONS_FLAG_Lesen = 2;

    private static final int KOMMUNIKATIONS_FLAG_Schreiben = 4;
    private static final int KOMMUNIKATIONS_FLAG_Uebertragen = 8;
    /**
     * 1 + 2 + 8 = 11, or binary 01011.
     */
    static final int KOMMUNIKATIONS_help_lesen = KOMMUNIKATIONS_FLAG_Kommunikation +
            KOMMUNIKATIONS_FLAG_Lesen + KOMMUNIKATIONS_FLAG_Uebertragen; // Bit0+Bit1+Bit3

    private static final int KOMMUNIKATIONS_FLAG_Aktualisieren = 16;
    /**
     * 1 + 4 + 8 + 16 = 29, or binary 11101. It shares bits 0 and 3 with the read combination but
     * adds bits 2 and 4.
     */
    static final int KOMMUNIKATIONS_help_schreiben = KOMMUNIKATIONS_FLAG_Kommunikation +
            KOMMUNIKATIONS_FLAG_Schreiben + KOMMUNIKATIONS_FLAG_Uebertragen +
            KOMMUNIKATIONS_FLAG_Aktualisieren; // Bit0+Bit2+Bit3+Bit4


}
