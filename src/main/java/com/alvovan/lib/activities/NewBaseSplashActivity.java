/*
 * Splash screen that plays the intro sound and waits about three seconds while Repository loads
 * the games, then launches the main activity once both are done. The activity observes Repository,
 * and update() sets mIsPreparingDone when the first game is loaded. A Timer sets mIsDelayFinished,
 * and both paths call the synchronized openMainActivityIfNeeded(), which launches only when both
 * flags are set, and only once. Load errors show a Retry/Exit dialog. Back cancels the timer,
 * stops observing and finalizes Repository. When shouldLoadGamesBeforeStart() is false, only the
 * timer decides what happens.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.NewsCenter;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class NewBaseSplashActivity extends BaseActivity implements Observer
{           	
	public static final String LOG_TAG = NewBaseSplashActivity.class.getSimpleName();
	/**
	 * 3000 ms.
	 */
	private static final long SPLASH_DURATION = TimeUnit.SECONDS.toMillis(3);

	/**
	 * Set by setupScreenOrientation(), which must run before setContentView.
	 */
	private ViewGroup mRootView;
	private Timer mMusicPlayTimer;
	/**
	 * Once set, later repository updates and the main-activity launch are ignored.
	 */
	private boolean mBackPressed = false;
	private boolean mIsPreparingDone = false;
	/**
	 * Guards against launching the main activity twice from the timer and update paths.
	 */
	private boolean mIsMainLaunched = false;
	private boolean mIsDelayFinished = false;
	private LinearLayout mProgressBarLayout;

	@Override	
	protected void onCreate(Bundle savedInstanceState)	
	{	
		super.onCreate(savedInstanceState);

		// Inflates mRootView, so it must come before setContentView.
		setupScreenOrientation();		

		setContentView(mRootView);

		// Looked up before initRepositoryInNeeded(), because that call can run update() at once,
		// and showErrorAlert() hides this layout.
		mProgressBarLayout = (LinearLayout) findViewById(R.id.installingProgressBarLayout);

		initRepositoryInNeeded();
		initNewsCenterIfNeeded();
		playIntro();
	}

	protected void setupScreenOrientation()
	{
		if (Utils.isLargeScreen(this) || Utils.isExtraLargeScreen(this))
		{
			setupScreenOrientation(true);
			mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.splash_screen_activity, null);
		}
		else
		{
			setupScreenOrientation(false);
			// Runs after the call above, so this portrait layout replaces the one that call
			// inflates.
			mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.splash_screen_activity_port, null);
		}
	}

	@SuppressLint("InlinedApi")
	protected void setupScreenOrientation(boolean lanscape)
	{
		if (lanscape)
		{
			if (Build.VERSION.SDK_INT >= 9)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.splash_screen_activity, null);
		}
	}

	/**
	 * gameIsLoaded is called for every loaded game, and firstGameIsLoaded for the first one.
	 */
	protected abstract boolean gameIsLoaded(Game game);
	protected abstract boolean firstGameIsLoaded(Game game);
	protected abstract boolean haveDeepLinks();
	@Override
	protected abstract Class<? extends BaseMainActivity> getMainActivityClass();
	
	public void initRepositoryInNeeded()
	{
		// Created from the application context so it can outlive this activity.
		if(!Repository.exists())
			Repository.initWithContext(this.getApplicationContext());

		if (shouldLoadGamesBeforeStart())
		{
			// Subscribes and then checks the current state at once, so loading that finished
			// before subscription still moves the splash on.
			Repository.getInstance().addObserver(this);
			update(Repository.getInstance(), null);		
		}
	}
	
	public void initNewsCenterIfNeeded()
	{
		if(!NewsCenter.exists())
			NewsCenter.initWithContext(this.getApplicationContext());
	}

	protected boolean shouldLoadGamesBeforeStart()
	{
		return true;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Ignores notifications after back is pressed and those from other observables.
		if (!mBackPressed && Repository.class.isInstance(observable))
		{
			Repository repository = (Repository) observable;
			
			Log.d(LOG_TAG, "update " + repository.getCurrentState());

			if (repository.isLoadingFailed())
			{
				Log.d(LOG_TAG, "Repository loading failed, error = " + repository.getCurrentErrorType());

				showErrorAlert("Can't start app: unknown error. Please contact the vendor.");		
			}
			else if ((repository.isLoading()))
			{
				Log.d("SplashScreenActivity", "Repository is loading, progress = " + repository.getCurrentProgress().toString());
			}
			else
			{
				List<Game> items = repository.getItems();
				// Loading ended with no games: an alert is chosen by error type, and other error
				// types show nothing.
				if(items.size() == 0)
				{
					switch (Repository.getInstance().getCurrentErrorType())
					{
					case ASSETS_EMPTY:
						showErrorAlert("Can't start app: assets missing. Please contact the vendor.");
						break;
					case UNKNOWN:
						showErrorAlert("Can't start app: unknown error. Please contact the vendor.");
						break;
					}
				}
				else
				{	
					// Games exist but are not yet marked loaded: wait for the next notification.
					if (repository.isLoaded())
					{
						Iterator<Game> iter = items.iterator();
						// With items [A, B] the calls are gameIsLoaded(A), gameIsLoaded(B), then
						// firstGameIsLoaded(A) and gameIsLoaded(A) again.
						while(iter.hasNext())
						{
							Class<Game> c = Game.class;
							Game game = iter.next();
							if(c.isInstance(game))
							{
								Log.d("SplashScreenActivity  loop games", game.path);
								gameIsLoaded(game);
							}
						}
						if (Game.class.isInstance(items.get(0)))
						{
							Game game = items.get(0);
							firstGameIsLoaded(game);
							gameIsLoaded(game);

							Log.d("SplashScreenActivity", game.path + " is loaded");
							mIsPreparingDone = true;
							// Notifications may come off the UI thread, so the launch check is
							// posted to it.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									openMainActivityIfNeeded();
								}
							});
						}
						else
						{
							Log.d("SplashScreenActivity", items.get(0).path + " is not a ready Game yet");
						}
					}
				}
			}
		}
	}

	@Override
	public ViewGroup parentView()
	{
		return mRootView;
	}

	private void showErrorAlert(String error)
	{
		mProgressBarLayout.setVisibility(View.INVISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(NewBaseSplashActivity.this).
				setTitle("Error").setMessage(error).
				setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Retry restarts this activity with the same intent.
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				}).setNegativeButton("Exit", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});

		builder.show();
	}

	private synchronized void openMainActivityIfNeeded()
	{
		// The splash closes once both conditions hold, even after back; in that case the main
		// activity is not launched.
		if (mIsPreparingDone && mIsDelayFinished && !mIsMainLaunched)
		{
			finish();

			if (!mBackPressed)
			{
				mIsMainLaunched = true;
				if (shouldLoadGamesBeforeStart())
				{
					Repository.deleteObserverStatic(this);
				}

				Log.d("SplashScreenActivity", "launchMainActivity");
				launchMainActivity();
			}		
		}
	}

	private void playIntro()
	{
		MediaLibrary.playIntro(this);

		mMusicPlayTimer = new Timer();
		// The task runs on the Timer's own thread after SPLASH_DURATION.
		mMusicPlayTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				mIsDelayFinished = true;
				// Without preloading: go to the main activity unless deep links exist, and in that
				// case just close.
				if (!shouldLoadGamesBeforeStart())
				{
					if(!haveDeepLinks())
						openMainActivity();
					else
						finish();
				}
				else
				{
					openMainActivityIfNeeded();
					// Loading is still pending and the repository is installing, so the progress
					// bar is shown on the UI thread.
					if (!mIsMainLaunched && Repository.exists() && Repository.getInstance().isInstalling())
					{						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mProgressBarLayout.setVisibility(View.VISIBLE);
							}
						});
					}	
				}

			}
		}, SPLASH_DURATION);
	}

	private synchronized void openMainActivity()
	{
		launchMainActivity();
		finish();
	}

	@Override
	public void onBackPressed()
	{
		mBackPressed = true;
		// Cancelled so the pending task cannot launch anything after the user leaves.
		mMusicPlayTimer.cancel();
		if (shouldLoadGamesBeforeStart())
		{
			Repository.deleteObserverStatic(this);
		}
		Repository.finilize();
		super.onBackPressed();
	}
}
