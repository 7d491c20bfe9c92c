/*
 * Keeps one process-wide instance that opens in-app guide screens and the save-game popup. init
 * must run before getInstance or showGuide, since it creates both the instance and the
 * SharedPreferences file, named after the package, that records which guides have been shown.
 * showGuide decides whether a guide opens, and openGuide starts GuideActivity through a Handler,
 * after a delay unless the guide is forced. showSaveGamePopup checks connectivity, publish options
 * and login in that order before attaching a full-size SaveGamePopup to the given root view.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.SaveGamePopup;
import com.viewpagerindicator.GuideActivity;

public class UiManager {

	private static UiManager msInstance;
	private static SharedPreferences msPrefs;
	private Context mContext;
	
	public static final String IS_WELCOME_GUIDE_OPENED = "isWelcomeGuideOpened";
	public static final String IS_ARTIST_GUIDE_OPENED = "isArtistGuideOpened";
	
	private UiManager(Context context) {
		mContext = context;
	}

	/**
	 * Only the first call takes effect; later calls return the existing instance and ignore their
	 * context.
	 */
	public static UiManager init(Context context) {
		if(msInstance == null) {
			msInstance = new UiManager(context);
			msPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		}
		
		return msInstance;
	}
	
	public static UiManager getInstance() {
		return msInstance;
	}
	
	private Handler mHandler;
	/**
	 * A new Handler is made on each call, tied to the calling thread's Looper, and openGuide posts
	 * to it. A forced call opens the guide at once and leaves the flags untouched. Otherwise a
	 * welcome or artist guide opens only while its flag is false, and the flag is committed as
	 * soon as the launch is scheduled, so the guide is not offered again. Any other guide type
	 * opens only when forced.
	 */
	public void showGuide(final Context context, final GuideActivity.GuideType guideType, final boolean isForceOpen) {		
		mHandler = new Handler();
		
		if(isForceOpen) {
			openGuide(context, guideType, isForceOpen);
		}
		else {
			switch (guideType) {
				case TYPE_WELCOME:
					boolean isWelcomeGuideOpened = msPrefs.getBoolean(IS_WELCOME_GUIDE_OPENED, false);
					if(!isWelcomeGuideOpened) {
						openGuide(context, guideType, isForceOpen);
						msPrefs.edit().putBoolean(IS_WELCOME_GUIDE_OPENED, true).commit();
					}
					break;
	
				case TYPE_ARTIST:
					boolean isArtistGuideOpenedBefore = msPrefs.getBoolean(IS_ARTIST_GUIDE_OPENED, false);
					if(!isArtistGuideOpenedBefore) {
						openGuide(context, guideType, isForceOpen);
						msPrefs.edit().putBoolean(IS_ARTIST_GUIDE_OPENED, true).commit();
					}
					break;
				default:
					//Do nothing
					break;
			}
		}
	}
	
	private void openGuide(final Context context, final GuideActivity.GuideType guideType, final boolean isForceOpen) {
		// Unforced guides wait 1500 ms before GuideActivity starts, and forced ones get a delay of
		// 0. This needs mHandler, which showGuide sets first.
		int delay = 1500;
		
		if(isForceOpen) {
			delay = 0;
		}
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(context, GuideActivity.class);
				intent.putExtra("guideType", guideType);
				context.startActivity(intent);
			}
		}, delay);
	}
	
	/**
	 * Each failing check shows a short Toast and returns, while a missing login returns with no
	 * message. When publish options are not loaded it also starts loading them, so a later call
	 * can pass.
	 */
	public void showSaveGamePopup(Activity activityContext, final ViewGroup rootView, Game game) {
		Typeface boldTypeface = Typeface.createFromAsset(activityContext.getAssets(), "font.ttf");
		
		if(!ConnectionManager.isConnectedToInternet(activityContext)) {
			Toast.makeText(activityContext, "No internet connection...", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!UploadCenter.getInstance().isPublishOptionsLoaded()) {
			Toast.makeText(activityContext, "Publish options are not loaded. Please try again later...", Toast.LENGTH_SHORT).show();
			UploadCenter.getInstance().loadPublishOptions(activityContext);
			return;
		}

		if(LoginManager.getInstance().isLoggedIn()) {
			final SaveGamePopup sgPopup = new SaveGamePopup(activityContext, null);
			sgPopup.prepare();
			UiUtils.setTypefaceToAllObject(sgPopup, boldTypeface);
			rootView.addView(sgPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Removing the popup from rootView when it disappears undoes the addView above.
			sgPopup.setListener(new BasePopup.PopupListener() {			
				@Override
				public void popupDidDisappear(BasePopup popup) {				
					rootView.removeView(popup);
				}
				
				@Override
				public void popupDidAppear(BasePopup popup) {
				
				}
			});
			sgPopup.showWithGame(game);
		}
	}
}
