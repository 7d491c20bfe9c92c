/*
 * Opens the fourth page, which plays part of a video in a video fragment, and follows its life.
 * Playback starts before the range, a tap pauses it and shows the controller, and screen off and
 * the pages menu pause it too. It resumes after each of these, and page 5 follows when the range
 * ends. A second test makes the server unreachable: a toast then says the video can't play, and
 * the next-slide button still moves the game on.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.video.controller.VideoControllerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoPageTest extends PlayTestBase {

	/** the video page (4th): videoRange {3.0, 4.0}; waits for its video fragment */
	void openVideoPage() {
		goToPage(3);
		// Both checks are needed, because texture() looks for the TextureView inside the
		// videoview.
		waitFor(() -> field(activity, "videoFragment") != null && activity.findViewById(R.id.videoview) != null, 10000);
		idle(50);
	}

	TextureView texture() {
		return (TextureView) ((ViewGroup) activity.findViewById(R.id.videoview)).getChildAt(0);
	}

	void tapVideo() {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0);
		texture().dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * The controller counts as shown when a VideoControllerView is among the video view's
	 * children.
	 */
	boolean controllerShown() {
		ViewGroup videoView = (ViewGroup) activity.findViewById(R.id.videoview);
		for (int i = 0; i < videoView.getChildCount(); i++) {
			if (videoView.getChildAt(i) instanceof VideoControllerView) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void videoPlaysItsRangePausesOnTapAndScreenOffThenTheGameGoesOn() {
		startGame();
		openVideoPage();
		// the surface Robolectric never gives the TextureView
		texture().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 300);
		idle(50);
		MediaPlayer mp = (MediaPlayer) field(texture(), "mMediaPlayer");
		assertTrue(mp.isPlaying());
		// The range starts at 3.0 s, so 2 s before is 1000 ms; the bound of 1500 leaves room for
		// the clock the idling moved.
		assertTrue("" + mp.getCurrentPosition(), mp.getCurrentPosition() >= 1000 && mp.getCurrentPosition() < 1500);   // 2 s before the range

		tapVideo();
		assertFalse(mp.isPlaying());
		assertTrue(controllerShown());
		tapVideo();
		assertTrue(mp.isPlaying());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(50);
		assertFalse(mp.isPlaying());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(50);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertTrue(mp.isPlaying());

		// the pages menu pauses it
		View button = activity.findViewById(R.id.scrollingButton);
		// This is the same ACTION_UP on the scrolling button that openPage uses to open the pages
		// menu.
		MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0);
		button.dispatchTouchEvent(up);
		waitFor(() -> activity.findViewById(R.id.pages_list_view) != null, 10000);
		assertFalse(mp.isPlaying());
		activity.onBackPressed();
		waitFor(() -> activity.findViewById(R.id.pages_list_view) == null, 10000);
		idle(300);
		assertTrue(mp.isPlaying());

		// the range ends at 4 s: the video goes and the next page follows
		waitFor(() -> ("5/" + PAGES).equals(pageText()), 20000);
		assertEquals(null, field(activity, "videoFragment"));
	}

	@Test
	public void aVideoThatCannotPlayToastsAndTheGameGoesOn() throws Exception {
		startGame();
		// The server is made unreachable only after startGame, so the game has already loaded and
		// the later video request is the one that fails.
		server.get().setReachable(false);   // no video site: no stream
		openVideoPage();
		waitFor(() -> activity.getString(R.string.cant_play_video).equals(ShadowToast.getTextOfLatestToast()), 10000);
		nextSlide();
		framesUntil(() -> ("5/" + PAGES).equals(pageText()), 300);
	}
}
