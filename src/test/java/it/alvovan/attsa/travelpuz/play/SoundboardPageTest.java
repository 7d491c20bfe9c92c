/*
 * Goes to the fifth page, a soundboard, and checks both kinds of shape. Tapping a plain shape
 * plays its recording through the page's sound pool and highlights only that shape while the page
 * stays. Tapping the linked shape jumps to page 2. There, opening and then closing the pages menu
 * plays that page's question recording again.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.repository.model.ShapeState;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class SoundboardPageTest extends PlayTestBase {

	@Test
	public void tapPlaysAndHighlightsShapeAndLinkJumps() {
		startGame();
		goToPage(4);   // shape 40,60-140,160 with its sound; shape 240,60-340,160 linked to page 2
		@SuppressWarnings("unchecked")
		List<ShapeState> shapes = (List<ShapeState>) field(state(), "mShapes");
		// The plain shape is the one whose linked photo is negative; the other one links to a
		// page.
		ShapeState plain = shapes.get(0).getLinkedPhoto() < 0 ? shapes.get(0) : shapes.get(1);
		String sound = plain.getShape().getFilePathFirstRecording();
		SoundPool pool = (SoundPool) field(state(), "soundPool");

		tapImage(90, 110);
		assertTrue(shadowOf(pool).wasPathPlayed(sound));
		// The highlight map is keyed by sound id, so a single entry under the plain shape's id
		// means only that shape lit up.
		Map<?, ?> highlighted = (Map<?, ?>) field(state(), "mShapeDrawers");
		assertEquals(1, highlighted.size());
		assertTrue(highlighted.containsKey(plain.getSound1ID()));
		assertEquals("5/" + PAGES, pageText());

		tapImage(290, 110);
		waitFor(() -> ("2/" + PAGES).equals(pageText()), 10000);
		assertFalse(activity.isFinishing());
		// on the linked page, closing the pages menu asks the page's question again
		framesUntil(() -> !(Boolean) field(player(), "waitForTransitionEnd"), 300);   // the page has turned
		idle(1000);
		AudioPlayer audio = (AudioPlayer) field(player(), "audioUtils");
		assertFalse(audio.isPlaying());
		activity.onBackPressed();
		waitFor(() -> activity.findViewById(R.id.pages_list_view) != null, 10000);
		// The pause lets the menu settle before the second back press closes it.
		sleep(1100);
		activity.onBackPressed();
		waitFor(() -> activity.findViewById(R.id.pages_list_view) == null, 10000);
		waitFor(audio::isPlaying, 10000);
		assertTrue(playingSound().endsWith("page2_q.mp3"));
	}
}
