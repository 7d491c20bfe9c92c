package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReadingPageTest extends PlayTestBase {

	@Test
	public void recordingPlaysAndNextPageFollowsWhenItEnds() {
		startGame();
		openPage(2);   // recording page4_read.mp3, advance on
		framesUntil(() -> playingSound() != null && playingSound().endsWith("page4_read.mp3"), 300);
		// openPage(2) is the third page, and it stays shown while the recording plays.
		assertEquals("3/" + PAGES, pageText());

		// when the 400 ms recording ends the next page follows
		framesUntil(() -> ("4/" + PAGES).equals(pageText()), 300);
	}
}
