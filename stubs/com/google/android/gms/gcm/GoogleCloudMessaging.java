/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, part of Play Services): no network;
 * register() makes a registration id locally; getMessageType() reads the intent's "message_type" extra
 * (a plain message when absent).
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		return "local-" + context.getPackageName() + "-" + UUID.randomUUID();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
