/*
 * Runs the splash screen, signs a user in through LoginManager, then hosts GamesProfileFragment in
 * a bare FragmentActivity and checks the games grid it fills from the server's profile answer. The
 * same test then builds a second host and destroys it while its profile request is still in
 * flight. With no assertion after that, it passes as long as handling the late answer throws
 * nothing.
 */
package com.alvovan.lib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.alvovan.lib.server.OnlineTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.OnlineTestBase;
import com.alvovan.lib.server.StandInServerRule;
import com.alvovan.lib.server.entities.Sticker;
import com.alvovan.lib.views.BookCaseViewProfile;
import com.android.volley.VolleyError;

import it.alvovan.attsa.travelpuz.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The profile's games fragment, hosted in a screen of the app for the user who signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class GamesProfileFragmentTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	@Test
	public void gamesGridShowsTheGamesOfTheSignedInUsersProfile() throws Exception {
		// tester (user_pk 7) made an album of the store
		server.get().addAlbum("30", "My trip", "Made by tester", "7", false, false, null);
		// the app started: splash screen, then the user signs in
		OnlineTestBase.resetSingletons();
		OnlineTestBase.mediaPlayAnHour();
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The splash screen has finished its start-up work once it has started its next screen.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// The callbacks are left empty; the test detects success by polling isLoggedIn instead.
		LoginManager.getInstance().login("tester", "secret1", new LoginListener() {
			public void alreadyLoggedOut() {
			}

			public void alreadyLoggedIn() {
			}

			public void onRequestSucceed(Object result) {
			}

			public void onRequestFailed(String result) {
			}

			public void onRequestGetsVolleyError(VolleyError volleyError) {
			}
		});
		waitFor(() -> LoginManager.getInstance().isLoggedIn());

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Adding the fragment to android.R.id.content and idling runs the commit and inflates the
		// fragment's view.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GamesProfileFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.findViewById(R.id.profileGamesGridView) instanceof BookCaseViewProfile);
		final View progress = host.findViewById(R.id.progressBarLayout);
		// The progress layout turns INVISIBLE once the profile answer has been applied.
		waitFor(() -> progress.getVisibility() == View.INVISIBLE);
		// Exactly one request was made for user 7's profile, so the fragment asks only once.
		assertEquals(1, server.get().requests.stream().filter(r -> r.contains("/community/api/profile/7")).count());
		BookCaseViewProfile grid = (BookCaseViewProfile) host.findViewById(R.id.profileGamesGridView);
		// The adapter holds Sticker items, and its only one is album 30, added at the start.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("http://www.server.example/store/stickers/album-30-thumb.png", ((Sticker) grid.getAdapter().getItem(0)).getThumbnail());
		// Another idle lets the grid lay out the child view for that item.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getChildCount());
		assertTrue(grid.getChildAt(0).findViewById(R.id.stickerGridItemImageView) instanceof ImageView);

		// an answer that comes after its screen is left is dropped
		ActivityController<FragmentActivity> left = Robolectric.buildActivity(FragmentActivity.class).setup();
		left.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GamesProfileFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// The second host is destroyed right after its fragment was added.
		left.pause().stop().destroy();
		// Waits for the second profile request to reach the server, then 500 ms and an idle so its
		// answer arrives at the destroyed host.
		waitFor(() -> server.get().requests.stream().filter(r -> r.contains("/community/api/profile/7")).count() == 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
