package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.server.StandInServerRule;
import com.alvovan.lib.views.ParticleSystemView;
import com.alvovan.lib.views.PlayGameView;

import it.alvovan.attsa.travelpuz.MainActivity;
import it.alvovan.attsa.travelpuz.SplashScreenActivity;
import it.alvovan.attsa.travelpuz.StandalonePlayGameActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the bundled game the way the app does: splash, main screen, its play button, then the player
 * activity with the intent the main screen sent. Robolectric gives the play view's TextureView no surface,
 * so {@link #frames(int)} runs the view's draw thread's frames on a canvas that {@link SurfaceTextureView} hands it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land", shadows = PlayTestBase.SurfaceTextureView.class)
public abstract class PlayTestBase {

	/**
	 * The bundled game has five pages; the page counter reads "n/5".
	 */
	static final int PAGES = 5;

	/**
	 * The rule serves the app's albums for each test; tests change what it serves before starting
	 * the game.
	 */
	@Rule
	public StandInServerRule server = new StandInServerRule();

	ActivityController<StandalonePlayGameActivity> controller;
	StandalonePlayGameActivity activity;

	@Before
	public void playableMedia() {
		// a media file is known by its path (the path of its descriptor): recordings "play" for 400 ms, the looped
		// background music for an hour, a video stream for 6 s
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				// The path comes from the descriptor's /proc/self/fd link, so durationOf can tell
				// media apart by folder.
				return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field(fd, "fd"))) + "@" + offset;
			} catch (Exception e) {
				// Without a readable link, the descriptor's own text is used; it names no folder,
				// so it gets 400 ms.
				return fd + "@" + offset;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
				durationOf(String.valueOf(field(dataSource, "dataSource"))), 0));
	}

	static int durationOf(String media) {
		// "/music/" gives 3600000 ms, an hour, "/videoplayback/" 6000 ms, anything else 400 ms.
		return media.contains("/music/") ? 3600000 : media.contains("/videoplayback/") ? 6000 : 400;
	}

	/** splash -> main screen -> play button; returns the intent the main screen started the player with */
	Intent playIntentFromMainScreen() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The splash screen starts the main screen on its own after a while; peek waits without
		// taking the intent off the queue.
		waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 20000);
		Intent mainIntent = shadowOf(splash.get()).getNextStartedActivity();
		// The main screen is built from the splash screen's own intent, so it starts as it does in
		// the app.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
		main.get().findViewById(R.id.play_button).performClick();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 20000);
		Intent playIntent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(StandalonePlayGameActivity.class.getName(), playIntent.getComponent().getClassName());
		return playIntent;
	}

	/** starts the player from the main screen and waits until its first page is shown */
	void startGame() {
		// The player gets exactly the intent the main screen sent.
		controller = Robolectric.buildActivity(StandalonePlayGameActivity.class, playIntentFromMainScreen()).setup();
		activity = controller.get();
		// The counter, the graphics state and its ready flag must all be there before frames can
		// be drawn.
		waitFor(() -> ("1/" + PAGES).equals(pageText()) && state() != null && isReady(), 20000);
		// A few frames put the first page on the bitmap; the looper time lets posted work finish.
		frames(5);
		idle(600);
	}

	/** opens the pages menu with its button, taps the page's row as a player does and waits for the page */
	void goToPage(int index) {
		openPage(index);
		// The page-turn animation only advances as frames are drawn, so drawing goes on until
		// transitionInProgress clears.
		framesUntil(() -> !(Boolean) field(playView(), "transitionInProgress"), 300);
	}

	/** the same until the page's counter shows, without waiting for its page-turn animation */
	void openPage(int index) {
		View button = activity.findViewById(R.id.scrollingButton);
		long t = SystemClock.uptimeMillis();
		// The scrolling button opens the menu on an UP alone.
		MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0);
		button.dispatchTouchEvent(up);
		up.recycle();
		waitFor(() -> activity.findViewById(R.id.pages_list_view) != null, 10000);
		ListView list = (ListView) activity.findViewById(R.id.pages_list_view);
		list.getAdapter().getView(index, null, list).performClick();
		// index is zero-based and the counter one-based: index 2 waits for "3/5".
		waitFor(() -> ((index + 1) + "/" + PAGES).equals(pageText()), 10000);
		waitFor(() -> activity.findViewById(R.id.pages_list_view) == null, 10000);
	}

	/** a tap on the next-slide button once it shows */
	void nextSlide() {
		View next = activity.findViewById(R.id.next_slide_button);
		// The button is waited for only after the page turn ends and 400 ms of looper time pass.
		framesUntil(() -> !(Boolean) field(playView(), "transitionInProgress"), 300);
		idle(400);
		framesUntil(() -> next.getVisibility() == View.VISIBLE && next.isEnabled(), 300);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// DOWN then UP at the same point, 10 ms apart: a tap at 20,20 in the button's own
			// coordinates.
			MotionEvent e = MotionEvent.obtain(t, t + 10, action, 20, 20, 0);
			next.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	String pageText() {
		return ((TextView) activity.findViewById(R.id.page_text_view)).getText().toString();
	}

	int stars() {
		// currentResult is the star count: 3 at the start of a page, one less for each wrong drop.
		return (Integer) call(field(player(), "scoreCounter"), "currentResult");
	}

	String playingSound() {
		return ((com.alvovan.lib.audio.AudioPlayer) field(player(), "audioUtils")).getPlayingFilePath();
	}

	PlayGameView playView() {
		return (PlayGameView) activity.findViewById(R.id.background_player_layout);
	}

	GamePlayer player() {
		return (GamePlayer) field(activity, "gamePlayer");
	}

	Object state() {
		return field(playView(), "graphicsState");
	}

	boolean isReady() {
		Object s = state();
		// Before the first page is laid out the graphics state is null, which counts as not ready.
		return s != null && (Boolean) call(s, "isReady");
	}

	/** draws n frames through the view's own draw thread (its frame, delta 1), running the main looper after each */
	void frames(int n) {
		PlayGameView view = playView();
		try {
			// A fresh DrawThread object is built on each call but never started: its draw2 runs on
			// the test thread, with delta 1 for each frame.
			Class<?> drawThread = Class.forName(ParticleSystemView.class.getName() + "$DrawThread");
			Constructor<?> make = drawThread.getDeclaredConstructor(ParticleSystemView.class, TextureView.class);
			make.setAccessible(true);
			// The view's first child is its TextureView, whose canvas SurfaceTextureView supplies.
			Object thread = make.newInstance(view, view.getChildAt(0));
			Method frame = drawThread.getDeclaredMethod("draw2", float.class);
			frame.setAccessible(true);
			for (int i = 0; i < n; i++) {
				frame.invoke(thread, 1f);
				// 16 ms of looper time per frame, about 60 frames a second.
				idle(16);
			}
		} catch (ReflectiveOperationException e) {
			// A renamed class, constructor or method in the view fails the test here.
			throw new AssertionError(e);
		}
	}

	/** the last frame the draw thread drew */
	Bitmap lastFrame() {
		// Null until the draw thread has locked a canvas once.
		return ((SurfaceTextureView) Shadow.extract(playView().getChildAt(0))).frame;
	}

	/** Robolectric's TextureView locks no canvas: this one hands the draw thread a canvas on a bitmap, as a device's surface does. */
	@Implements(TextureView.class)
	public static class SurfaceTextureView extends ShadowTextureView {
		@RealObject TextureView view;
		Bitmap frame;

		@Implementation
		protected Canvas lockCanvas() {
			if (frame == null) {
				// The view may be 0x0 before layout, and a bitmap cannot be created with zero
				// size, so each side is at least 1. The bitmap is created once, so later size
				// changes do not resize it.
				frame = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			}
			// Each lock draws on the same bitmap, so it holds the last frame drawn.
			return new Canvas(frame);
		}

		/**
		 * The drawing is already on the bitmap; there is nothing to post.
		 */
		@Implementation
		protected void unlockCanvasAndPost(Canvas canvas) {
		}
	}

	/** a tap at image coordinates (the page's own pixels) */
	void tapImage(float x, float y) {
		// The path scale turns image pixels into view pixels: at 0.5 a tap at image 100,100 lands
		// at view 50,50.
		float s = playView().getPathScale();
		touch(MotionEvent.ACTION_DOWN, x * s, y * s);
		touch(MotionEvent.ACTION_UP, x * s, y * s);
	}

	/** a drag of the finger from one point to another, in image coordinates */
	void dragImage(float x0, float y0, float x1, float y1) {
		float s = playView().getPathScale();
		touch(MotionEvent.ACTION_DOWN, x0 * s, y0 * s);
		// Five evenly spaced moves, the last on the end point: x from 250 to 280 goes 256, 262,
		// 268, 274, 280.
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 5) * s, (y0 + (y1 - y0) * i / 5) * s);
		}
		touch(MotionEvent.ACTION_UP, x1 * s, y1 * s);
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		playView().dispatchTouchEvent(e);
		e.recycle();
		// One frame after each event lets the view act on the touch before the next.
		frames(1);
	}

	/** runs the main looper for ms of its clock, letting background threads work meanwhile */
	static void idle(long ms) {
		// Looper time runs in 10 ms steps with a real millisecond between them, so background
		// threads can post results: 25 ms runs as 10, 10 and 5.
		for (long done = 0; done < ms; done += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - done)));
			sleep(1);
		}
		// Runs whatever became due in the last step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * realMs is wall-clock time; each failed check advances the looper by 10 ms and sleeps 5 real
	 * ms.
	 */
	static void waitFor(Callable<Boolean> condition, long realMs) {
		long end = System.currentTimeMillis() + realMs;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				sleep(5);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** plays frames until the condition holds (animations advance one frame at a time) */
	void framesUntil(Callable<Boolean> condition, int maxFrames) {
		try {
			// The condition is checked before each frame and once more after the last, so a
			// condition already true draws no frames.
			for (int i = 0; i < maxFrames && !condition.call(); i++) {
				frames(1);
				sleep(2);
			}
			assertTrue("condition not reached in " + maxFrames + " frames", condition.call());
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object target, String name) {
		// The field may be declared in a superclass; the most derived declaration with that name
		// wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Object call(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				// Only methods without parameters can be called this way.
				Method m = c.getDeclaredMethod(name);
				m.setAccessible(true);
				return m.invoke(target);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no method " + name);
	}
}
