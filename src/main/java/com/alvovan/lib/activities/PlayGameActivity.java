/*
 * Runs one game session: it reads the game path and preview flag from the launching intent, loads
 * the game from the repository, wraps it in a GamePlayer and binds it to a PlayGameView inside a
 * horizontal scroll view whose left side reveals a page-list menu. Player events drive the UI:
 * next-slide button visibility, scroll locking during transitions, embedded video playback and the
 * end-of-game popup. Scroll callbacks fade the menu and dim layer and start or stop audio and
 * video. Lifecycle callbacks, screen on/off broadcasts and a pause dialog pause and resume the
 * player. Closing goes through closeActivity, which reports the play, returns to the main screen
 * and releases the player, view and list adapter.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.alvovan.lib.R;
import com.alvovan.lib.adapters.PagesAdapter;
import com.alvovan.lib.fragments.VideoFragment;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.particle.ScaledImageCache;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.OnSwipeTouchListener;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.youtube.YoutubeUtils;
import com.alvovan.lib.views.HorizontalScrollView;
import com.alvovan.lib.views.PlayGameView;
import com.alvovan.lib.views.PlayHorizontalScrollView;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public abstract class PlayGameActivity extends NewsActivity implements GameFinishedPopup.GameFinishedPopupListener, LoginStatusListener {
		
	/**
	 * Analytics event names are the category prefix joined to one of the suffixes below, e.g.
	 * "Player_" + "PlayStarted" gives "Player_PlayStarted".
	 */
	private static final String ANALYTICS_CATEGORY = "Player_";
	private static final String ANALYTICS_PLAY_STARTED = "PlayStarted";
	private static final String ANALYTICS_PLAY_STARTED_KEY_COMPLETED = "PlayCompleted";
	
	
	private static final String ANALYTICS_BUTTON_HELP = "ButtonHelp";
	private static final String ANALYTICS_BUTTON_HOME = "ButtonHome";
	private static final String ANALYTICS_BUTTON_MUTE = "ButtonMute";
	private static final String ANALYTICS_BUTTON_SELECTED_PAGE = "ButtonSelectedPage";
	
	
	private static final String ANALYTICS_END_SCREEN_BUTTON_HOME = "EndScreen_ButtonHome";	
	private static final String ANALYTICS_END_SCREEN_BUTTON_LIKE = "EndScreen_ButtonLike";
	private static final String ANALYTICS_END_SCREEN_BUTTON_NEXT = "EndScreen_ButtonNext";
	private static final String ANALYTICS_END_SCREEN_BUTTON_SHARE = "EndScreen_ButtonShare";
	
	
	private static final String LOG_TAG = PlayGameActivity.class.getSimpleName();
	
	/**
	 * Intent and bundle keys. GAME_PATH selects the game in the repository. PREVIEW_MODE skips
	 * returning to the main activity and reporting the play on close. GAME_STORE_PK carries the
	 * next game's store key to the main activity. VIDEO_ID_PARAMETER_KEY carries the resolved
	 * video URL in the VideoFragment arguments.
	 */
	public static final String GAME_STORE_PK = "game_store_pk";
	public static final String GAME_PATH = "GAME_PATH";	
	public static final String VIDEO_ID_PARAMETER_KEY = "video_id";
    public static final String PREVIEW_MODE = "PREVIEW_MODE";	

	/**
	 * Both are loaded in setupViews; fadein is played by updateNextButtonVisibility when the
	 * next-slide button reappears.
	 */
	private Animation fadein;
	private Animation fadeout;
	
	/**
	 * Subclass hook; returning true makes showInGameAd load the banner instead of hiding it.
	 */
	protected boolean shouldShowInGameAd() {
		Log.d("PlayGameActivity", "shouldShowInGameAd false");
		return false;
	}

	/**
	 * Subclass hook; when true, an interstitial is requested in onCreate and again in
	 * closeActivity, and is shown as soon as it loads.
	 */
	protected boolean shouldShowFullScrenAds() {
		return false;
	}

	/**
	 * Registered in onCreate before super.onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver mReceiver = new ScreenReceiver();
	
	/**
	 * Screen off pauses the player, drawing and video. Screen on only offers the pause dialog, so
	 * play continues when the user resumes or cancels it, not when the screen lights.
	 */
	class ScreenReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.v("PlayGameActivity", "ACTION_SCREEN_OFF");
				pause();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.v("PlayGameActivity", "ACTION_SCREEN_ON");
				showPauseDialog();
			}
		}		
	}
	
    /**
     * Filled by the help, exit and music button setup; each listed view is faded and hidden when
     * the game ends.
     */
    private List<View> fadeOutOnFinish = new ArrayList<View>();
    private ViewGroup parentView;
	/**
	 * While true, the next onResume skips resume() and clears the flag. It is set in onCreate and
	 * again after the like and share flows.
	 */
	private boolean firstTimeResume = true;
	/**
	 * True between onPause and onResume; scrollChanged checks it so a hidden menu does not restart
	 * video while the activity is paused.
	 */
	private boolean isPaused = false;
	private boolean previewMode = false;
	/**
	 * Non-null only while the pause dialog is open; resume() dismisses and clears it, and
	 * showPauseDialog checks it to avoid stacking dialogs.
	 */
	AlertDialog pauseDialog = null;	
	private PlayGameView background;
	private GamePlayer gamePlayer;	
	private String gamePath;
	private PlayHorizontalScrollView scrollView;
	private RelativeLayout menuRelativeLayout;
	private ViewGroup areaLinearLayout;
	private GameFinishedPopup popup;
	private ListView pagesListView;
	private TextView pageTextView;
	private ImageView pagesShadowTop;
	private ImageView pagesShadowBottom;
	private RelativeLayout playGameFrameLayout;	
	/**
	 * Overlay sized like the menu that consumes every touch; disableScrollView shows it and raises
	 * it to the front to lock input.
	 */
	private View touchDisabligView;
	private View nextSlideButton;
	private ProgressDialog mProgressDialog;
	
	private FragmentActivity mContext;
	private ImageView playGameImageView;
	private View playGameDimView;
		
	/**
	 * Which action onLogin replays after a successful login, paired with the view that started it
	 * in mSelectedView.
	 */
	private LoginFlowType mLoginType;	
	private View mSelectedView;
	
	private enum LoginFlowType {
		LOGIN_FOR_LIKE,
		LOGIN_FOR_SHARE
		}  	
	
	private InterstitialAd mInterstitialAd;
	private AdView mSmallAdView;
	private VideoFragment videoFragment;
	
	/**
	 * Root inflated from play_game_layout; null until onCreate inflates it.
	 */
	@Override
	public ViewGroup parentView() {
		return parentView;
	}
		
	/**
	 * The steps are order-dependent: the player must exist before the buttons, popup and
	 * background are bound to it. Sizes that depend on the screen are set later, in setupWidth, on
	 * the first measure pass.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.v("PlayGameActivity", "onCreate");		
		
		initializeReceiver();
	    super.onCreate(savedInstanceState);
	    
		mContext = this;
	    
		gamePath = getIntent().getStringExtra(GAME_PATH);
		previewMode = getIntent().getBooleanExtra(PREVIEW_MODE, false);
	    	        
	    parentView=(ViewGroup) getLayoutInflater().inflate(R.layout.play_game_layout, null);
	    setContentView(parentView);
	    	    		    
	    setupViews();
	    
	    setupGamePlayer();
	    
	    // Without ready photos nothing can be shown. The early return skips the rest of setup, and
	    // onPostResume returns at once when gamePlayer is null.
	    if (gamePlayer == null || gamePlayer.getGame().getAlbum().getReadyPhotos() == null || gamePlayer.getGame().getAlbum().getReadyPhotos().isEmpty()) {
	    	Crashlytics.log("Trying to open broken game");
	    	Toast.makeText(mContext, "This game is broken", Toast.LENGTH_LONG).show();
	    	closeActivity();
	    	gamePlayer = null;
	    	return;
	    }
	    
	    background.setGamePlayer(gamePlayer);
	    
	    setupHelpButton();
	    setupExitButton();
	    setupPageButton();
	    setupSwitchMusicButton();
	    setupPopover();
	    
		// The cover type picks both the root background colour and the scroll view's background
		// resource.
		BookCoverType.Type coverType = BookCoverType.typeWithInt(gamePlayer.getGame().getCoverType());
		parentView.setBackgroundColor(BookCoverType.colorForType(coverType));
		BookCoverType.setBackgroundResource(scrollView, coverType);
		
	    
	    // Only the first measure pass calls setupWidth, with the measured pixel sizes; later
	    // measures leave the layout as set.
	    scrollView.setMeasureListener(new HorizontalScrollView.OnMeasureListener() {			
			@Override
			public void measureInvoked(boolean firstTime, int widthMeasureSpec, int heightMeasureSpec) {
				if(firstTime){
				setupWidth(View.MeasureSpec.getSize(widthMeasureSpec),View.MeasureSpec.getSize(heightMeasureSpec));
				}
			}
		});

	    // Makes the first onResume after creation skip resume(), since the game has not started
	    // yet.
	    firstTimeResume = true;
	    initScrollButtons();
	    
	    setInterstitialAd();
	}

	/**
	 * The interstitial is shown from onAdLoaded, so it appears whenever loading finishes rather
	 * than at a fixed point. Nothing is requested unless shouldShowFullScrenAds is true.
	 */
	private void setInterstitialAd() {
		if (shouldShowFullScrenAds()) {
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
			
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
			
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					displayInterstitial();
				}
			});
		}
	}
	
	/**
	 * Relies on setInterstitialAd having created mInterstitialAd; an ad that has not loaded yet is
	 * simply not shown.
	 */
	public void displayInterstitial() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

	/**
	 * Each touch first goes through the normal view hierarchy and then to the fling detector. The
	 * detector's result is returned, so down events report as handled because onDown returns true.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		super.dispatchTouchEvent(e);
		return gestureDetector.onTouchEvent(e);
	}

	/**
	 * The image view, dim view, page list and its shadows are detached at once. The scroll
	 * callbacks attach them only while a scroll snapshot or the open menu needs them.
	 */
	private void setupViews() {
		scrollView = (PlayHorizontalScrollView) findViewById(R.id.swipeLeftScrollView);
		menuRelativeLayout = (RelativeLayout)findViewById(R.id.menuRelativeLayout);
		areaLinearLayout = (ViewGroup) findViewById(R.id.areaLinearLayout);

		background = (PlayGameView) findViewById(R.id.background_player_layout);
		playGameFrameLayout = (RelativeLayout) findViewById(R.id.play_frame_layout);
		playGameImageView = (ImageView) findViewById(R.id.play_game_image_view);
		// playGameImageView holds a bitmap snapshot of the game while scrolling on API levels
		// below 14; it stays detached otherwise.
		playGameFrameLayout.removeView(playGameImageView);
		playGameDimView = findViewById(R.id.play_game_dim_view);
		playGameFrameLayout.removeView(playGameDimView);
				
		pageTextView = (TextView) findViewById(R.id.page_text_view);
		// The page counter text is scaled up by 1.15 on large screens.
		if( Utils.isLargeScreen(this)){
			pageTextView.setTextSize(pageTextView.getTextSize()*1.15f);
		}
		pagesListView = (ListView) findViewById(R.id.pages_list_view);
		pagesShadowTop = (ImageView) findViewById(R.id.pages_shadow_top);
		pagesShadowBottom = (ImageView) findViewById(R.id.pages_shadow_bottom);
		menuRelativeLayout.removeView(pagesListView);
		menuRelativeLayout.removeView(pagesShadowTop);
		menuRelativeLayout.removeView(pagesShadowBottom);
		// A tap on the dim layer closes the menu and consumes the touch, so it never reaches the
		// game view.
		playGameDimView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollView.closeNavigation();
				return true;
			}
		});

		// Swipe up, swipe left and a tap all advance the slide; swipe right does nothing.
		nextSlideButton = findViewById(R.id.next_slide_button);
		nextSlideButton.setOnTouchListener(new OnSwipeTouchListener(this) {
			
			@Override
			public void onSwipeTop() {
				goNext();
			}
			
			@Override
			public void onSwipeRight() {}
			
			@Override
			public void onSwipeLeft() {
				goNext();
			}
			
			@Override
			public void onClick() {
				goNext();
			}
			
			// The button disables itself on first use, so a burst of gestures advances only once.
			// updateNextButtonVisibility re-enables it 300 ms after it fades back in.
			private void goNext() {
				if (nextSlideButton.isEnabled()) {
					nextSlideButton.setEnabled(false);
					if (gamePlayer != null)
						gamePlayer.nextSlideClickled();
				} 
			}
		});
		
		touchDisabligView = findViewById(R.id.touch_disabling_view);
		// Returning true consumes every touch, so views beneath receive none while this overlay is
		// visible.
		touchDisabligView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
        fadein = AnimationUtils.loadAnimation(this,  R.anim.fadein);
        fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        
        // When a fade-out ends, the game view and then the next button are raised above their
        // siblings.
        fadeout.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				background.bringToFront();
				bringNextButtonToFront();
			}
		});
		
		// The scroll listener is attached 500 ms after setup, so scroll events in that window
		// reach no listener.
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
			
			
			@Override
			public void run() {
				scrollView.setScrollListener(scrollListener);
			}
		}, 500);
		
	}
	
	/**
	 * Exposes the container that holds the game view, dim view and snapshot image.
	 */
	public View playGameFrameLayout() {
		return playGameFrameLayout;
	}
	
	/**
	 * Fling limits in raw pixels: more than 50 px of horizontal travel, a horizontal speed above
	 * 300 px/s and no more than 250 px of vertical drift.
	 */
	private GestureDetector gestureDetector;
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	
	/**
	 * Wires the menu toggle button and builds the fling detector that dispatchTouchEvent feeds.
	 */
	private void initScrollButtons() {
		View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Toggles only on finger up; returning false leaves the button's own touch
				// handling intact.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					runAction();
				}
				
				return false;
		}
			
			private void runAction() {
				if (!scrollView.isClosed()) {
					scrollView.closeNavigation();
				} else {
					scrollView.openNavigation();
				}
			}
		};
		
		findViewById(R.id.scrollingButton).setOnTouchListener(scrollTouchListener);
		
		
		class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener {
			@SuppressLint("NewApi")
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				
				// View.getX needs API 11, so older devices ignore flings; they are also ignored
				// while the scroll view is not scrollable.
				if	(Build.VERSION.SDK_INT< 11 ||  scrollView.isScrollable() == false)
					return false;
				
				// Any exception thrown here is swallowed, and the fling is left unhandled.
				try {			
					// Mostly vertical gestures are rejected, e.g. y from 100 to 400 drifts 300 px,
					// which exceeds 250.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
						return false;
										
					Log.d("Left Swipe", String.format("value = %f", findViewById(R.id.additionalTouchDetectingView).getX()));
					
					// right to left swipe
					if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// Example: x from 300 to 200 at 800 px/s gives 100 > 50 and 800 > 300, so
						// the menu closes.
						Log.d("Left Swipe", "Left Swipe");
						scrollView.closeNavigation();
					} // left to right swipe
					else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && e1.getX() < findViewById(R.id.additionalTouchDetectingView).getX()) {
						// A rightward fling opens the menu only if it began left of
						// additionalTouchDetectingView's x position.
						Log.d("Right Swipe", "Right Swipe");
						scrollView.openNavigation();
					}  else {
						Log.d("Not Swipe", " SWIPE_MIN_DISTANCE or SWIPE_THRESHOLD_VELOCITY");
					}
				} catch (Exception e) {
				}
				return false;
			}
			
			/**
			 * Returning true makes dispatchTouchEvent report down events as handled.
			 */
			public boolean onDown(MotionEvent e) {
				return true;
			}
		};
		
		gestureDetector = new GestureDetector(this, new ScrollGestureDetector());
	}
	
	/**
	 * Screen on and screen off broadcasts are delivered only to receivers registered at runtime,
	 * not to ones declared in the manifest.
	 */
	private void initializeReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Static, so it keeps the first configuration that onConfigurationChanged sees, across every
	 * instance of this activity.
	 */
	static Configuration oldConfig;
	/**
	 * Fits the game into the measured window minus 5 dp of padding above and below, with a 250 dp
	 * menu. Example at density 2 with 1280x800 px: the menu is 500 px and the window rect
	 * 1280x780. If the fit puts the game at left 140, THRESHOLD is 360, the area and popup are
	 * 1640 px wide and the popup is padded 360 px on the left. Needs gamePlayer and popup, so it
	 * must follow setupGamePlayer and setupPopover.
	 */
	private void setupWidth(int width, int height) {
		Log.d("setupWidth","w: "+width+" h: "+height);
		
		int widthMenu = (int) Utils.convertDpToPixel(250, this);
		int padding = (int) Utils.convertDpToPixel(5, this);
				
		Rect windowRect = new Rect(0,0,width, height-2*padding); 
		Rect gameRect = gamePlayer.getGame().gameAspectFit(windowRect);	
		int widthGameArea = gameRect.width();
		// THRESHOLD is the extra width added on the left for the menu, and also the scroll offset
		// at which the menu is fully faded.
		THRESHOLD = widthMenu - gameRect.left;
		int widthFull = width + (int) THRESHOLD;		
		popup.setPadding((int) THRESHOLD, 0, 0, 0);
		        
        
        RelativeLayout.LayoutParams gameAreaLayoutParams = new RelativeLayout.LayoutParams(widthFull, ViewGroup.LayoutParams.MATCH_PARENT);
        areaLinearLayout.setLayoutParams(gameAreaLayoutParams);
        
        View fillView = findViewById(R.id.pattern_fill_view);
        fillView.setBackgroundResource(R.drawable.tt_pattern);
        
        // The game view and dim view get the same layout params, so the dim covers exactly the
        // fitted game rect.
        ViewGroup.LayoutParams backParams = background.getLayoutParams();
        ((RelativeLayout.LayoutParams)backParams).width = widthGameArea;
        ((RelativeLayout.LayoutParams)backParams).height = gameRect.height();
        
		background.setLayoutParams(backParams);
		playGameDimView.setLayoutParams(backParams);
		measureGameBackground();
				
		ViewGroup.LayoutParams popupLayoutParams = new RelativeLayout.LayoutParams(widthFull, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setLayoutParams(popupLayoutParams);
		popup.prepare();
		 
				
		// The touch blocker shares the menu's width and height, so it covers the whole menu when
		// shown.
		FrameLayout.LayoutParams menuRLayoutParams = new FrameLayout.LayoutParams(widthMenu, ViewGroup.LayoutParams.MATCH_PARENT);
		menuRelativeLayout.setLayoutParams(menuRLayoutParams);
		touchDisabligView.setLayoutParams(menuRLayoutParams);
		View rightSideView = findViewById(R.id.right_side_image_view);
		RelativeLayout.LayoutParams rightSideViewLayoutParams = (RelativeLayout.LayoutParams) rightSideView.getLayoutParams();		
		
		// The right-side view fills the gap between the game's right edge and the window edge.
		rightSideViewLayoutParams.width = width - gameRect.right;
		rightSideView.setLayoutParams(rightSideViewLayoutParams);		
	}
	
	/**
	 * Shows the first ready photo as a placeholder until the player draws. A puzzle-engine photo
	 * gets plain white and a loading indicator instead. The bitmap is requested at the game view's
	 * layout size, so this must run after setupWidth sets those params.
	 */
	private void measureGameBackground(){	
		if(gamePlayer.getGame().getAlbum().getReadyPhotos().size() == 0){
			Crashlytics.log("Game has no ready questions. Question List:"+gamePlayer.getGame().getAlbum().getPhotos());
		} else {
			ViewGroup.LayoutParams layoutParams = background.getLayoutParams();
			Photo firstPhoto = gamePlayer.getGame().getAlbum().getReadyPhotos().get(0);
			if (firstPhoto.getEngineType() == Photo.EngineType.PUZZLE_ENGINE) {
				background.setForeground(new ColorDrawable(Color.WHITE));
				background.showLoadingProgressDialog();
			} else {				
				Bitmap firstPhotoBitmap = firstPhoto.getImage(((RelativeLayout.LayoutParams)layoutParams).width, ((RelativeLayout.LayoutParams)layoutParams).height).first;
				background.setForeground(new BitmapDrawable(getResources(), firstPhotoBitmap));
			}
		}	
	}
	
	/**
	 * Default of 200 until setupWidth replaces it with the computed menu offset.
	 */
	float THRESHOLD = 200f;
	
	/**
	 * Runs 50 ms after a scroll ends on API levels below 14. It drops the snapshot, restores the
	 * live view's stacking and keeps the popup on top if it is showing.
	 */
	Runnable showBackgroundRunnbale = new Runnable() {
		
		@Override
		public void run() {
			Log.v("OnScrollListener", "OnScrollListener showBackgroundRunnbale");
			playGameFrameLayout.removeView(playGameImageView);
			playGameImageView.setImageBitmap(null);
			background.bringToFront();
			playGameDimView.bringToFront();
			scrollView.requestLayout();
			updateNextButtonVisibility(false);
			if (popupShown()) {
				Log.v("OnScrollListener", "OnScrollListener popup.bringToFront()");
				popup.bringToFront();
			}
		}
	};
	
	/**
	 * Drives menu fading, stacking order and scroll locking from the scroll view's events.
	 */
	private PlayHorizontalScrollView.OnScrollListener scrollListener = new PlayHorizontalScrollView.OnScrollListener() {
		@Override
		public void scrollStarted() {
			if (inWork) { // scrollStarted can be called multiple times, so act only on the first pass
				Log.v("PlayHorizontalScrollView", "PlayHorizontalScrollView scrollStarted inWork");
				return;
			}
			
			// inWork pairs each scrollStarted with one scrollFinished; scrollFinished skips the
			// layering work when no start was recorded.
			inWork = true;
			Log.v("PlayHorizontalScrollView", "PlayHorizontalScrollView scrollStarted");

			// Below API 14 the live game view is swapped for a static snapshot while scrolling:
			// drawing is paused and the live view removed 50 ms later. Pending show and hide
			// runnables are cancelled first, so a late one from an earlier scroll cannot undo
			// this.
			if (Build.VERSION.SDK_INT < 14) {
				playGameImageView.setImageBitmap(null);
				playGameImageView.setImageBitmap(background.renderCurrentFrame());
				ViewGroup.LayoutParams layoutParams = background.getLayoutParams();

				playGameImageView.setLayoutParams(layoutParams);
				
				if (playGameImageView.getParent() == null)
					playGameFrameLayout.addView(playGameImageView);
				playGameDimView.bringToFront();
				background.pauseDrawing();
				scrollView.requestLayout();
				handler.removeCallbacks(hideBackgroundRunnable);
				handler.removeCallbacks(showBackgroundRunnbale);
				handler.postDelayed(hideBackgroundRunnable, 50);
			}
		}
		
		// State private to this listener; the handler is bound to the looper of the thread that
		// constructs the activity.
		boolean inWork = false;
		Handler handler = new Handler();
		
		// Takes the live game view out of the container once the snapshot has replaced it.
		Runnable hideBackgroundRunnable = new Runnable() {
			
			@Override
			public void run() {
				Log.v("OnScrollListener", "OnScrollListener hideBackgroundRunnable");

				background.clearAnimation();
				playGameFrameLayout.removeView(background);
				playGameDimView.bringToFront();
				scrollView.requestLayout();
			}
		};
		
		// Scrolling and audio are updated even without a matching start; the layering below runs
		// only after a recorded start. A closed menu detaches the list, shadows and dim layer, and
		// an open one attaches them.
		@Override
		public void scrollFinished() {
			if (gamePlayer == null)
				return;
			enableScrollView();
			handleScrollFinishedAudioEvent();
			
			if (!inWork) {
				Log.v("PlayHorizontalScrollView", "PlayHorizontalScrollView scrollFinished not inWork");
				return;
			}
			inWork = false;
			Log.v("PlayHorizontalScrollView", "PlayHorizontalScrollView scrollFinished");

			if (scrollView.isClosed()) {
				if (pagesListView.getParent() != null)
				{
					menuRelativeLayout.removeView(pagesListView);
					Log.d("ListView", "Removed-2");
				}
				if (pagesShadowTop.getParent() != null)
					menuRelativeLayout.removeView(pagesShadowTop);
				if (pagesShadowBottom.getParent() != null)
					menuRelativeLayout.removeView(pagesShadowBottom);
				if (playGameDimView.getParent() != null)
					playGameFrameLayout.removeView(playGameDimView);

			} else {

				if (pagesListView.getParent() == null) {
					menuRelativeLayout.addView(pagesListView);
					Log.d("ListView", "Added-2");
				}
				if (pagesShadowTop.getParent() == null)
					menuRelativeLayout.addView(pagesShadowTop);
				if (pagesShadowBottom.getParent() == null)
					menuRelativeLayout.addView(pagesShadowBottom);
				if (playGameDimView.getParent() == null)
					playGameFrameLayout.addView(playGameDimView);
			}
			// Below API 14 the live view is re-added at index 0, behind its siblings, and drawing
			// resumes. The snapshot is swapped out 50 ms later.
			if (Build.VERSION.SDK_INT < 14) {
				background.resumeDrawing(true);
				if (background.getParent() == null)
					playGameFrameLayout.addView(background, 0);
				handler.removeCallbacks(hideBackgroundRunnable);
				handler.removeCallbacks(showBackgroundRunnbale);
				handler.postDelayed(showBackgroundRunnbale, 50);
			}
			bringNextButtonToFront();
			playGameDimView.bringToFront();
			scrollView.requestLayout();
			// While the end popup is up, scrolling stays locked even after a scroll completes.
			if (popupShown()) {
				disableScrollView();
			}
		}

		@Override
		public void autoScrollStarted() {
			disableScrollView();
		}

		@Override
		public void scrollChanged(int l, int t, int oldl, int odlt) {
			if (pagesListView == null || playGameDimView == null || playGameFrameLayout == null)
				return;
			
			float alpha = Math.max(0, (float) (THRESHOLD - l) /THRESHOLD);
			if (alpha > 0) {
				if (pagesListView.getParent() == null) {
					menuRelativeLayout.addView(pagesListView);
					Log.d("ListView", "Added-1");
				}
				if (pagesShadowTop.getParent() == null)
					menuRelativeLayout.addView(pagesShadowTop);
				if (pagesShadowBottom.getParent() == null)
					menuRelativeLayout.addView(pagesShadowBottom);
				if (playGameDimView.getParent() == null)
					playGameFrameLayout.addView(playGameDimView);
				if (videoFragment != null)
					videoFragment.pause();
				// A zero-duration AlphaAnimation with fillAfter holds the alpha without
				// View.setAlpha, which needs API 11.
				AlphaAnimation alphaMenu = new AlphaAnimation(alpha, alpha);
				alphaMenu.setDuration(0);
				alphaMenu.setFillAfter(true);
				Log.d("ListView", "alpha " + alpha + " l=" + l);
				pagesListView.startAnimation(alphaMenu);
				pagesShadowTop.startAnimation(alphaMenu);
				pagesShadowBottom.startAnimation(alphaMenu);
				playGameDimView.startAnimation(alphaMenu);
			} else {
				if (pagesListView.getParent() != null) {
					menuRelativeLayout.removeView(pagesListView);
					Log.d("ListView", "Removed-1");
				}
				if (pagesShadowTop.getParent() != null)
					menuRelativeLayout.removeView(pagesShadowTop);
				if (pagesShadowBottom.getParent() != null)
					menuRelativeLayout.removeView(pagesShadowBottom);
				if (playGameDimView.getParent() != null)
					playGameFrameLayout.removeView(playGameDimView);
				if (videoFragment != null && pauseDialog == null && !isPaused)
					videoFragment.play();
			}
		}
	};
	
	/**
	 * Marks the activity paused before pausing the player, drawing and video.
	 */
	@Override
	protected void onPause() {
		Log.d("PlayGameActivity", "PlayGameActivity onPause");
		super.onPause();
		isPaused=true;
		pause();
	}
	
	/**
	 * Registers for login events, closes the menu and, if the end popup is up, shows it on top
	 * with drawing resumed and scrolling locked.
	 */
	@Override
	protected void onResume() {
		isPaused=false;
		Log.v("PlayGameActivity", "PlayGameActivity onResume");
		FlurryAgent.onEvent("PlayGameActivity shown");
		FlurryAgent.onPageView();
		super.onResume();
		
		LoginManager.getInstance().registerListener(this);
		
		if (scrollView != null)
			scrollView.closeNavigation();

		if (popupShown()) {
			Log.d("PlayGameActivity", "PlayGameActivity popupShown");
			popup.setVisibility(View.VISIBLE); 
			popup.bringToFront();
			if (background != null)
				background.resumeDrawing(true);
			disableScrollView();
		}

		if(firstTimeResume){
			firstTimeResume = false;
		}
		else{
			resume();
		}
	}
	
	/**
	 * Starts the game once, after the first layout: it scrolls fully right so the menu is hidden,
	 * then starts play 100 ms later. The isGameStarted check stops later resumes from restarting
	 * it.
	 */
	@Override
	protected void onPostResume() {
		Log.v("PlayGameActivity", "PlayGameActivity onPostResume");
        super.onPostResume();
        
        if (gamePlayer == null) {
        	return;
        }
        
		if (false == gamePlayer.isGameStarted()) {
			ViewTreeObserver scrollObserver = scrollView.getViewTreeObserver();
			scrollObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					scrollView.fullScroll(View.FOCUS_RIGHT);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (gamePlayer != null) {
								gamePlayer.startGame();
								FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_PLAY_STARTED);
							}
						}
					},100);
					// Removing the listener inside its own callback makes it run only once.
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);										
				}
			});
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.v("PlayGameActivity", "onStop");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Releases game resources before super.onDestroy, then unregisters the screen receiver and
	 * login listener.
	 */
	@Override
	protected void onDestroy() {
		finilize();
		super.onDestroy();
		unregisterReceiver(mReceiver);
		
		LoginManager.getInstance().unRegisterListener(this);
	}

	/**
	 * Releases the scroll view, list adapter, game view and player, and drops the popup reference.
	 * Each release checks for null, so a second call from onDestroy after closeActivity skips what
	 * is already gone.
	 */
	private void finilize() {
		Log.v("PlayGameActivity", "PlayGameActivity finilize");
		disableScrollView();
		if (scrollView != null)
			scrollView.finilize();

		if (pagesListView != null)
			pagesListView.setAdapter(null);
		pagesListView = null;
		if (background != null)
			background.finilize();
		background = null;
		if (gamePlayer != null)
			gamePlayer.finilize();
		gamePlayer = null;
		popup = null;
		System.gc();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.wtf("PlayGameActivity", "PlayGameActivity onSaveInstanceState");
	}
	
	
	/**
	 * Finishes the activity if the repository or path is missing, and throws
	 * IllegalArgumentException if the path matches no game. Otherwise it creates the player and
	 * routes its events to the UI.
	 */
	private void setupGamePlayer() {
		if (Repository.getInstance() == null) {
			Log.e("PlayGameActivity", "PlayGameActivity for some reason Repository is null");
			finish();
		} else if (gamePath == null) {
			Log.e("PlayGameActivity", "PlayGameActivity for some reason gamePath is null");
			finish();
		} else {
			Game game = Repository.getInstance().getItem(gamePath);
			
			// A missing game is raised as an exception naming the path, unlike the other two
			// cases, which finish quietly.
			if (game == null || !(game instanceof Game)) {
				throw new IllegalArgumentException("You must provide valid game GAME_PATH to Intent: " + gamePath);
			}
			
			gamePlayer = new GamePlayer(game, this);
			
			 
			gamePlayer.setListener(new GamePlayer.GameEventsListener() {

				// On finish: the video is removed, the next button hidden, the popup filled with
				// scores, then the end sequence runs.
				@Override
				public void gameFinshedWithResult(int bestResult,
						int pefectResult, Pair<Integer, Boolean> result) {
					hideVideo();
					updateNextButtonVisibility(true);
					popup.setup(bestResult, pefectResult, result);				
					
					onGameEnds();				
				}

				@Override
				public void gameStarted() {
				}


				@Override
				public void animationStarted() {
					Log.d("GameEventsListener", "GameEventsListener animationStarted");
					updateNextButtonVisibility(true);
				}


				// After an animation, scrolling is unlocked, the banner repositioned and the next
				// button shown if the player allows it.
				@Override
				public void animationFinished() {	
					Log.d("GameEventsListener", "GameEventsListener animationFinished");
					enableScrollView();
					showAd();
					updateNextButtonVisibility(false);
				}

				// On API 14 and above, scrolling is locked for the transition; the video is
				// removed and the next button hidden.
				@Override
				public void transitionStarted()
				{
					if  (Build.VERSION.SDK_INT >=14)
						disableScrollView();
					hideVideo();
					updateNextButtonVisibility(true);
				}

				// Each transform value is multiplied by the view's path scale. With scale 2,
				// {1,0,0,1,10,20} becomes {2,0,0,2,20,40}. A null transform leaves all six entries
				// null.
				@Override
				public void playVideo(String videoId, Pair<Float, Float> timeframe, Float[] affineTransform) {
					float scale = background.getPathScale();
					Float[] newTransform = new Float[6];
					if (affineTransform != null) {
						for (int i = 0; i < affineTransform.length; i++) {
							newTransform[i] = affineTransform[i] * scale; 
						}				
					}
					initializeVideo(videoId, timeframe, newTransform);
					}
			});
		}
	}
	
	/**
	 * Moves the banner container to the bottom unless the current question lies under the
	 * container's rect, then to the top. The rect is read before the new params apply, so it
	 * reflects the previous placement.
	 */
	protected void showAd() {
		
		View adViewContainer = findViewById(R.id.admobSmallAdViewContainer);		
		final Rect rect = new Rect(adViewContainer.getLeft(),adViewContainer.getTop(),adViewContainer.getRight(),adViewContainer.getBottom());
		
		FrameLayout adViewParent = (FrameLayout) findViewById(R.id.admobSmallAdViewContainer);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); 
		
	    if (background != null && !background.getIsCurrentQuestionUnderBanner(rect)) {
	    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    } else {
	    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    }
	    adViewParent.setLayoutParams(layoutParams);
		
		showInGameAd();				
	}

	/**
	 * Loads the banner when the subclass hook allows it, otherwise hides it; returns whether a
	 * load was requested.
	 */
	private boolean showInGameAd() {
		boolean isAdShown = false;
		
		mSmallAdView = (AdView)findViewById(R.id.admobSmallAdView);
		
	    if (shouldShowInGameAd()) {
	     isAdShown = true;
		 AdRequest adRequest = new AdRequest.Builder().build();
		 mSmallAdView.loadAd(adRequest);
	    } else {
	    	mSmallAdView.setVisibility(View.GONE);
	    }
		return isAdShown;
	}
	
	
	
	/**
	 * Frees cached scaled images when the system reports low memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("onLowMemory", "onLowMemory");
		ScaledImageCache.purgeCache();
	}
	
	/**
	 * Posted through runOnUiThread, so it runs on the UI thread whichever thread calls it, and
	 * runs at once when called on the UI thread.
	 */
	private void disableScrollView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scrollView.setScrollingEnabled(false);
				scrollView.requestDisallowInterceptTouchEvent(true);
				touchDisabligView.setVisibility(View.VISIBLE);
				touchDisabligView.bringToFront();
			}
		});
	}
	
	/**
	 * Unlocks scrolling and hides the touch blocker. With the menu open it also refreshes the page
	 * highlight and scrolls the list when the current page is off screen. Example: visible rows 0
	 * to 4 and current page 5 give 4 <= 5, so the list scrolls to row 5.
	 */
	private void enableScrollView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scrollView.setScrollingEnabled(true);
				scrollView.requestDisallowInterceptTouchEvent(false);
				touchDisabligView.setVisibility(View.GONE);
				if (!scrollView.isClosed() && pagesListView != null) {
					Log.d("ListView", "Accessed-1");
					((PagesAdapter) pagesListView.getAdapter()).notifyDataSetChanged();
					if (pagesListView.getFirstVisiblePosition() > gamePlayer.getCurrentPhotoIndex()
							|| pagesListView.getLastVisiblePosition() <= gamePlayer.getCurrentPhotoIndex()) // selected page is not visible
						pagesListView.smoothScrollToPosition(gamePlayer.getCurrentPhotoIndex());
				}
			}
		});
	}

	/**
	 * Help button: logs the press and asks the player to show help; its view fades out at game
	 * end.
	 */
	private void setupHelpButton() {
		View button = findViewById(R.id.help_button);
		fadeOutOnFinish.add(button);
				
		button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HELP);
						gamePlayer.showHelp();
					}
				});
	}
		
	/**
	 * Back button: logs the press and closes the activity through the usual close path.
	 */
	private void setupExitButton() {
		View button = findViewById(R.id.back_button);
		UiUtils.makeButtonSelectable(button);
		fadeOutOnFinish.add(button);
		button.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HOME);
				closeActivity();
			}
		});
	}
	
	/**
	 * Runs only when a player exists. The counter shows "index/total", e.g. "3/12". The page
	 * adapter is built from the same ready-photo list the player uses and calls goPage on
	 * selection.
	 */
	private void setupPageButton() {
		if (gamePlayer != null) {
			gamePlayer.setPageChangedListener(new GamePlayer.OnPageChangedListener() {				
				@Override
				public void pageChanged(int index, int total) {
					pageTextView.setText(index + "/" + total);
				}
			});
			
			Game game = Repository.getInstance().getItem(gamePath);
			
			List<Photo> photos = (List<Photo>) game.getAlbum().getReadyPhotos();
			pagesListView.setAdapter(new PagesAdapter(this, photos, new PagesAdapter.PagesAdapterListener() {
									
				@Override
				public void setPageSelectedIndex(int pageIndex) {
					goPage(pageIndex);
				}

				@Override
				public int getSelectedPageIndex() {
					return gamePlayer.getSelectedPhotoIndex();
				}

				@Override
				public String getPageDescription(int pageIndex) {
					return gamePlayer.getPageActionDescription(pageIndex);
				}
			}));
		}
	}
	
	
	/**
	 * Must run after setupGamePlayer, since it hands the player's game to the popup.
	 */
	private void setupPopover() {
		popup = (GameFinishedPopup) findViewById(R.id.popup);

		popup.setPreviewMode(previewMode);
		popup.setListener(this);
		popup.setGame(gamePlayer.getGame());
	}

	/**
	 * switchMusic returning true shows the no-music drawable. The selectable styling is applied
	 * again after each background change.
	 */
	private void setupSwitchMusicButton() {
		final ImageButton button = (ImageButton) findViewById(R.id.switch_music_button);
		UiUtils.makeButtonSelectable(button);
		fadeOutOnFinish.add(button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_MUTE);
				boolean result = gamePlayer.switchMusic();
				button.setBackgroundResource(result ? R.drawable.no_music_btn
						: R.drawable.music_btn);

				UiUtils.makeButtonSelectable(button);
			}
		});
	}
	/**
	 * Hands super the first configuration ever stored in oldConfig, not the new one, on every
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(oldConfig == null)oldConfig = newConfig;
	    super.onConfigurationChanged(oldConfig);
	}
	
	
	/**
	 * Each part is null-checked, so this is harmless before setup or after finilize.
	 */
	public void pause(){
		if(gamePlayer != null)
			gamePlayer.pause();
		if(background != null)
			background.pauseDrawing();
		if(videoFragment != null)
			videoFragment.pause();
	}
	
	/**
	 * Besides resuming play, drawing and video, it closes the menu, removes the dim layer,
	 * dismisses any pause dialog and unlocks scrolling.
	 */
	public void resume(){
		if(gamePlayer != null)
			gamePlayer.resume();
		
		if (background != null)
			background.resumeDrawing(true);

		if (pauseDialog != null)
			pauseDialog.dismiss();
		pauseDialog = null;

		if (scrollView != null) {
			scrollView.closeNavigation();
		}
		if(videoFragment != null)
			videoFragment.play();
		if (playGameDimView != null && playGameFrameLayout != null) {
				playGameFrameLayout.removeView(playGameDimView);
		}
		enableScrollView();
	}
	
	/**
	 * Closes the menu before jumping so the chosen page is shown unobstructed.
	 */
	protected void goPage(int index) {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_SELECTED_PAGE);
		scrollView.closeNavigation();
		gamePlayer.goToPhoto(index);
	}

	
	/**
	 * Opens only when the end popup is hidden and no dialog is already shown; both the Resume
	 * button and cancelling call resume().
	 */
	@SuppressWarnings("deprecation")
	private void showPauseDialog() {
		if (!popupShown() && pauseDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Game paused").setPositiveButton("Resume",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									resume();
								}
							})
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							resume();
						}
					});
			pauseDialog = builder.show();
		}
	}
	
	/**
	 * Presses within 1000 ms of the last handled one are ignored. Example: handled at t, ignored
	 * at t+600, handled at t+1200. Only handled presses update the time. The menu toggles, or the
	 * activity closes if the end popup is up.
	 */
	long lastPressTime = 0;
	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() - lastPressTime < 1000) {
			return;
		} else {
			lastPressTime = System.currentTimeMillis();
		}
		
		if (scrollView != null) {
			if (!popupShown()) {
				if (scrollView.isClosed()) {
					scrollView.openNavigation();
				} else {
					scrollView.closeNavigation();
				}
			} else {
				closeActivity();
			}
		}
	}

	/**
	 * Home button on the end popup: logs the press and closes through closeActivity.
	 */
	@Override
	public void onGameExit() {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_HOME);
		closeActivity();

	}
	
	/**
	 * Outside preview mode it returns to the main activity and reports the play before releasing
	 * resources and finishing. The report reads gamePlayer, so it must come before finilize.
	 */
	private void closeActivity() {
		if (shouldShowFullScrenAds()) {
			setInterstitialAd();
		}
		
		if(!previewMode) {					
			launchMainActivity();

			reportGamePlayed();
		}
				
		finilize();
		finish();
	}

	/**
	 * Implemented by subclasses.
	 */
	protected abstract void nextGame();
	
	/**
	 * Logged in with a store key: fetches the profile, then toggles the like based on it. Logged
	 * in without a key: offers to save the game. Logged out: remembers the request and shows the
	 * login dialog, which onLogin replays. Sets firstTimeResume so the next onResume skips
	 * resume().
	 */
	@Override
	public void onGameLike(final View view, final ViewGroup parentView) {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_LIKE);
		
		if (LoginManager.getInstance().isLoggedIn()) {
			
			if (gamePlayer.getGame().metaInfo.storePk != null) {
				ContentManager.getInstance().getProfileFromServer(new RequestListener() {
					@Override
					public void onRequestSucceed(Object object) {
						
						if (ContentManager.getInstance().getProfile().isAlbumLiked(gamePlayer.getGame().metaInfo.storePk)) {
							unlikeAlbum(view);
						} else {
							likeGame(view);
						}
					}
					
					@Override
					public void onRequestGetsVolleyError(VolleyError error) {}
					
					@Override
					public void onRequestFailed(String errorMsg) {}
				});
				
				
			} else {
				UiManager.getInstance().showSaveGamePopup(mContext, parentView, gamePlayer.getGame());
			}
		} else {
			mLoginType = LoginFlowType.LOGIN_FOR_LIKE;
			mSelectedView = view;
			LoginManager.getInstance().showLoginDialog(this, false);
		}
		
		firstTimeResume = true;	
	}
	
	
	/**
	 * On success the icon switches to the unliked drawable and the profile is refetched so the
	 * liked state stays current; failures show a toast.
	 */
	private void unlikeAlbum(final View view) {
		ContentManager.getInstance().unlikeAlbum(new RequestListener() {
			
			@Override
			public void onRequestSucceed(Object object) {
				
				((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.like2));
				
				updateProfileDataFromServer();
			}
			
			@Override
			public void onRequestFailed(String errorMsg) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.unlikeError), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.unlikeError), Toast.LENGTH_LONG).show();
			}
		}, gamePlayer.getGame().metaInfo.storePk);
	}

	/**
	 * On success the icon switches to the liked drawable and the profile is refetched; failures
	 * show a toast.
	 */
	private void likeGame(final View view) {
		ContentManager.getInstance().likeAlbum(new RequestListener() {
			
			@Override
			public void onRequestSucceed(Object object) {
				((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.like_score_post));
				updateProfileDataFromServer();
			}
			
			@Override
			public void onRequestFailed(String errorMsg) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.likeError), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.likeError), Toast.LENGTH_LONG).show();	
			}
		}, gamePlayer.getGame().metaInfo.storePk);
	}
	
	
	/**
	 * Replaces the cached profile with the server copy; failures are only logged.
	 */
	private void updateProfileDataFromServer() {
		ContentManager.getInstance().getProfileFromServer(new RequestListener() {
			@Override
			public void onRequestSucceed(Object object) {				
				ContentManager.getInstance().setProfile((Profile) object);
				Log.d(LOG_TAG, "Update profile data");
			}
			
			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Log.e(LOG_TAG, "failed to update profile data");
			}
			
			@Override
			public void onRequestFailed(String errorMsg) {
				Log.e(LOG_TAG, "failed to update profile data");
			}
		});
	}
	
	
	/**
	 * Passes the next repository item's store key to the main activity, then finishes and releases
	 * resources.
	 */
	@Override
	public void onGameNext() {
		
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_NEXT);
		
		Bundle bundle = new Bundle();
		
		bundle.putString(GAME_STORE_PK, Repository.getInstance().getNextItem(gamePath).metaInfo.storePk);
		
		launchMainActivity(bundle);
		
		finish();
		finilize();
	}
	
	/**
	 * Both branches log and share; outside preview mode firstTimeResume is also set, so returning
	 * from sharing skips resume().
	 */
	@Override
	public void onGameShare(final View view, final ViewGroup parentView) {
		if (previewMode) {
			FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_SHARE);
			shareGame(view, parentView);
		} else {
			FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_SHARE);
			shareGame(view, parentView);
			firstTimeResume = true;
		}
	}
	
	
	/**
	 * May route to login (replayed by onLogin) or to the save-game popup. A progress dialog spans
	 * the description fetch, from its start callback to its finish callback.
	 */
	private void shareGame(final View view, final ViewGroup parentView) {
		
		ShareUtils.shareGame(this, Repository.getInstance().getItem(gamePath), new ShareListener() {
			
			@Override
			public void onLoginNeeded() {
				mLoginType = LoginFlowType.LOGIN_FOR_SHARE;
				mSelectedView = view;
				LoginManager.getInstance().showLoginDialog(mContext, false);
			}
			
			@Override
			public void onUploadToServerNeeded() {
				UiManager.getInstance().showSaveGamePopup(mContext, parentView, gamePlayer.getGame());
			}
			
			@Override
			public void onGetDescriptionStart() {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(getResources().getText(R.string.loading_label));
				mProgressDialog.show();
			}
			
			@Override
			public void onGetDescriptionFinished() {
				mProgressDialog.cancel();
			}
			
		});
	}
	
	
	/**
	 * Starts the balloon effect and fades out and hides the listed buttons. The popup appears
	 * after the fade duration plus 100 ms, e.g. 600 ms for a 500 ms fade, with scrolling locked
	 * and the banner repositioned.
	 */
	public void onGameEnds() {		
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_PLAY_STARTED_KEY_COMPLETED);
		background.startEmittingBaloons();		
		
		
		Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		
		for (View v : fadeOutOnFinish) {
			v.startAnimation(fadeout);
			v.setVisibility(View.GONE);
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The popup may have been released by finilize during the delay, so it is checked
				// again.
				if (popup != null) {
					UiUtils.setTypefaceToAllObject(popup, boldTypeface);
					popup.show();
					disableScrollView();
					showAd();					
				}	
				
			}
		}, fadeout.getDuration()+100);
		
	}
	

	/**
	 * False once finilize has dropped the popup reference.
	 */
	public boolean popupShown() {
		return popup != null && popup.isPopupShown();
	}
	/**
	 * Tells the player the menu state; audio plays only while the menu is closed.
	 */
	private void handleScrollFinishedAudioEvent() {	
		gamePlayer.setNavigationClosed(scrollView.isClosed());		
		if (scrollView.isClosed()) {
			gamePlayer.startAudio();
		} else {
			gamePlayer.stopAudio();
		}
	}
	
	/**
	 * News is never shown over the game screen.
	 */
	@Override
	protected boolean shouldShowNews() {
		return false;
	}
		
	/**
	 * Passing true forces the button hidden; otherwise the player decides. Only VISIBLE and
	 * INVISIBLE are switched, so a GONE button is left alone. After a fade-in the button stays
	 * disabled for 300 ms, so taps during the animation are ignored.
	 */
	private void updateNextButtonVisibility(boolean finished) {
		if (nextSlideButton == null || gamePlayer == null)
			return;

		boolean shouldShow = false;

		if (!finished)
			shouldShow = gamePlayer.shouldShowNextSlideButton();

		nextSlideButton.clearAnimation();

		if (!shouldShow && nextSlideButton.getVisibility() == View.VISIBLE) {
			nextSlideButton.setVisibility(View.INVISIBLE);
			nextSlideButton.setEnabled(false);
		} else if (shouldShow && nextSlideButton.getVisibility() == View.INVISIBLE) {
			nextSlideButton.setVisibility(View.VISIBLE);
			nextSlideButton.startAnimation(fadein);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nextSlideButton.setEnabled(true);
				}
			}, 300);

		}

		bringNextButtonToFront();
	}	
		
	/**
	 * Raises the button and asks its parent to lay out again so the new stacking order applies.
	 */
	private void bringNextButtonToFront() {
		if (nextSlideButton != null) {
			nextSlideButton.bringToFront();
			nextSlideButton.getParent().requestLayout();
		}
	}
	
	
	
    /**
     * Starts only when an ID is given, the container exists and no video is active. The URL is
     * resolved in the background, and on API 11 and above the task runs on the thread pool rather
     * than the serial queue. A failed lookup yields null, and the fragment then gets no URL
     * argument.
     */
    @SuppressLint("NewApi")
	private void initializeVideo(String videoId, final Pair<Float, Float> timeframe, final Float[] affineTransform) {
	    if((videoId != null) && (findViewById(R.id.fragment_container) !=null) && (videoFragment == null)) {
	    	AsyncTask<String, String, Uri> task = new AsyncTask<String, String, Uri>(){

				@Override
				protected Uri doInBackground(String... params) {
					if (params.length < 1 || !(params[0] instanceof String)) return null;
						Uri videoUrl = null;
						try {
							String urlResult = YoutubeUtils.calculateYouTubeUrl(YoutubeUtils.getYoutubeQuality(PlayGameActivity.this), true, params[0]);
							videoUrl = Uri.parse(urlResult);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return videoUrl;
				}

				@Override
				protected void onPostExecute(Uri result) {
					super.onPostExecute(result);
					videoFragment = new VideoFragment();
					videoFragment.setVideoRange(timeframe);
					videoFragment.setAffineTransform(affineTransform);
					Bundle b = new Bundle();
					if (result != null) {
						b.putString(VIDEO_ID_PARAMETER_KEY, result.toString());
					}
					videoFragment.setArguments(b);
					videoFragment.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							hideVideo();
							if (gamePlayer != null) {
								gamePlayer.videoDidFinishPlaying();
							}
						}
					});
					// The fragment is added, the scroll view animates, and if it then reports
					// closed the video starts paused.
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,videoFragment).commit();
						
					scrollView.animateToSide();					
					if(scrollView.isClosed())
					{
						videoFragment.pause();
					}
					
				}
	    
	    	};
	    	
	    	if (Build.VERSION.SDK_INT >= 11) {
	    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoId);
	    	} else {
	    		task.execute(videoId);
	    	}
	    }
    	                 
	}

	/**
	 * Replays the like or share that needed a login, using the saved view and the root layout.
	 */
	@Override
	public void onLogin() {
		if (mLoginType != null) {
			
			switch (mLoginType) {
			case LOGIN_FOR_LIKE:
				onGameLike(mSelectedView, parentView);
				break;
			case LOGIN_FOR_SHARE:
				shareGame(mSelectedView, parentView);
				break;
			default:
				
				break;
			}
		}
	}

	@Override
	public void onLogout() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports only games with a non-empty store key, sending the content and score strings.
	 */
	private void reportGamePlayed() {
		if (gamePlayer != null && gamePlayer.getGame() != null) {
			Game game = gamePlayer.getGame();
			String PK = game.metaInfo.storePk;
			if( (PK != null) && (PK.length() != 0) ){
		        ConnectionManager.gamePlayedWithPK(PK, game.getContentString(), gamePlayer.getScoreString(), this);
		    }
			
		}
	}
	


	/**
	 * Removes the active video fragment and animates the scroll view. Any exception from the
	 * transaction is logged, and the reference is then kept.
	 */
	private void hideVideo() {		
		
		try {
			if  (videoFragment !=null) 
			{
				getSupportFragmentManager().beginTransaction().remove(videoFragment).commit();

				scrollView.animateToSide();
				
				videoFragment = null;
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	} 
	
	
}
