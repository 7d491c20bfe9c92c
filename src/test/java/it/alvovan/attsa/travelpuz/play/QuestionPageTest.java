/*
 * Plays the second page, a question answered by tapping its answer shape, and checks its penalties
 * and help. Each wrong tap shows a cloud and plays the page's wrong-answer sound. Each one costs a
 * star until one star is left, and after that a wrong tap starts the help animation. A second test
 * draws frames with native graphics to read the cloud's pixels, then runs frames until the cloud
 * has left the particle list and the disappear listener has fired.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.particle.ParticleSystem;
import com.alvovan.lib.views.ParticleSystemView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuestionPageTest extends PlayTestBase {

	/**
	 * The status is turned into its name, so tests compare it with strings such as IDLE or a HELP_
	 * prefix.
	 */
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
		// idle lets the cloud and the sound of this tap run on before the next tap.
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

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDrawThreadDrawsAWrongTapsCloudUntilItsLifetimeEnds() {
		startGame();
		goToPage(1);
		tapImage(300, 250);
		ParticleSystem particles = ((ParticleSystemView.ParticleTextureView) playView().getChildAt(0)).getParticleSystem();
		List<?> alive = (List<?>) field(particles, "particles");
		Object cloud = alive.get(0);
		frames(20);
		int x = (Integer) field(cloud, "xpos") + 3, y = (Integer) field(cloud, "ypos") + 3;
		assertEquals(0xFFE6E6F0, lastFrame().getPixel(x, y));   // the cloud's colour

		AtomicBoolean disappeared = new AtomicBoolean();
		playView().setOnParticleDisapperListener(() -> disappeared.set(true));
		// With the 20 frames above, this makes 60, past the 50-frame lifetime.
		frames(40);   // past its lifetime of 50 frames
		assertFalse(alive.contains(cloud));
		waitFor(disappeared::get, 2000);
	}
}
