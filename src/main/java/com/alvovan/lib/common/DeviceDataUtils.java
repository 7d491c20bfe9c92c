/*
 * Supplies identifying strings for server requests: a per-device id and a user agent. The id
 * prefers the system ANDROID_ID. When that is missing, empty or the known shared value, a random
 * UUID is generated once and kept in private preferences. Later calls then return that same stored
 * value.
 */
package com.alvovan.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class DeviceDataUtils {

	private static final String PREFERENCES_NAME = "DeviceDataUtils";
	private static final String DEVICE_ID_KEY = "device_id";
	// the emulator value shared by many devices
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	/** ANDROID_ID, or a random id kept in the preferences when the device has none */
	public static synchronized String getDeviceUniqueIdentifier(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty or shared id would not tell devices apart, so it falls through to the stored
		// one.
		if (androidId != null && androidId.length() > 0 && !BROKEN_ANDROID_ID.equals(androidId)) {
			return androidId;
		}
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String deviceId = preferences.getString(DEVICE_ID_KEY, null);
		if (deviceId == null) {
			// synchronized on the class keeps two simultaneous first calls from storing different
			// UUIDs.
			deviceId = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned.
			preferences.edit().putString(DEVICE_ID_KEY, deviceId).commit();
		}
		return deviceId;
	}

	/** "<package>/<version> (Linux; Android <release>; <model> Build/<id>)" */
	public static String getUserAgent(Context context) {
		// A missing package or versionName leaves "1.0" in the string.
		String version = "1.0";
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (versionName != null) {
				version = versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// keep the default version
		}
		return context.getPackageName() + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; "
				+ Build.MODEL + " Build/" + Build.ID + ")";
	}
}
