package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.repository.model.ShapeState;

import org.junit.Test;

import java.util.List;

public class PuzzlePageTest extends PlayTestBase {

	/**
	 * Pieces are told apart by the x of their first path point.
	 */
	ShapeState piece(int firstX) {
		@SuppressWarnings("unchecked")
		List<ShapeState> shapes = (List<ShapeState>) field(state(), "mShapes");
		for (ShapeState s : shapes) {
			if (s.getPoints().get(0).getIntX() == firstX) {
				return s;
			}
		}
		throw new AssertionError("no piece at " + firstX);
	}

	@Test
	public void wrongDropTurnsBackAndCostsAStarSnapAndLastPieceGoesOn() {
		startGame();
		ShapeState big = piece(120);   // spot 120,60-280,220, starts 100,50 off it
		ShapeState small = piece(20);  // spot 20,230-90,290, starts 280,0 off it
		assertEquals(3, stars());

		// released far from its spot: flies back, one star less
		dragImage(250, 150, 280, 210);
		// The drop is far from the spot, so the piece is not answered and one star goes: 3 to 2.
		assertFalse(big.isAnswered());
		assertEquals(2, stars());
		// Three seconds of looper time for the fly-back; it must end within 2 px of the start
		// offset 100,50.
		idle(3000);
		assertArrayEquals(new float[] {100, 50}, new float[] {big.getTranslate()[0], big.getTranslate()[1]}, 2f);

		// dropped near its spot: snaps
		dragImage(250, 150, 155, 105);
		// The drag moves the piece by -95,-45, from its offset 100,50 to about 5,5 from its spot,
		// close enough to snap.
		assertTrue(big.isAnswered());
		assertTrue(playView().isParticlesAlive());   // a balloon goes up
		// A correct snap costs no star.
		assertEquals(2, stars());

		// the last piece completes the page and the player goes on to page 2
		dragImage(335, 280, 55, 280);
		// A drag by -280,0 takes the small piece from its 280,0 offset onto its spot.
		assertTrue(small.isAnswered());
		// With the last piece placed, the page's completion animation has to start before the page
		// turns.
		waitFor(() -> field(state(), "animationHandler") != null && (Boolean) call(field(state(), "animationHandler"), "isAnimating"), 10000);
		framesUntil(() -> ("2/" + PAGES).equals(pageText()), 200);
	}
}
