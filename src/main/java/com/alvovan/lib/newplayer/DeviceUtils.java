/*
 * Passes the player's screen-size lookup straight to UiUtils.getDeviceMetrics, adding nothing
 * itself.
 */
package com.alvovan.lib.newplayer;

import android.content.Context;

import com.alvovan.lib.utils.UiUtils;

/**
 * Screen sizes for the player
 */
public class DeviceUtils {

	public static DeviceInfo getDeviceInfo(Context context) {
		return UiUtils.getDeviceMetrics(context);
	}
}
