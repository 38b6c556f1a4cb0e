/*
 * Reads and writes app settings in one private SharedPreferences file. The typed getters and
 * getSettings each supply their own defaults for missing keys, so the defaults for vibrate,
 * metric, alarm, the sounds and the disconnection message appear twice and must stay equal.
 * getSoundResource combines the alarm switch with the chosen sound name. soundNameToResource turns
 * that name into a raw resource id for NAPNotifier and NAPSoundPlayer.
 */
package com.velbevio.accuprobe.native_module;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbevio.accuprobe.R;

import java.util.HashMap;

/**
 * Handles saving/retrieving values for Settings and other persisted storage
 * in the app's shared preferences.
 */
public class NAPSettings {

    /**
     * Every method here opens this same file; a different name would start from empty preferences
     * and all defaults.
     */
    private final static String SHARED_PREFS_NAME = "com.velbevio.accuprobe.SHARED_PREFS";

    /**
     * Gives callers that read the file directly the same file the methods below use.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean setSetting(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded, and that result
        // goes back to the caller.
        return editor.commit();
    }

    public static boolean setSetting(Context context, String key, Boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // putBoolean takes a primitive, so a null value throws NullPointerException on unboxing.
        editor.putBoolean(key, value);
        return editor.commit();
    }

    //----------------------------------
    // GET SPECIFIC SETTINGS VALUES
    //----------------------------------

    public static boolean vibrateEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Vibration stays on until the user turns it off.
        return sharedPreferences.getBoolean("vibrate", true);
    }

    public static boolean isMetric(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("metric", true);
    }

    public static boolean isAnyTimerRunning(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isAnyTimerRunning", false);
    }

    /**
     * returns the sound resource from settings or -1 for no sound.
     * @param context
     * @param isAlert - true for alerts, false for count down timers.
     * @return int - the resource ID or -1 for no sound.
     */
    public static int getSoundResource(Context context, boolean isAlert) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // With the alarm switched off, neither alerts nor timers get a sound, whatever sound names
        // are stored.
        boolean enableAlarm = sharedPreferences.getBoolean("alarm", true);

        if (!enableAlarm) {
            // -1 fails the greater-than-zero check in NAPNotifier.showAlert, so the notification
            // carries no sound.
            return -1;
        }

        String soundName;
        if (isAlert) {
            soundName = sharedPreferences.getString("alertSound", "viber");
        } else {
            soundName = sharedPreferences.getString("timerSound", "viber");
        }

        return NAPSettings.soundNameToResource(soundName);
    }

    //------------------------------------------------------
    // "HELPER" METHODS
    //------------------------------------------------------

    public static int soundNameToResource(String soundName) {
        // Unknown names fall through to the default case and play viber; a null name throws
        // NullPointerException in the String switch.
        switch (soundName) {
            case "armywakeup":
                return R.raw.armywakeup;

            case "bell":
                return R.raw.bell;

            case "matrixphone":
                return R.raw.matrixphone;
                
            case "tubularbells":
                return R.raw.tubularbells;

            case "viber":
            default:
                return R.raw.viber;
        }
    }

    public static String getDisconnectionMessage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("disconnectionMessage", "Connection lost!");
    }
    
    
    //------------------------------------------------------
    // BRIDGE METHODS
    //------------------------------------------------------

    public static HashMap<String, Object> getSettings(Context context) {

        // Builds the map the bridge reads. Each key uses the same default as its typed getter, so
        // both sides see the same values for unset keys.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        HashMap <String, Object> settingsMap = new HashMap<String, Object>();

        settingsMap.put("regionCode", sharedPreferences.getString("regionCode", "CAN"));
        settingsMap.put("metric", sharedPreferences.getBoolean("metric", true));
        settingsMap.put("keepDisplayOn", sharedPreferences.getBoolean("keepDisplayOn", false));
        settingsMap.put("vibrate", sharedPreferences.getBoolean("vibrate", true));
        settingsMap.put("alarm", sharedPreferences.getBoolean("alarm", true));
        settingsMap.put("alertSound", sharedPreferences.getString("alertSound", "viber"));
        settingsMap.put("timerSound", sharedPreferences.getString("timerSound", "viber"));
        settingsMap.put("language", sharedPreferences.getString("language", ""));  // empty just means not set
        settingsMap.put("isAnyTimerRunning", sharedPreferences.getBoolean("isAnyTimerRunning", false));
        settingsMap.put("disconnectionMessage", sharedPreferences.getString("disconnectionMessage", "Connection lost!"));

        return settingsMap;
    }
}
