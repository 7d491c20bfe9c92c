/*
 * Key names and fixed values used in server requests and responses, plus push-message keys and
 * sticker type codes.
 */
package com.alvovan.lib.common;

public class ServerParams {

	// client
	public static final String ANDROID_CLIENT = "Android";
	// common params
	public static final String VERSION = "ver";
	public static final String KEY_RESULT = "result";
	public static final String KEY_DATA = "data";
	public static final String KEY_SUCCESS = "success";
	public static final String DEVICE_ID = "dev_id";
	public static final String BUNDLE_ID = "bundle_id";
	/**
	 * STATUS_SUCCESS has the same text as KEY_SUCCESS; the two constants differ only by name.
	 */
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILED = "failed";
	public static final String KEY_AUTH = "auth";
	public static final String KEY_PASSWORD = "password";

	// GCM
	public static final String GCM_PUSH_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_REGISTRATION_ID = "reg_id";
	public static final String GCM_MESSAGE_KEY = "msg";
	public static final String GCM_ACTION_KEY = "action";

	// stickers
	public static final int STICKER_SPRITE = 0;
	/**
	 * The sticker type codes are 0, 1 and 3; no constant uses 2.
	 */
	public static final int STICKER_BACKGROUND = 1;
	public static final int STICKER_FOREGROUND = 3;

	//unlike
	public  static final String UNLIKE = "unlike";
	
	
	//access tokens
	public  static final String TOKEN = "token";
}
