package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvovan.lib.R;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.responses.StandardResponse;

import java.io.IOException;

/**
 * All push notification related interactions with the system are done via this class
 */
public class PushManager {
    private static final String LOG_TAG = PushManager.class.getSimpleName();

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Singleton instance
	 */
	private static PushManager msInstance;

	/**
	 * Holds reference to the context
	 */
	private Context mContext;

	// Google Cloud Messaging instance
	private GoogleCloudMessaging mGcm;

	private String mGcmRegistrationId;

	/**
	 * A private constructor
	 *
	 */
	private PushManager(Context context) {
		mContext = context;
	}

	/**
	 * Creates the singleton instance if it does not exist yet.
	 *
	 */
	public static PushManager init(Context context) {
		if (msInstance == null) {
			msInstance = new PushManager(context);
		}

		return msInstance;
	}

	public static PushManager getInstance() {
		return msInstance;
	}


	/**
	 * Check the device to make sure it has the Google Play Services APK. If the
	 * error is recoverable, log it and show a toast; otherwise finish the activity.
	 */
	public boolean checkPlayServices(Activity activityContext)
	{
		boolean isPlayServicesAvailable = true;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activityContext);

		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				isPlayServicesAvailable = false;
				Log.e(LOG_TAG, "Error: " + mContext.getResources().getString(R.string.googlePlayServicesError)+"Result Code: "+resultCode);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.googlePlayServicesError), Toast.LENGTH_SHORT).show();
			}
			else
			{
				isPlayServicesAvailable = false;
				Log.i(LOG_TAG, "This device is not supported.");
				activityContext.finish();
			}
		}
		return isPlayServicesAvailable;
	}
	
	/**
	 * Register this tablet in GCM servers
	 *
	 */
	public void gcmRegistration() {
		mGcm = GoogleCloudMessaging.getInstance(mContext);
		mGcmRegistrationId = getStoredGcmRegistrationId();

		if (mGcmRegistrationId.isEmpty()) {
			registerInBackground();
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service (from shared preferences).<p/>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing registration ID.
	 */
	private String getStoredGcmRegistrationId() {
		String registrationId = SharedPrefManager.getInstance().
				getString(SharedPrefManager.sharedPrefProperty.GCM_REGISTRATION_ID.getValue());
		if (registrationId.isEmpty()) {
			Log.e(LOG_TAG, mContext.getResources().getString(R.string.gcmRegistrationIdNotFoundError));
			return "";
		} else {
			int registeredVersion = SharedPrefManager.getInstance().
					getInt(SharedPrefManager.sharedPrefProperty.APP_VERSION.getValue());
			int currentVersion = getAppVersion();
			if (registeredVersion != currentVersion) {
				Log.i(LOG_TAG, "App version changed.");
				return "";
			}
		}

		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);

			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	 /**
     * Registers the application with GCM servers asynchronously and store the registration ID
     * 
     */
	private void registerInBackground() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String msg = "";
				try {					

					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(mContext);
					}
					mGcmRegistrationId = mGcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, GCM registration ID = "+mGcmRegistrationId;

					Log.d(LOG_TAG,msg);

	                sendRegistrationIdToBackend();
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
					Log.e(LOG_TAG, "Error getting Registered ID from Google: "+msg);
	            }
			}
		});
		
		thread.start();
	}

	/**
	 * Sends the registration ID to the app server.
	 *
	 */
	private void sendRegistrationIdToBackend()
	{
		RequestsManager.getInstance().registerGcmRequest(mGcmRegistrationId, new RequestListener() {
			@Override
			public void onRequestSucceed(Object obj)
			{
				Log.d(LOG_TAG, ((StandardResponse)obj).getResult());
				storeRegistrationId();
			}

			@Override
			public void onRequestFailed(String errorMessage)
            {
				Log.e(LOG_TAG, errorMessage);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
            {
				Log.e(LOG_TAG, error.toString());
			}
		});
	}

	/**
	 * Stores the registration ID in the application's {@code SharedPreferences}.
	 *
	 */
	private void storeRegistrationId() {
		int appVersion = getAppVersion();

		SharedPrefManager.getInstance().putString(SharedPrefManager.sharedPrefProperty.GCM_REGISTRATION_ID.getValue(), mGcmRegistrationId);
		SharedPrefManager.getInstance().putInt(SharedPrefManager.sharedPrefProperty.APP_VERSION.getValue(), appVersion);
	}

	/**
	 *
	 * @return {@link #mGcmRegistrationId}
	 */
	public String getGcmRegistrationId() {
		return mGcmRegistrationId;
	}
}
