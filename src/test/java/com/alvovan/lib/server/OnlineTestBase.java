package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.popups.GameFinishedPopup;
import com.alvovan.standin.StandInServer;

import it.alvovan.attsa.travelpuz.MainActivity;
import it.alvovan.attsa.travelpuz.SplashScreenActivity;
import it.alvovan.attsa.travelpuz.StandalonePlayGameActivity;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The app started as a user does (splash, main screen, play), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public abstract class OnlineTestBase {

	/**
	 * The rule's before() runs ahead of setUpServer. The server is started there, and singletons
	 * are reset there and again here.
	 */
	@Rule
	public StandInServerRule rule = new StandInServerRule();

	StandInServer server;
	ActivityController<MainActivity> main;
	/**
	 * Set by play(). endGame and loginDialog act on it, so play must come first.
	 */
	StandalonePlayGameActivity player;

	@org.junit.Before
	public void setUpServer() {
		server = rule.get();
		resetSingletons();
		mediaPlayAnHour();
	}

	/** every medium plays for an hour: Robolectric's player doubles a looping player's events at each loop, so the game's music must not loop */
	public static void mediaPlayAnHour() {
		// MediaInfo(3600000, 0): a duration of 3,600,000 ms, one hour, and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	/**
	 * Robolectric keeps static fields between tests of a sandbox: the app's singletons (and the stand-ins' ones)
	 * are made again for this test's application, as a fresh start of the app makes them. The previous test's
	 * request queue and image loader are stopped, so their late answers don't reach this test.
	 */
	public static void resetSingletons() {
		com.alvovan.lib.server.common.RequestsQueueManager queue = com.alvovan.lib.server.common.RequestsQueueManager.getInstance();
		if (queue != null) {
			// Cancelled before the queue stops, so no answer still in flight is delivered into
			// this test.
			queue.getRequestQueue().cancelAll(request -> true);   // a cancelled request's answer is not delivered
			queue.getRequestQueue().stop();
		}
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
		// Counters a test may assert on start again at zero.
		com.flurry.android.FlurryAgent.EVENTS.clear();
		com.flurry.android.FlurryAgent.pageViews = 0;
		com.google.android.gms.ads.InterstitialAd.shownCount = 0;
		// Each pair is a class name and the static field nulled in it. A renamed class or field
		// fails every test with an AssertionError.
		String[][] statics = {{"com.alvovan.lib.managers.LoginManager", "msInstance"},
				{"com.alvovan.lib.managers.ContentManager", "msInstance"}, {"com.alvovan.lib.managers.RequestsManager", "msInstance"},
				{"com.alvovan.lib.managers.DeepLinksManager", "msInstance"}, {"com.alvovan.lib.managers.PushManager", "msInstance"},
				{"com.alvovan.lib.managers.UiManager", "msInstance"}, {"com.alvovan.lib.managers.SharedPrefManager", "msInstance"},
				{"com.alvovan.lib.repository.Repository", "sharedRepository"}, {"com.alvovan.lib.repository.NewsCenter", "sharedNewsCenter"},
				{"com.alvovan.lib.repository.UploadCenter", "sharedCenter"},
				{"br.com.kots.mob.complex.preferences.ComplexPreferences", "sInstance"},
				{"com.alvovan.lib.server.common.RequestsQueueManager", "msInstance"}, {"com.alvovan.lib.managers.ImageManager", "msInstance"},
				{"com.alvovan.lib.managers.AnalyticsManager", "msInstance"}, {"com.alvovan.lib.repository.model.BackgroundMusic", "music"},
				{"com.alvovan.lib.views.popovers.MusicPopover", "player"}, {"com.alvovan.lib.audio.SelfDestroingAudioPlayer", "player"},
				{"com.alvovan.lib.activities.PlayGameActivity", "oldConfig"}, {"com.alvovan.lib.utils.ShareUtils", "mToast"},
				{"com.facebook.Session", "sActiveSession"}, {"com.google.android.gms.gcm.GoogleCloudMessaging", "sInstance"},
				{"com.google.android.gms.analytics.GoogleAnalytics", "sInstance"}};
		try {
			for (String[] s : statics) {
				java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				// The receiver is null because the fields are static.
				f.set(null, null);
			}
			android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
			// getDeclaredMethod finds only methods declared on the application's own class. This
			// runs after the nulling, so every manager is created anew.
			java.lang.reflect.Method init = app.getClass().getDeclaredMethod("initManagers");
			init.setAccessible(true);
			init.invoke(app);
		} catch (Exception e) {
			// Checked reflection exceptions become a test failure.
			throw new AssertionError(e);
		}
	}

	/** splash screen, then the main screen it opens */
	MainActivity startApp() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The splash starts the main screen only after its own work, so waitFor lets background
		// threads finish that work.
		waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		// Built from the intent the splash started, so the main screen gets its extras.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
		return main.get();
	}

	/** the bundled game, as if it had been uploaded to the store under the given pk */
	Game bundledGameWithStorePk(String pk) {
		Game game = Repository.getInstance().getItems().get(0);
		// A null pk leaves the game without a store id, as the share test in LoginTest needs.
		Repository.getInstance().gameIsUploaded(game, pk);
		return game;
	}

	/** the account that an earlier session of the app logged in and kept (ComplexPreferences "Account") */
	void keptLogin(String username) {
		StandInServer.Account a = server.account(username);
		com.alvovan.lib.repository.model.Account account = new com.alvovan.lib.repository.model.Account();
		account.setUsername(a.username);
		account.setUser_pk(a.userPk);
		account.setToken(a.token);
		// The old and new tokens are derived from the user pk: a pk of 7 gives "old-7" and
		// "new-7".
		account.setOld_token("old-" + a.userPk);
		account.setNew_token("new-" + a.userPk);
		br.com.kots.mob.complex.preferences.ComplexPreferences.getInstance()
				.putJsonObject("Account", account, com.alvovan.lib.repository.model.Account.class);
		br.com.kots.mob.complex.preferences.ComplexPreferences.getInstance().commit();
	}

	/** main screen's play button, then the player activity it starts */
	StandalonePlayGameActivity play(MainActivity mainActivity) {
		mainActivity.findViewById(R.id.play_button).performClick();
		waitFor(() -> shadowOf(mainActivity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(mainActivity).getNextStartedActivity();
		// Fails right away if the play button starts any other activity.
		assertEquals(StandalonePlayGameActivity.class.getName(), intent.getComponent().getClassName());
		player = Robolectric.buildActivity(StandalonePlayGameActivity.class, intent).setup().get();
		idle(500);
		return player;
	}

	/** the game ends (as GamePlayer reports it) and its end popup shows */
	GameFinishedPopup endGame() {
		player.onGameEnds();
		GameFinishedPopup popup = (GameFinishedPopup) player.findViewById(R.id.popup);
		waitFor(() -> popup.isPopupShown());
		idle(500);
		return popup;
	}

	LoginDialog loginDialog() {
		// The login dialog is the fragment tagged "LoginManager". Callers must have run play()
		// first.
		waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("LoginManager") != null);
		idle(100);
		return (LoginDialog) player.getSupportFragmentManager().findFragmentByTag("LoginManager");
	}

	/** types a user name and password in the login dialog and presses its login button */
	void logIn(LoginDialog dialog, String user, String password) {
		View root = dialog.getDialog().findViewById(R.id.loginBtn).getRootView();
		((android.widget.EditText) root.findViewById(R.id.loginUserName)).setText(user);
		((android.widget.EditText) root.findViewById(R.id.loginPassword)).setText(password);
		root.findViewById(R.id.loginBtn).performClick();
	}

	/** the first child of the type under a view group, searched depth first */
	static <T extends View> T find(View root, Class<T> type) {
		// The root itself counts. The result is null when nothing under it matches.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** runs the main looper for ms of its clock, letting background threads work meanwhile */
	static void idle(long ms) {
		// 10 ms of looper clock per step with 1 ms of real sleep: idle(500) is 50 steps, about 50
		// ms real plus the work done.
		for (long done = 0; done < ms; done += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sleep(1);
		}
	}

	/** polls for up to 30 s, running the main looper; a step that blocks past that has its stack and every other thread's printed */
	public static void waitFor(Callable<Boolean> condition) {
		// The bound is 30 s of real time, not looper time.
		long end = System.currentTimeMillis() + 30000;
		Thread test = Thread.currentThread();
		Thread watchdog = new Thread(() -> {
			try {
				// Fires at 35 s, after the 30 s bound. It prints only when condition.call() or a
				// looper step blocks, since the timeout assert would otherwise have ended the wait
				// first.
				Thread.sleep(35000);
			} catch (InterruptedException e) {
				return;
			}
			Throwable where = new Throwable("waitFor: a step blocks past the 30 s bound, at");
			where.setStackTrace(test.getStackTrace());
			where.printStackTrace();
			for (java.util.Map.Entry<Thread, StackTraceElement[]> other : Thread.getAllStackTraces().entrySet()) {
				Throwable stack = new Throwable("meanwhile, thread " + other.getKey().getName() + " (" + other.getKey().getState() + ")");
				stack.setStackTrace(other.getValue());
				stack.printStackTrace();
			}
		}, "waitFor watchdog");
		// A daemon, so it never keeps the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				sleep(5);
			}
		} catch (AssertionError e) {
			// Assertion failures pass through unchanged. Other exceptions from the condition are
			// wrapped.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			// Interrupted on every exit, so it never prints after the wait has ended.
			watchdog.interrupt();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted sleep fails the test rather than cutting the wait short.
			throw new AssertionError(e);
		}
	}
}
