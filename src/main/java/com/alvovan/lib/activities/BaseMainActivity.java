/*
 * Base start screen for a game app. It inflates the subclass's layout as the root view and wires
 * buttons for play, market, like, share and quality to their actions. goPlay opens the play
 * activity only once the chosen game, and its album if it has one, is ready enough; otherwise it
 * observes the Game and Album Observables and shows a progress dialog until they report. An
 * airplane particle loop runs while the activity is resumed. Back presses are handled in this
 * order: the open popup, the share window, the loading panel, then a double press to exit.
 */
package com.alvovan.lib.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvovan.lib.R;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.PushManager;
import com.alvovan.lib.particle.DirectMotionParticle;
import com.alvovan.lib.particle.DirectMotionParticleSystem;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.ParticleSystemView;
import com.alvovan.lib.views.popovers.SharePanel;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.SaveGamePopup;

import java.util.Observable;
import java.util.Observer;

import net.londatiga.android.QuickAction;

/**
 * Subclasses supply the layout, analytics key and prefix, default game path, target activity
 * classes and the two loading-policy flags that decide whether goPlay waits.
 */
public abstract class BaseMainActivity extends NewsActivity {

	public static final String LOG_TAG = BaseMainActivity.class.getSimpleName();

	protected static final String ANALYTICS_PLAY_STARTED = "StartScreen_PlayStarted";
	protected static final String ANALYTICS_ALVOVAN_DOWNLOAD = "StartScreen_DownloadAlvoVan";
	protected static final String ANALYTICS_LIKE_BUTTON = "StartScreen_LikeButton";
	protected static final String ANALYTICS_MORE_GAMES = "StartScreen_MoreGamesButton";
	
	/**
	 * Milliseconds after the first back press during which a second press closes the activity.
	 */
	private static final int BACK_DELAY = 3000;
	/**
	 * Bundle keys read by handleIntentArgs; each holds a game identifier for the repository.
	 */
	public static final String POPULATE_GAME_KEY = "POPULATE_GAME_KEY";
	public static final String NEXT_GAME_ACTION = "NEXT_GAME_ACTION";

	/**
	 * Set by the first back press and cleared by a Runnable posted with BACK_DELAY.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	private ParticleSystemView particleView;
	private Handler particleHandler = new Handler();
	/**
	 * Checked by particleAddRunnable, so a run that is already queued does nothing after pause or
	 * stop.
	 */
	private boolean particlesPaused = false;

	/**
	 * Exists only between onResume and onPause; goPlay checks for null before dismissing it.
	 */
	private ProgressDialog progressDialog;

	private Bitmap particleImage;

	/**
	 * Popup now attached to parentView; it gets the first chance at back presses and is cleared
	 * when it disappears.
	 */
	private BasePopup currentPopup;

	/**
	 * Kept so the second back press can cancel the hint before exiting.
	 */
	Toast exitToast;

	/**
	 * While visible, a back press hides it instead of arming the exit.
	 */
	protected ViewGroup loadingPanel;

