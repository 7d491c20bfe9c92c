/*
 * Runs PlayerActivity and TestPlayerActivity on the game the splash screen installs, passed by its
 * path under PlayerPageFragment.GAME_PATH. The tests read each view's GamePlayer and graphics
 * state by reflection through field, and waitFor polls until the game has loaded. frames draws the
 * window over a second of 16 ms steps, so the drawer's slide finishes before its state is checked.
 */
package com.alvovan.lib.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.alvovan.lib.server.OnlineTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.OnlineTestBase;
import com.alvovan.lib.server.StandInServerRule;
import com.alvovan.lib.views.PlayGameView;

import it.alvovan.attsa.travelpuz.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

/** The pager player and the test player, started with the path of the game the program has installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class PlayerScreensTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	/** The splash screen installs the bundled game; its path is what the players take. */
	private String installedGamePath() throws Exception {
		// The singletons are reset before the splash screen runs. Once it has started its next
		// screen, the repository's first item is taken as the installed game.
		OnlineTestBase.mediaPlayAnHour();
		OnlineTestBase.resetSingletons();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return Repository.getInstance().getItems().get(0).path;
	}

	private static Object field(Object o, String name) throws Exception {
		// Walks up from the runtime class, so private fields declared in a superclass are found
		// too; the first class that declares the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached when no class, up to and including Object, declares the name.
		throw new NoSuchFieldException(name);
	}

	/** a second of frames drawn as the device's draw loop does: the drawer slides in them */
	private static void frames(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Sixty steps of 16 ms, about 0.96 s. Each step advances the looper clock and then draws
		// the decor view into an offscreen bitmap, so the drawer's movement proceeds as it does on
		// a device.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(new Canvas(bitmap));
		}
	}

	@Test
	public void pagerPlayerShowsPagesDrawerJumpsAndBackStepsBack() throws Exception {
		Intent intent = new Intent().putExtra(PlayerPageFragment.GAME_PATH, installedGamePath());
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Nine pages, and the drawer list below has nine rows too.
		assertEquals(9, pager.getAdapter().getCount());
		PlayGameView shown = (PlayGameView) pager.findViewById(R.id.background_player_layout);
		// the shown page's game is started on its first page
		waitFor(() -> ((GamePlayer) field(shown, "listener")).getSelectedPhotoIndex() == 0 && field(shown, "graphicsState") != null);

		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View panel = activity.findViewById(R.id.left_drawer);
		activity.findViewById(R.id.openDrawerBtn).performClick();
		frames(activity);
		assertTrue(drawer.isDrawerOpen(panel));

		ListView list = (ListView) activity.findViewById(R.id.drawerList);
		assertEquals(9, list.getAdapter().getCount());
		// getView supplies a real row view for the click at position 4.
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		frames(activity);
		// Choosing row 4 moves the pager to page 4 and closes the drawer.
		assertEquals(4, pager.getCurrentItem());
		assertFalse(drawer.isDrawerOpen(panel));
		// the page shown is the game's fifth page
		Object page = pager.getAdapter().instantiateItem(pager, 4);
		waitFor(() -> ((GamePlayer) field(page, "mGamePlayer")).getSelectedPhotoIndex() == 4);

		// Back steps the pager from 4 to 3 instead of leaving the screen.
		activity.onBackPressed();
		assertEquals(3, pager.getCurrentItem());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void testPlayerShowsTheGamesFirstPage() throws Exception {
		Intent intent = new Intent().putExtra(PlayerPageFragment.GAME_PATH, installedGamePath());
		TestPlayerActivity activity = Robolectric.buildActivity(TestPlayerActivity.class, intent).setup().get();
		PlayGameView view = (PlayGameView) activity.findViewById(R.id.background_player_layout);
		// Once graphicsState exists, the game has started on photo index 0.
		waitFor(() -> field(view, "graphicsState") != null);
		assertEquals(0, ((GamePlayer) field(view, "listener")).getSelectedPhotoIndex());
	}
}
