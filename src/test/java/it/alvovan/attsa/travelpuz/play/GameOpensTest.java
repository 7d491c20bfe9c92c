/*
 * Starts the bundled game through the splash and main screens and checks the player's first state.
 * The first page is ready with no loading dialog left, and the pages menu is closed with no list
 * shown. The background music is playing and the activity stays open.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.views.PlayHorizontalScrollView;

import org.junit.Test;

public class GameOpensTest extends PlayTestBase {

	@Test
	public void firstPageCounterMusicAndClosedMenu() {
		startGame();

		// counter "1/5" checked by startGame; the first page's picture is drawn and its "Loading..." is gone
		assertTrue(isReady());
		assertNull(field(playView(), "loadingPD"));
		PlayHorizontalScrollView menu = (PlayHorizontalScrollView) activity.findViewById(R.id.swipeLeftScrollView);
		assertTrue(menu.isClosed());
		// openPage waits for this list to appear after the menu button and to go once a page is
		// picked, so null here means the menu's list is not shown.
		assertNull(activity.findViewById(R.id.pages_list_view));
		AudioPlayer music = (AudioPlayer) field(player(), "backgroundMusicPlayer");
		assertTrue(music.isPlaying());
		assertFalse(activity.isFinishing());
	}
}