    private ViewGroup parentView;
    private QuickAction shareWindow;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LayoutInflater factory = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; parentView() returns this root, and popups are added to and
        // removed from it.
        parentView = (ViewGroup) factory.inflate(layoutForActivity(), null, false);
        setContentView(parentView);
        // Hands the subclass's analytics key to the NewsActivity base.
        super.setFlurryKey(getFlurryKey());
	}

    protected abstract String getFlurryKey();

    protected abstract String getFluryPrefix();

    protected abstract String getGamePath();

    @Override
    public ViewGroup parentView() {
        return parentView;
    }

    protected abstract int layoutForActivity();

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh dialog on each resume, because onPause drops the old one.
		progressDialog = new ProgressDialog(this);
		resumeParticles();
	}

	@Override
	protected void onPause() {
		super.onPause();
		progressDialog = null;
		pauseParticles();
	}

    @Override
    protected void onPostResume() {
        super.onPostResume();
        parentView().forceLayout();
    }

    /**
     * The actions don't exclude each other: each key present triggers its action in this order:
     * save popup, next game, login dialog, news, game path.
     */
    protected void handleIntentArgs(Bundle args) {
		if (args == null) {
			return;
		}

		String gameToPopulate = args.getString(POPULATE_GAME_KEY);
		if (gameToPopulate != null) {
			// Go get and set the saved game, and let
			Game game = Repository.getInstance().getItem(gameToPopulate);
			// Only a game whose metaInfo.storePk is null gets the save popup.
			if (game.metaInfo.storePk == null) {
				showSaveGamePopup(game);
			}
			// fall through for other actions.
		}

		String nextGameAction = args.getString(NEXT_GAME_ACTION);
		if (nextGameAction != null) {
			// getNextItem takes the action string, and the returned game's path goes to goPlay.
			Game game = Repository.getInstance().getNextItem(nextGameAction);
			goPlay(game.getPath());
		}

		if (args.getBoolean(Params.OPEN_LOGIN_POPOVER_KEY)) {
			LoginManager.getInstance().showLoginDialog(this);
		}
		if (args.getBoolean(Params.SHOW_NEWS_KEY)) {
			showNewsWithURL(args.getString(Params.NEWS_URL), this);
		}
		String gameAppPath = args.getString(Params.GAME_APP_PATH);
		if (gameAppPath != null) {
			goPlay(gameAppPath);
		}
	}

	protected void setupMarketButton(int buttonResourceId) {
		View openGallery = findViewById(buttonResourceId);
		UiUtils.makeButtonSelectable(openGallery);
		openGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				visitMarket();
			}
		});
	}

	protected void setupPlayButton(int buttonResourceId) {
		View playButton = findViewById(buttonResourceId);
		UiUtils.makeButtonSelectable(playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goPlay(getGamePath());
			}
		});
	}

	protected void setupPlayWithCoverButton(int buttonResourceId, final Bitmap coverImage) {
		ImageView playButton = (ImageView) findViewById(buttonResourceId);
		UiUtils.getDimmedImageView(playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goPlay(getGamePath());
			}
		});
		playButton.setImageBitmap(coverImage);
	}

	protected void setupLikeButton(int fbButtonResourceId) {
		View likeButton = findViewById(fbButtonResourceId);
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShareUtils.visitFacebookPage(BaseMainActivity.this);
				FlurryAgent.logEvent(getFluryPrefix() + ANALYTICS_LIKE_BUTTON);
			}
		});
	}

	/**
	 * The share menu is built here, so goShareMenu needs this method or setupSharePopupWindow to
	 * run first.
	 */
	protected void setupShareButton(int shareButtonResourceId) {
		final View shareButton = findViewById(shareButtonResourceId);
		UiUtils.makeButtonSelectable(shareButton, Utils.SelectableMode.LEFT_BOTTOM);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goShareMenu(shareButton);
			}
		});
    	setupSharePopupWindow();
	}


    /**
     * The panel class comes from sharePanelClass(), which subclasses can override.
     */
    protected void setupSharePopupWindow() {
    	shareWindow = SharePanel.quickActionMenu(this, sharePanelClass());
    }

    /**
     * Starts the play activity only when gameNotLoaded returns false. Otherwise the observers that
     * gameNotLoaded registered call goPlay again once loading settles. CLEAR_TOP together with
     * finish() takes this start screen off the back stack.
     */
    public void goPlay(final String gamePath) {
		if (!gameNotLoaded(gamePath)) {
			// Closes the dialog that gameNotLoaded may have shown while waiting.
			if(progressDialog != null){
				progressDialog.dismiss();	
			}		
			Intent i = new Intent(BaseMainActivity.this, playActivityClass());
			i.putExtra("GAME_PATH", gamePath);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addFlurryKeyToIntent(i);
			FlurryAgent.logEvent(getFluryPrefix() + ANALYTICS_PLAY_STARTED);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Returns true when launching must wait or has failed. If both wait flags are false it returns
	 * false at once, and play starts whatever the loading state. Example with
	 * waitUntilFirstQuestionLoaded true: the game is loaded and its album is loading with 3 ready
	 * photos. The outer test passes because the album isn't loaded, nothing has failed, the game
	 * isn't loading, and albumLoading is true with 3 > 0, so it returns false and play starts.
	 */
	private boolean gameNotLoaded(final String gamePath) {
		boolean shouldWaitForLoading = false;

		if (waitUntilFullGameLoaded() || waitUntilFirstQuestionLoaded()) {
			final Game game = Repository.getInstance().getItem(gamePath);
			boolean albumPresented = game.getAlbum() != null;
			boolean albumLoaded = albumPresented && game.getAlbum().isLoaded();
			boolean albumLoadingFailed = albumPresented && game.getAlbum().isLoadingFailed();
			boolean albumNotLoaded = !albumPresented || game.getAlbum().isNotLoaded();
			boolean albumLoading = albumPresented && game.getAlbum().isLoading();

			// A loaded game with no album, or with a loaded album, skips everything and returns
			// false.
			if (!game.isLoaded() || (albumPresented && !albumLoaded)) {
				// Game not ready (loading or not loaded, album might exist or not).
				if (game.isLoadingFailed() || (albumLoadingFailed)) {
					gameLoadingFailed(game);			// Not doing any loading.
				} else {
					// Album and game are okay to load
					if (game.isNotLoaded() || (albumNotLoaded) ){
						game.prepareAsync(true);				// Currently we choose to download games automatically
						// prepareAsync can attach or start the album, so its presence and loading
						// state are read again.
						albumPresented = game.getAlbum() != null;	// so if we have a game + album, this means the album will start to load also.
						albumLoading = albumPresented && game.getAlbum().isLoading();
					}
					if (game.isLoading()) {
						// Playing can start as soon as the first photos are ready
						if (waitUntilFirstQuestionLoaded() && game.getAlbum() != null && game.getAlbum().getReadyPhotos().size() > 0) {
							return false;
						} else {
							shouldWaitForLoading = true;
							// albumObserved starts true when the album is already loading, because
							// the block below observes the album then; this stops the game
							// observer from adding a second album observer.
							final boolean albumWatched = albumLoading;
							game.addObserver(new Observer() {
								private boolean albumObserved = albumWatched;

								@Override
								public void update(Observable observable, Object data) {
									// State is re-derived from the notifying game on each update
									// rather than from the values captured above.
									Game gm = (Game) observable;
									boolean albumPresented = gm.getAlbum() != null;
									boolean albumLoaded = albumPresented && gm.getAlbum().isLoaded();
									boolean albumLoading = albumPresented && gm.getAlbum().isLoading();
									boolean albumLoadingFailed = albumPresented && gm.getAlbum().isLoadingFailed();
									if (gm.isLoaded() && (!albumPresented || albumLoaded)){
										goPlay(gamePath);
										observable.deleteObserver(this);
									} else if (gm.isLoadingFailed() || (albumLoadingFailed)) {
										gameLoadingFailed(gm);
										observable.deleteObserver(this);
									} else if (albumLoading && !albumObserved) {
										albumObserved = true;
										gm.getAlbum().addObserver(new Observer() {
											@Override
											public void update(Observable observable, Object data) {
												Album album = (Album) observable;
												if (waitUntilFirstQuestionLoaded() && album.getReadyPhotos().size() > 0) {
													goPlay(gamePath);
													observable.deleteObserver(this);
												} else if (album.isLoadingFailed()) {
													gameLoadingFailed(gm);
													observable.deleteObserver(this);
												} else if (album.isLoaded()) {
													goPlay(gamePath);
													observable.deleteObserver(this);
												}
											}
										});
									}
								}
							});
							progressDialog.show();
						}
					}
					// Runs even after the game-loading branch above, so one call can register a
					// game observer and an album observer.
					if (albumLoading) {
						// Wait for the album unless the first photos are already ready
						if (waitUntilFirstQuestionLoaded() && game.getAlbum().getReadyPhotos().size() > 0) {
							return false;
						} else {
							shouldWaitForLoading = true;
							game.getAlbum().addObserver(new Observer() {
								@Override
								public void update(Observable observable, Object data) {
									Album album = (Album) observable;
									if (album.isLoadingFailed()) {
										gameLoadingFailed(game);
										observable.deleteObserver(this);
									} else if (album.isLoaded()) {
										goPlay(gamePath);
										observable.deleteObserver(this);
									}
								}
							});
							progressDialog.show();
						}
					}
					// Every path that reaches here reports waiting, so play starts later only if
					// one of the observers registered above fires.
					shouldWaitForLoading = true;
				}
			}
		}
		return shouldWaitForLoading;
	}

	protected abstract void gameLoadingFailed(Game game);

	protected abstract boolean waitUntilFirstQuestionLoaded();

	protected void goShareMenu(View v) {
		shareWindow.show(v);
	}

	@Override
	public void onBackPressed() {
		// If the popup's own onBackPressed returns false, the popup is hidden.
		if (currentPopup != null && currentPopup.isPopupShown()) {
			if (!currentPopup.onBackPressed()) {
				currentPopup.hide();
			}
		} else if (shareWindow != null && shareWindow.isShowing()){
			shareWindow.dismiss();
		} else {
			// Second press within BACK_DELAY: the hint is cancelled, the subclass hook runs, then
			// super finishes the activity.
			if (doubleBackToExitPressedOnce) {
				if (exitToast != null) {
					exitToast.cancel();
				}
				activityClosingByBackPressed();
				super.onBackPressed();
			} else {
				// A visible loading panel takes the press without arming the exit.
				if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE) {
					loadingPanel.setVisibility(View.GONE);
				} else {
					doubleBackToExitPressedOnce = true;
					exitToast = Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_LONG);
					exitToast.show();

					// After 3000 ms the flag resets, so a later press starts the two-press
					// sequence over.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							exitToast = null;
							doubleBackToExitPressedOnce = false;
						}
					}, BACK_DELAY);
				}
			}
		}
	}

	/**
	 * Empty hook for subclasses, called just before the activity closes on a back press.
	 */
	protected void activityClosingByBackPressed() {
	}

	protected void setupChangeQualityButton(int switchQualityButtonId) {
		View qualitySwitcher = findViewById(switchQualityButtonId);
		qualitySwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switchQuality();
			}
		});
	}

	protected void switchQuality() {
		// Flips the stored quality preference; nothing here redraws the UI.
		Utils.setGoodGraphicsQualitySelected(this, !Utils.isGoodGraphicsQualitySelected(this));
	}

	protected void setupParticleSystemView(int particalViewId) {
		particleView = (ParticleSystemView) findViewById(particalViewId);
		particleView.bringSurfaceToFront();
		// Decoded once. On screens not larger than normal it is halved with integer division, so
		// 201x100 becomes 100x50.
		particleImage = ImageUtils.decodeResource(getResources(), R.drawable.airplane);

		if (!Utils.isScreenLargerThanNormal(this)) {
			particleImage = Bitmap.createScaledBitmap(particleImage, particleImage.getWidth() / 2, particleImage.getHeight() / 2, true);
		}

		setupParticleHandler();
	}

	protected Bitmap getScaledImage(Bitmap bmp) {
		Log.d("Bitmap", "Bitmap gets scaled background");
		// Stretched to exactly the display's width and height, so the aspect ratio isn't kept.
		return Bitmap.createScaledBitmap(bmp, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), true);
	}

	protected Bitmap getBackgroundImage() {
		// A width above 960 px picks the large drawable; exactly 960 gets the normal one.
		int imageId = (getWindowManager().getDefaultDisplay().getWidth()) > 960 ? R.drawable.bg_main_large : R.drawable.bg_main;

		Bitmap bmp = ImageUtils.decodeResource(getResources(), imageId);
		Bitmap scaledImage = getScaledImage(bmp);
		// createScaledBitmap can return the same bitmap when no scaling is needed, so the original
		// is recycled only when it is a separate object, keeping the returned one usable.
		if (scaledImage != bmp) {
			bmp.recycle();
		}
		return scaledImage;
	}

	/**
	 * Adds an airplane only when no particle is alive. A second later it registers itself as the
	 * view's disappear listener, so the next airplane follows when the current one leaves.
	 * setupParticleHandler schedules the first run 5 s ahead.
	 */
	private Runnable particleAddRunnable = new Runnable() {
		@Override
		public void run() {
			if (!particlesPaused) {
				if (!particleView.isParticlesAlive()) {
					Point particleSystemSize = new Point(particleView.getWidth(), particleView.getHeight());

					DirectMotionParticle airplaneParticle = (DirectMotionParticle) DirectMotionParticleSystem.createHorizontalParticle(particleImage, particleSystemSize);
					airplaneParticle.setRotating(false);
					particleView.addParticle(airplaneParticle);
				}
				particleHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						particleView.setOnParticleDisapperListener(particleAddRunnable);
					}
				}, 1000);
			}
		}
	};

	public void setupParticleHandler() {
		if (particleView != null) {
			// Removing before posting keeps repeated setup or resume calls to a single pending
			// start.
			particleHandler.removeCallbacks(particleAddRunnable);
			particleHandler.postDelayed(particleAddRunnable, 5000);
		}
	}

	protected void pauseParticles() {
		if (particleView != null) {
			particlesPaused = true;
			particleHandler.removeCallbacks(particleAddRunnable);
			particleView.pauseDrawing();
		}
	}

	protected void resumeParticles() {
		if (particleView != null) {
			particleView.resumeDrawing(true);
			particlesPaused = false;
			setupParticleHandler();
		}
	}

	/**
	 * Stops new airplanes but lets the ones in flight finish; disappearListener replaces
	 * particleAddRunnable as the disappear callback.
	 */
	protected void stopEmittingParticles(Runnable disappearListener) {
		if (particleView != null) {
			particlesPaused = true;
			particleHandler.removeCallbacks(particleAddRunnable);
			particleView.setOnParticleDisapperListener(disappearListener);
		}
	}

	protected ParticleSystemView getParticleSystemView() {
		return particleView;
	}

	/**
	 * Checks run in order: connection, publish options, login. The first failing check shows a
	 * Toast, and a missing publish-options set also starts loading them for a retry. When the user
	 * isn't logged in, nothing happens. The popup fills parentView and stays currentPopup until it
	 * disappears, when it is removed again.
	 */
	public void showSaveGamePopup(final Game game) {
		if (!ConnectionManager.isConnectedToInternet(BaseMainActivity.this)) {
			Toast t = Toast.makeText(BaseMainActivity.this, "No internet connection...", Toast.LENGTH_SHORT);
			t.show();
		} else if (!UploadCenter.getInstance().isPublishOptionsLoaded()) {
			Toast t = Toast.makeText(BaseMainActivity.this, "Publish options are not loaded. Please try again later...", Toast.LENGTH_SHORT);
			t.show();
			UploadCenter.getInstance().loadPublishOptions(BaseMainActivity.this);
		} else if (LoginManager.getInstance().isLoggedIn()) {
			SaveGamePopup sgPopup = new SaveGamePopup(this, null);
			sgPopup.prepare();
			// boldTypeface comes from a superclass.
			UiUtils.setTypefaceToAllObject(sgPopup, boldTypeface);
			parentView().addView(sgPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			sgPopup.setListener(new BasePopup.PopupListener() {
				@Override
				public void popupDidAppear(BasePopup p) {
				}

				@Override
				public void popupDidDisappear(final BasePopup p) {
					parentView().removeView(p);
					currentPopup = null;
				}
			});
			currentPopup = sgPopup;
			sgPopup.showWithGame(game);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void visitMarket() {
		ShareUtils.visitMarket(BaseMainActivity.this, marketActivityClass());
		FlurryAgent.logEvent(getFluryPrefix() + ANALYTICS_MORE_GAMES);
	}
    
    protected Class<? extends SharePanel> sharePanelClass(){
        return SharePanel.class;
    }



	public abstract void openMarket(String packageName);

    protected abstract Class<? extends MarketActivity> marketActivityClass();
    protected abstract Class<? extends PlayGameActivity> playActivityClass();

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    protected void registerGoogleCloudMessages() {
        // Registers for push messages only when the Play Services check passes; otherwise it just
        // logs the error string.
        if (PushManager.getInstance().checkPlayServices(this)) {
            PushManager.getInstance().gcmRegistration();
        } else {
            Log.i(LOG_TAG, getResources().getString(R.string.googlePlayServicesError));
        }
    }

    /**
     * Together with waitUntilFirstQuestionLoaded this controls gameNotLoaded; when both are false,
     * goPlay starts at once.
     */
    protected abstract boolean waitUntilFullGameLoaded();

}
