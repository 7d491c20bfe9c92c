/*
 * Turns incoming GCM broadcasts into user notifications. onHandleIntent runs on the IntentService
 * worker thread, reads the message type and extras, and passes a text plus an optional action
 * string to sendNotification. sendNotification builds a notification that opens the app's
 * SplashScreenActivity with the action as its data URI. The wake lock held by the receiver is
 * released after every intent, whether or not a notification was posted.
 */
package com.alvovan.lib.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvovan.lib.R;
import com.alvovan.lib.receivers.GcmBroadcastReceiver;

/**
 * Service to incept GCM notification and send error/success messages as a notification
 * */

public class GcmIntentService extends IntentService {
	
	public static final String LOG_TAG = GcmIntentService.class.getSimpleName();

	/**
	 * A fixed id, so each new notification replaces the one still showing instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any message types
			 * not handled here are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Errors and deletions show the whole extras bundle as text and carry an empty
				// action.
				sendNotification("Send error: " + extras.toString(), "");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString(), "");
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.
				String msg = extras.getString("msg");
				// A missing action becomes "", which Uri.parse turns into an empty URI rather than
				// failing.
				String action = extras.getString("action");
				if (action == null) {
					action = "";
				}

				sendNotification(msg, action);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String pushMsg, String action) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The target activity is looked up by name; if it is not found, nothing is posted at all.
		Class targetActivityClass = getOpeningActivityClass();

		if (targetActivityClass != null) {
			Intent intent = new Intent(this, targetActivityClass);
			// The action travels as the intent's data URI, so the opened activity reads it from
			// getData().
			intent.setData(Uri.parse(action));

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setContentTitle("AlvoVan")
					.setStyle(
							new NotificationCompat.BigTextStyle().bigText(pushMsg))
					.setSmallIcon(R.drawable.ic_notification_small)
					.setLargeIcon(getLargeIcon()).setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentText(pushMsg);

			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}

	private Bitmap getLargeIcon() {
		// One specific package name gets the dedicated large notification icon; every other
		// package falls back to the launcher icon.
		return (getPackageName().equals("it.alvovan.market"))?
				BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large)
				: BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	}

	private Class getOpeningActivityClass() {
		Class c = null;
		try {
			// Resolved by name from the running package, e.g. package a.b gives
			// a.b.SplashScreenActivity; a ClassNotFoundException leaves null.
			c = Class.forName(getPackageName() + ".SplashScreenActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return c;
	}
}
