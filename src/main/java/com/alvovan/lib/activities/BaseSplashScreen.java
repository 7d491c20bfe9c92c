/*
 * Runs a splash screen that plays an intro and waits at least SPLASH_DURATION milliseconds before
 * opening the main activity. Two flags gate that hand-off: a timer thread sets delayIsFinished,
 * and, when shouldLoadGamesBeforeStart is true, Repository observer updates set
 * prepearingIsFinished once the first game is loaded. moveNextIfNeeded launches only when both
 * flags are set and no launch has happened yet. Subclasses supply deep-link detection and per-game
 * callbacks. A failed or empty load shows a dialog offering retry or exit, and Back detaches from
 * the Repository and finalizes it.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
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

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseSplashScreen extends BaseActivity implements Observer {
    /**
     * Minimum splash time in milliseconds; the timer in playIntroAndDelaySplash fires once after
     * this delay.
     */
    protected static final int SPLASH_DURATION = 3000;

    /**
     * Set in onBackPressed; update then ignores notifications and moveNextIfNeeded skips the
     * launch.
     */
    protected boolean backButtonPressed = false;
    /**
     * Stops a second launch when both the timer thread and a repository update reach
     * moveNextIfNeeded.
     */
    protected boolean mainActivityLaunched = false;
    /**
     * Set from update once the first item is a loaded Game; moveNextIfNeeded needs it.
     */
    protected boolean prepearingIsFinished = false;
    /**
     * Set by the timer thread after SPLASH_DURATION; moveNextIfNeeded needs this flag as well.
     */
    protected boolean delayIsFinished = false;
    /**
     * Shown after the delay only while the repository is still installing, and hidden again when
     * the error dialog appears.
     */
    private LinearLayout mProgressBarLayout;
    private Timer musicPlayTimer;
    /**
     * Inflated by setupScreenOrientation, which must run before setContentView uses it.
     */
    private ViewGroup mRootView;

    @Override
    public ViewGroup parentView() {
        return mRootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because this call is what assigns mRootView.
        setupScreenOrientation();

        setContentView(mRootView);
        mProgressBarLayout = (LinearLayout) findViewById(R.id.installingProgressBarLayout);

        // Runs before the timer starts; when games load first, it also registers the observer and
        // calls update at once, so an already loaded repository can set prepearingIsFinished
        // immediately.
        initRepositoryInNeeded();
        initNewsCenterIfNeeded();
        Log.d("SplashScreenActivity", "onCreate " + this);

        updateViewWithTypeface();

        playIntroAndDelaySplash();
    }

    protected void setupScreenOrientation() {
        // Large and extra-large screens get the landscape layout; every other size is locked to
        // portrait with the portrait layout.
        if (Utils.isLargeScreen(this) || Utils.isExtraLargeScreen(this)) {
            setupScreenOrientation(true);

            mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.splash_screen_activity, null);
        } else {
            setupScreenOrientation(false);

            mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.splash_screen_activity_port, null);
        }
    }

    @SuppressLint("InlinedApi")
    protected void setupScreenOrientation(boolean landscape) {
        if (landscape) {
            // SENSOR_LANDSCAPE exists only from Gingerbread on, so older devices fall back to
            // fixed landscape; the lint annotation covers the newer constant.
            if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.splash_screen_activity, null);
        }
    }

    /**
     * When a subclass returns false, no observer is registered and the splash moves on by the
     * timer alone.
     */
    protected boolean shouldLoadGamesBeforeStart() {
        return true;
    }

    private void playIntroAndDelaySplash() {
        MediaLibrary.playIntro(this);

        // The TimerTask runs on the timer's own thread, so view changes go through runOnUiThread
        // and flag checks go through the synchronized moveNextIfNeeded.
        musicPlayTimer = new Timer();
        musicPlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                delayIsFinished = true;

                if (!shouldLoadGamesBeforeStart()) {
                    // Without preloading, the splash opens the main activity when there are no
                    // deep links and simply closes when there are.
                    if (!haveDeepLinks()) {
                        moveNext();
                    } else {
                        finish();
                    }
                } else {
                    // Launches now if the first game already loaded; otherwise the launch waits
                    // for update to set prepearingIsFinished.
                    moveNextIfNeeded();
                    if (!mainActivityLaunched) {
                        // The progress bar appears only when the wait past the delay comes from
                        // installation still running.
                        if (Repository.exists() && Repository.getInstance().isInstalling()) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mProgressBarLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            }
        }, SPLASH_DURATION);
    }

    public void initNewsCenterIfNeeded() {

        // Created once with the application context, not with this activity.
        if (!NewsCenter.exists()) {
            NewsCenter.initWithContext(this.getApplicationContext());
        }
    }

    public void initRepositoryInNeeded() {
        if (!Repository.exists()) {
            Repository.initWithContext(this.getApplicationContext());
        }

        if (shouldLoadGamesBeforeStart()) {
            Repository.getInstance().addObserver(this);
            // A direct first call handles a repository that is already loaded or failed, without
            // waiting for the next notification.
            update(Repository.getInstance(), null);
        }
    }

    /**
     * When true and games are not preloaded, the splash finishes without launching the main
     * activity.
     */
    protected abstract boolean haveDeepLinks();

    /**
     * Called for items.get(0) once the repository is loaded, just before prepearingIsFinished is
     * set.
     */
    protected abstract boolean firstGameIsLoaded(Game game);

    /**
     * Called for every loaded Game in the list, and a second time for the first one.
     */
    protected abstract boolean gameIsLoaded(Game game);

    /**
     * Retry restarts the splash by finishing and starting the same intent; Exit and cancelling the
     * dialog just finish.
     */
    private void goErrorState(String error) {
        Builder builder = new AlertDialog.Builder(this).setTitle("Error").setMessage(error)
                .setPositiveButton("Retry", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = getIntent();
                        finish();
                        startActivity(i);
                    }
                }).setNegativeButton("Exit", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        builder.show();

        mProgressBarLayout.setVisibility(View.GONE);
    }

    // ------------------------------------------------
    // Methods of Observer
    // ------------------------------------------------
    @Override
    public void update(Observable observable, Object data) {
        // After Back the repository is being finalized, so late notifications are dropped.
        if (backButtonPressed) {
            return;
        }

        if (Repository.class.isInstance(observable)) {
            final Repository repository = (Repository) observable;

            Log.d("SplashScreenActivity", "update " + repository.getCurrentState());

            // A failure shows the error dialog; while loading, progress is only logged and the
            // next notification is awaited.
            if (repository.isLoadingFailed()) {
                Log.d("SplashScreenActivity", "Repository loading failed, error = " + repository.getCurrentErrorType());

                goErrorState("Can't start app: unknown error. Please contact the vendor.");

                return;
            } else if (repository.isLoading()) {
                Log.d("SplashScreenActivity", "Repository is loading, progress = " + repository.getCurrentProgress()
                        .toString());

                return;
            }

            List<Game> items = repository.getItems();
            // An empty list maps ASSETS_EMPTY and UNKNOWN to messages; any other error type shows
            // nothing and leaves the splash waiting.
            if (items.size() == 0) {
                switch (Repository.getInstance().getCurrentErrorType()) {
                    case ASSETS_EMPTY:
                        goErrorState("Can't start app: assets missing. Please contact the vendor.");
                        break;
                    case UNKNOWN:
                        goErrorState("Can't start app: unknown error. Please contact the vendor.");
                        break;
                    default:

                        break;
                }

                return;
            }

            if (repository.isLoaded()) {

                for (Game game : items) {
                    if (Game.class.isInstance(game)) {
                        Log.d("SplashScreenActivity  loop games", game.path);
                        gameIsLoaded(game);
                    }
                }

                // Readiness depends on the first item alone; once it is a Game, the flag is set
                // and the launch check is posted to the UI thread.
                if (Game.class.isInstance(items.get(0))) {
                    Game game = items.get(0);
                    firstGameIsLoaded(game);
                    gameIsLoaded(game);

                    Log.d("SplashScreenActivity", game.path + " is loaded");

                    prepearingIsFinished = true;


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveNextIfNeeded();

                        }
                    });



                } else {
                    Log.d("SplashScreenActivity", items.get(0).path + " is not a ready Game yet");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Flags the press first so update and moveNextIfNeeded stop acting, cancels the timer so
        // it cannot fire, then removes the observer before finalizing the repository.
        backButtonPressed = true;
        musicPlayTimer.cancel();

        if (shouldLoadGamesBeforeStart()) {
            Repository.deleteObserverStatic(this);
        }
        Repository.finilize();

        super.onBackPressed();
    }


    /**
     * Used only on the timer path without preloading; it launches and closes unconditionally.
     */
    private synchronized void moveNext() {
        launchMainActivity();
        finish();
    }


    private synchronized void moveNextIfNeeded() {
        // Example: the timer fires first, so delayIsFinished is true and prepearingIsFinished is
        // false and nothing happens; a later update sets prepearingIsFinished and its call
        // launches, and mainActivityLaunched turns away any further caller.
        if (prepearingIsFinished && delayIsFinished && !mainActivityLaunched) {

            // The splash finishes once both conditions hold, even after Back; only the launch is
            // skipped in that case.
            finish();
            if (!backButtonPressed) {
                mainActivityLaunched = true;

                if (shouldLoadGamesBeforeStart()) {
                    Repository.deleteObserverStatic(this);
                }
                Log.d("SplashScreenActivity", "launchMainActivity");

                launchMainActivity();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition is applied on every path through finish, including launch and the
        // dialog buttons.
        overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
    }

}
