/*
 * Robolectric tests check three play rules: whether a released piece snaps to its spot, how a
 * finished game's score turns into stars, and how many frames a soundboard highlight is drawn for.
 * Each test builds its own objects and shares no state; the first two build an Activity to use as
 * the context.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Pair;
import android.view.View;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.graphics.SoundboardAnimationHandler;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {

	/**
	 * Builds a piece whose shape's originTransform is an identity matrix moved by dx and dy, then
	 * touches it down at 0,0 so that endTouch judges it where it starts.
	 */
	static ShapeState pieceStartingAt(int dx, int dy) {
		Shape shape = new Shape();
		shape.setExtendedInfo("<plist version=\"1.0\"><dict><key>originTransform</key><string>[1,0,0,1," + dx + "," + dy
				+ "]</string></dict></plist>");
		ShapeState piece = new ShapeState(shape);
		piece.setTouchDownPoint(0, 0);   // picked up, released where it was
		return piece;
	}

	@Test
	public void aPieceSnapsOnlyWithinEightyPathUnitsOfItsSpot() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		// The offset 50,-29 is expected to snap and mark the piece answered, while -40,40 is
		// expected to do neither.
		ShapeState near = pieceStartingAt(50, -29);
		assertTrue(near.endTouch(true, context));
		assertTrue(near.isAnswered());
		ShapeState far = pieceStartingAt(-40, 40);
		assertFalse(far.endTouch(true, context));
		assertFalse(far.isAnswered());
	}

	@Test
	public void starsFollowTheShareOfThePerfectScore() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		ComplexPreferences.initWithContext(context, "SettingsWrapper", Context.MODE_PRIVATE);   // as the repository does at the start
		GameFinishedPopup popup = new GameFinishedPopup(context, null);
		popup.prepare();
		// Each row pairs a score out of 6 with its stars: 6/6 gives 3, 5/6 and 3/6 give 2, and 2/6
		// and 0/6 give 1.
		int[][] scoreToStars = {{6, 3}, {5, 2}, {3, 2}, {2, 1}, {0, 1}};
		for (int[] row : scoreToStars) {
			popup.setup(6, 6, new Pair<>(row[0], false));
			// resultInStars is read through PlayTestBase.field, so this checks a value the popup
			// stores rather than a value it shows on screen.
			assertEquals("score " + row[0], row[1], PlayTestBase.field(popup, "resultInStars"));
		}
		// a game without scored pages shows no result
		popup.setup(0, 0, new Pair<>(0, false));
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.result_layout).getVisibility());
	}

	@Test
	public void aSoundboardHighlightLastsAsLongAsASoundOfMoreThanASecond() {
		Bitmap shape = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		SoundboardAnimationHandler highlight = new SoundboardAnimationHandler(shape, new Point(0, 0, 0), true, 2f);
		highlight.startAnimation();
		Canvas screen = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// Counts every draw made while isAnimating still returns true, with each draw passing 1f.
		int frames = 0;
		while (highlight.isAnimating()) {
			highlight.drawAnimationOn(screen, 1f, 0, 0);
			frames++;
		}
		assertEquals(121, frames);   // 2 s at 60 frames a second
	}
}
