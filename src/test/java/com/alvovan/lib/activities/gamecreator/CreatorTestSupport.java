package com.alvovan.lib.activities.gamecreator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Starts the creator the way the artist screen does and drives its view animations. */
class CreatorTestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What the splash screen prepares before any screen runs. */
	static void initApp() throws Exception {
		// Singletons are reset first, so no state carries over from an earlier test.
		com.alvovan.lib.server.OnlineTestBase.resetSingletons();
		Repository.initWithContext(app());
		LoginManager.init(app());
		// Lets the work posted during initialisation run.
		idle(300);
	}

	/** A picture as the artist screen saves it. */
	static File picture(String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		File file = new File(app().getCacheDir(), name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The artist screen's Done for a new game: startActivity of the creator with the picture's Uri. */
	static it.alvovan.attsa.travelpuz.GameCreatorActivity startNewGame() throws Exception {
		Intent intent = new Intent(app(), it.alvovan.attsa.travelpuz.GameCreatorActivity.class);
		intent.setData(Uri.fromFile(picture("first", Color.BLUE)));
		return start(intent);
	}

	static it.alvovan.attsa.travelpuz.GameCreatorActivity start(Intent intent) {
		ActivityController<it.alvovan.attsa.travelpuz.GameCreatorActivity> controller =
				Robolectric.buildActivity(it.alvovan.attsa.travelpuz.GameCreatorActivity.class, intent).setup();
		it.alvovan.attsa.travelpuz.GameCreatorActivity activity = controller.get();
		settle(activity);
		return activity;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Lets time pass: runs posted work, waits for background tasks and steps the view animations
	 * the way drawing would, until the creator's own animations are over.
	 */
	static void settle(Activity activity) {
		View root = activity.getWindow().getDecorView();
		int quiet = 0;
		// Up to 600 rounds of 20 ms, or 12 s of looper time. It returns after 41 quiet rounds in a
		// row, about 820 ms with no animation running.
		for (int i = 0; i < 600; i++) {
			idle(20);
			boolean running = stepAnimations(root);
			if (activity instanceof GameCreatorActivity && ((GameCreatorActivity) activity).viewContainer.isAnimationRunning()) {
				running = true;
			}
			quiet = running ? 0 : quiet + 1;
			if (quiet > 40) {
				return;
			}
			try {
				// A short real sleep gives background threads time to post their results.
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean stepAnimations(View view) {
		boolean running = false;
		Animation animation = view.getAnimation();
		// Infinite animations are skipped, so settle can end.
		if (animation != null && animation.getRepeatCount() != Animation.INFINITE) {
			// Advances the animation to the current time, as a draw pass would.
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
			if (animation.hasEnded()) {
				if (!animation.getFillAfter()) {   // as ViewGroup.finishAnimatingView: a filled-after animation stays
					view.clearAnimation();
				}
			} else {
				running = true;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				running |= stepAnimations(group.getChildAt(i));
			}
		}
		return running;
	}

	/** A finger tap on the middle of the view, through the window. */
	static void tap(Activity activity, View view) {
		int[] xy = center(view);
		// A 50 ms press stays well under the long-press timeout, so it counts as a tap.
		touch(activity, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		idle(50);
		touch(activity, MotionEvent.ACTION_UP, xy[0], xy[1]);
		settle(activity);
	}

	static int[] center(View view) {
		assertTrue("view is shown: " + view, view.isShown() && view.getWidth() > 0);
		int[] xy = new int[2];
		// Window coordinates match what the decor view's dispatchTouchEvent expects.
		view.getLocationInWindow(xy);
		return new int[]{xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2};
	}

	static long downTime;

	static void touch(Activity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			// Every event of one gesture shares the down time of its ACTION_DOWN.
			downTime = now;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger drawing a closed loop on the view (a traced shape). */
	static void traceLoop(Activity activity, View view) {
		int[] c = center(view);
		int r = Math.min(view.getWidth(), view.getHeight()) / 4;
		// Starts at angle 0 and steps 40 times to 2π, so the path ends where it began.
		touch(activity, MotionEvent.ACTION_DOWN, c[0] + r, c[1]);
		for (int i = 1; i <= 40; i++) {
			double a = 2 * Math.PI * i / 40;
			idle(10);
			touch(activity, MotionEvent.ACTION_MOVE, (float) (c[0] + r * Math.cos(a)), (float) (c[1] + r * Math.sin(a)));
		}
		touch(activity, MotionEvent.ACTION_UP, c[0] + r, c[1]);
		settle(activity);
	}
}
