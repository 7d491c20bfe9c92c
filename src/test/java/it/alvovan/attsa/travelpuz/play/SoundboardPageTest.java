package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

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
		ShapeState plain = shapes.get(0).getLinkedPhoto() < 0 ? shapes.get(0) : shapes.get(1);
		String sound = plain.getShape().getFilePathFirstRecording();
		SoundPool pool = (SoundPool) field(state(), "soundPool");

		tapImage(90, 110);
		assertTrue(shadowOf(pool).wasPathPlayed(sound));
		Map<?, ?> highlighted = (Map<?, ?>) field(state(), "mShapeDrawers");
		assertEquals(1, highlighted.size());
		assertTrue(highlighted.containsKey(plain.getSound1ID()));
		assertEquals("5/" + PAGES, pageText());

		tapImage(290, 110);
		waitFor(() -> ("2/" + PAGES).equals(pageText()), 10000);
		assertFalse(activity.isFinishing());
	}
}
