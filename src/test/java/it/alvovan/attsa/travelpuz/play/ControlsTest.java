/*
 * Drives the play screen's controls through clicks and touch events: the help and music buttons,
 * the pages menu, and the next-slide button. The pages menu is opened by a fling from the left
 * edge, closed and reopened by back, and left by tapping a row. The next-slide button is used by
 * both a tap and a swipe. Progress is read from pageText, in the form 3/PAGES.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.AudioPlayer;

import org.junit.Test;

public class ControlsTest extends PlayTestBase {

	/**
	 * Reads the private backgroundMusicPlayer field of the player to see whether music is playing.
	 */
	boolean musicPlaying() {
		return ((AudioPlayer) field(player(), "backgroundMusicPlayer")).isPlaying();
	}

	/**
	 * The button's background resource tells which icon is showing.
	 */
	int musicIcon() {
		return shadowOf(activity.findViewById(R.id.switch_music_button).getBackground()).getCreatedFromResId();
	}

	@Test
	public void helpAndMusicButtons() {
		startGame();
		// a puzzle page has no answer shape: help does nothing there (and does not crash)
		activity.findViewById(R.id.help_button).performClick();
		// IDLE means help started no animation on this page.
		assertEquals("IDLE", field(state(), "currentHelpAnimationStatus").toString());
		assertFalse(activity.isFinishing());

		// On the second page, help starts an animation whose status begins with HELP_.
		goToPage(1);
		activity.findViewById(R.id.help_button).performClick();
		assertTrue(field(state(), "currentHelpAnimationStatus").toString().startsWith("HELP_"));   // the help animation runs

		// the icon shows what a tap does: music on -> "no music", music off -> "music"
		assertTrue(musicPlaying());
		activity.findViewById(R.id.switch_music_button).performClick();
		assertFalse(musicPlaying());
		assertEquals(R.drawable.music_btn, musicIcon());
		activity.findViewById(R.id.switch_music_button).performClick();
		idle(100);
		assertTrue(musicPlaying());
		assertEquals(R.drawable.no_music_btn, musicIcon());
	}

	/**
	 * Sends x,y pairs as one touch: the first pair is DOWN, the last is UP and any in between is
	 * MOVE, spaced 10 ms per array index; three pairs give DOWN, MOVE and UP at t, t+20 and t+40.
	 * A null target sends the events to the activity.
	 */
	void gesture(View target, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// With only two pairs there is no MOVE, just DOWN then UP.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0);
			if (target == null) {
				activity.dispatchTouchEvent(e);
			} else {
				target.dispatchTouchEvent(e);
			}
			// Each event goes back to the pool once it has been dispatched.
			e.recycle();
		}
		idle(20);
	}

	@Test
	public void pagesMenuByFlingAndBackAndPageTap() {
		startGame();
		// The menu view exists only while the menu is open.
		assertNull(activity.findViewById(R.id.pages_list_view));

		// a fling to the right from the left edge opens the menu
		gesture(null, 10, 200, 150, 200, 300, 200);
		waitFor(() -> activity.findViewById(R.id.pages_list_view) != null, 10000);

		// back closes it, and opens it again
		sleep(1100);
		activity.onBackPressed();
		waitFor(() -> activity.findViewById(R.id.pages_list_view) == null, 10000);
		sleep(1100);
		activity.onBackPressed();
		waitFor(() -> activity.findViewById(R.id.pages_list_view) != null, 10000);

		// a tap on a page's row goes there and closes the menu
		ListView list = (ListView) activity.findViewById(R.id.pages_list_view);
		assertEquals(PAGES, list.getAdapter().getCount());
		// Row 2 is the third page, so clicking it must show 3/PAGES and close the menu.
		list.getAdapter().getView(2, null, list).performClick();
		waitFor(() -> ("3/" + PAGES).equals(pageText()), 10000);
		waitFor(() -> activity.findViewById(R.id.pages_list_view) == null, 10000);
	}

	@Test
	public void nextSlideButtonTapAndSwipe() {
		startGame();
		View next = activity.findViewById(R.id.next_slide_button);
		waitFor(() -> next.getVisibility() == View.VISIBLE && next.isEnabled(), 10000);
		// Two close points make a tap: DOWN at (20,20) and UP at (21,21).
		gesture(next, 20, 20, 21, 21);
		assertNotNull(next);
		// framesUntil advances at most 300 frames before giving up.
		framesUntil(() -> ("2/" + PAGES).equals(pageText()), 300);

		framesUntil(() -> next.getVisibility() == View.VISIBLE && next.isEnabled(), 300);
		// A right-to-left swipe across the button, from x 150 to 0, also moves on by one page.
		gesture(next, 150, 30, 100, 30, 20, 30, 0, 30);
		framesUntil(() -> ("3/" + PAGES).equals(pageText()), 300);
	}
}
