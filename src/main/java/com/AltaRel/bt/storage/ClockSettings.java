/*
 * Loads the clock settings from the private "BTLight" preferences into static fields. Only the
 * first call to initialize reads them; later calls keep the values already loaded.
 */
package com.AltaRel.bt.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class ClockSettings {

    private static SharedPreferences prefs = null;

    private static boolean clockEnabled;

    private static byte hour;

    private static byte minute;

    public static void initialize(Context context){
        if(prefs == null){
            prefs = context.getSharedPreferences("BTLight", Context.MODE_PRIVATE);
            clockEnabled = prefs.getBoolean("clocksetting", false);
            // Stored as ints and narrowed to bytes here; a missing key yields 0.
            hour = (byte) prefs.getInt("hour", 0);
            minute = (byte) prefs.getInt("minute", 0);
        }
    }
}
