/*
 * Plays the bundled game to its end popup twice and checks the score, the best score, the stars,
 * and the exit and next buttons. The first play answers one question right for 3 of 6 points and
 * sets a new best. The second play skips to the last slide and scores 0, while the best of 3 is
 * kept from the first play. Each button must finish the player and start MainActivity.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import it.alvovan.attsa.travelpuz.MainActivity;

import org.junit.Test;

public class GameEndTest extends PlayTestBase {

	GameFinishedPopup popup() {
		return (GameFinishedPopup) activity.findViewById(R.id.popup);
	}

	String text(int id) {
		return ((TextView) popup().findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the popup reports itself shown, then idles a further second before it is read.
	 */
	void waitForPopup() {
		framesUntil(() -> popup() != null && popup().isPopupShown(), 300);
		idle(1000);
	}

	/**
	 * The next started activity must be MainActivity and the player must be finishing.
	 */
	void assertBackToMainScreen() {
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertNotNull(main);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void popupShowsScoreStarsAndBestWhichIsKeptForTheNextPlay() {
		startGame();
		goToPage(1);
		tapImage(100, 100);   // the right answer: 3 points of 6
		framesUntil(() -> ("4/" + PAGES).equals(pageText()), 600);   // on through the reading page to the video
		nextSlide();
		framesUntil(() -> ("5/" + PAGES).equals(pageText()), 300);
		nextSlide();
		waitForPopup();
		assertEquals("3", text(R.id.resultTextView));
		assertTrue(text(R.id.bestTextView), text(R.id.bestTextView).startsWith("Best: 3"));
		// A new best score shows the best_score_ever message.
		assertEquals(activity.getString(R.string.best_score_ever), text(R.id.wellDoneTextView));
		// 3 of 6 points gives 2 stars.
		assertEquals(2, field(popup(), "resultInStars"));
		popup().findViewById(R.id.exitButton).performClick();
		assertBackToMainScreen();

		// the next play ends with no points: the best score is still shown
		startGame();
		goToPage(4);
		nextSlide();
		waitForPopup();
		assertEquals("0", text(R.id.resultTextView));
		assertTrue(text(R.id.bestTextView), text(R.id.bestTextView).startsWith("Best: 3"));
		// Even 0 points gives 1 star.
		assertEquals(1, field(popup(), "resultInStars"));
		popup().findViewById(R.id.nextButton).performClick();
		assertBackToMainScreen();
	}
}
