package com.alvovan.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class responsible to save and read shared preferences properties
 * Single shared preference manager, with name = app's bundle id
 */
public class SharedPrefManager {
    //Save\read in shared preferences
    private static SharedPreferences msPrefs;

    //region singleton implementation
    private static SharedPrefManager msInstance;

    private SharedPrefManager() {
    }

    /**
     * Only the first call opens the preferences file, named after the package. Later calls return
     * the same instance, and their Context is not used.
     */
    public static SharedPrefManager init(Context context) {
        if (msInstance == null) {
            msInstance = new SharedPrefManager();
            //Get msPrefs; save only global settings data
            //modify private file: name = app's bundle id
            msPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return msInstance;
    }

    /**
     * Returns null before init. Every accessor then fails because msPrefs is unset.
     */
    public static SharedPrefManager getInstance() {
        return msInstance;
    }
    //endregion

    public enum sharedPrefProperty {
        /**
         * These strings are the stored preference keys. Renaming one makes earlier saved values
         * unreachable.
         */
        CLOSE_FACEBOOK_SESSION("closeFacebookSession"),
        DISCONNECT_FROM_GOOGLE_PLUS("disconnectFromGooglePlus"),
        GCM_REGISTRATION_ID("gcmRegistrationId"),
        APP_VERSION("appVersion")
        ;

        String mValue;

        sharedPrefProperty(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public void putString(String key, String value) {
        // commit() writes synchronously and blocks until the file is saved.
        msPrefs.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        // A missing key reads as "", not null.
        return msPrefs.getString(key, "");
    }

    public void putInt(String key, int value) {
        msPrefs.edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        // Integer.MIN_VALUE marks "not stored", so callers can tell a missing value apart from 0.
        return msPrefs.getInt(key, Integer.MIN_VALUE);
    }

    public void putBoolean(String key, Boolean value) {
        msPrefs.edit().putBoolean(key, value).commit();
    }

    public Boolean getBoolean(String key) {
        // A missing key reads as false.
        return msPrefs.getBoolean(key, false);
    }
}
