package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestionPageTest extends PlayTestBase {

	Object helpStatus() {
		return field(state(), "currentHelpAnimationStatus").toString();
	}

	@Test
	public void wrongTapsCostStarsThenHelpAndARightTapGoesOn() {
		startGame();
		goToPage(1);   // answer shape: the square 50,50-150,150
		assertEquals(3, stars());

		tapImage(300, 250);
		assertTrue(playView().isParticlesAlive());   // the cloud
		assertTrue(playingSound().endsWith("page2_w.mp3"));
		assertEquals(2, stars());
		idle(600);
		tapImage(350, 50);
		assertEquals(1, stars());
		assertEquals("IDLE", helpStatus());
		idle(600);

		// two wrong taps: the next one brings the help animation instead
		tapImage(250, 100);
		assertTrue(helpStatus().toString().startsWith("HELP_"));
		assertEquals(1, stars());
		idle(600);

		tapImage(100, 100);
		framesUntil(() -> playingSound().endsWith("page2_a.mp3"), 20);
		framesUntil(() -> ("3/" + PAGES).equals(pageText()), 300);
	}
}
