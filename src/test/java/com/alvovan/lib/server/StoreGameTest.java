/*
 * Drives the app against a test server for a game that has a store id. Each test starts the app,
 * picks the bundled game under store id 12, usually keeps a login, and plays to the end popup. It
 * then taps that popup's buttons and checks both the screen and what the server recorded. Server
 * state is kept per account and per album, and setMode or setReachable changes how the server
 * answers for the rest of the test. Checks poll with waitFor because the app's server calls
 * complete later than the tap that starts them.
 */
package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import it.alvovan.attsa.travelpuz.AlvoVanPlayer;
import it.alvovan.attsa.travelpuz.MainActivity;
import it.alvovan.attsa.travelpuz.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A game that is in the store: likes, description and ads, share, play and score reports. */
public class StoreGameTest extends OnlineTestBase {

	/**
	 * Set by startWithStoreGame; tests change its metaInfo.authorId before playing to pick which
	 * share path runs.
	 */
	private Game game;

	/**
	 * The app is started first, and only then is the bundled game looked up under the given store
	 * id.
	 */
	private MainActivity startWithStoreGame(String pk) {
		MainActivity main = startApp();
		game = bundledGameWithStorePk(pk);
		return main;
	}

	/**
	 * Gives the resource id the icon was created from, or 0 while the button has no drawable yet,
	 * so waitFor can poll before the icon is set.
	 */
	private int likeIcon(ImageView like) {
		return like.getDrawable() == null ? 0 : shadowOf(like.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void likedStateComesFromProfileAndUnlikeReachesServer() {
		// The account is seeded before the app starts, so the liked state shown later can only
		// come from the profile loaded at login.
		server.account("tester").liked.add("12");
		MainActivity main = startWithStoreGame("12");
		keptLogin("tester");
		play(main);
		ImageView like = (ImageView) endGame().findViewById(R.id.likeButton);
		// like_score_post is the liked icon and like2 the unliked one, as the two clicks below
		// show.
		waitFor(() -> likeIcon(like) == R.drawable.like_score_post);

		like.performClick();
		waitFor(() -> likeIcon(like) == R.drawable.like2);
		assertFalse(server.account("tester").liked.contains("12"));
		// The like request must carry the token of the kept login.
		assertTrue(server.requests("www.kidsapp.example/community/api/album/12/like").get(0).contains("token=token-7"));

		// A second click likes again, and album 12 is back in the account's list.
		like.performClick();
		waitFor(() -> likeIcon(like) == R.drawable.like_score_post);
		assertTrue(server.account("tester").liked.contains("12"));
	}

	@Test
	public void likeRefusedByServerKeepsIcon() {
		MainActivity main = startWithStoreGame("12");
		keptLogin("tester");
		play(main);
		ImageView like = (ImageView) endGame().findViewById(R.id.likeButton);
		// Lets the icon settle first, so the value recorded is the loaded state and not the empty
		// one.
		idle(500);
		int before = likeIcon(like);
		// From here the server refuses requests; the icon must not change on its own.
		server.setMode(com.alvovan.standin.StandInServer.Mode.REFUSE);
		like.performClick();
		idle(2000);
		assertEquals(before, likeIcon(like));
		assertTrue(server.account("tester").liked.isEmpty());
	}

	@Test
	public void descriptionAndAdFlagsComeWithTheGame() {
		// The fifth and sixth arguments are the full-screen and in-game ad flags, true and false
		// here, as the asserts below read them back.
		server.addAlbum("12", "Travel to Rome", "Rome for kids", null, true, false, null);
		MainActivity first = startWithStoreGame("12");
		// Finishing the first activity and starting again models a later launch, in which the
		// splash already knows the game.
		first.finish();
		// next start of the app: the splash sets the game, which asks for its description
		MainActivity main = startApp();
		waitFor(() -> "Rome for kids".equals(AlvoVanPlayer.getInstance().getGame().getFullDescription()));
		assertTrue(AlvoVanPlayer.getInstance().shouldShowFullScreenAd);
		assertFalse(AlvoVanPlayer.getInstance().shouldShowInGameAd);
		play(main);
		// With in-game ads off, the banner is hidden.
		assertEquals(View.GONE, player.findViewById(R.id.admobSmallAdView).getVisibility());
	}

	@Test
	public void shareOfAnotherAuthorsGameOpensChooserWithLink() {
		MainActivity main = startWithStoreGame("12");
		// An author other than the logged-in user makes share open the system chooser, not the
		// Share dialog.
		game.metaInfo.authorId = "99";
		keptLogin("tester");
		play(main);
		endGame().findViewById(R.id.shareButton).performClick();

		// The chooser is started from the player activity, so it is looked for there.
		waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The link is built from the store id, 12.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.apphost.example/games/albumStore/12"));
		// Share also loads the album's description from the server.
		assertEquals("A trip through Rome", game.getFullDescription());
		// The progress dialog opened for the share must close when the work ends.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void shareWithoutServerStillSharesAndClosesProgress() throws Exception {
		MainActivity main = startWithStoreGame("12");
		game.metaInfo.authorId = "99";
		keptLogin("tester");
		play(main);
		// With the server unreachable, share still opens with the link and the description stays
		// empty.
		server.setReachable(false);
		endGame().findViewById(R.id.shareButton).performClick();

		waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertEquals("", game.getFullDescription());
	}

	@Test
	public void authorGetsShareDialog() {
		MainActivity main = startWithStoreGame("12");
		// Author 7 is taken as the logged-in tester, so share opens the Share dialog fragment
		// instead.
		game.metaInfo.authorId = "7";
		keptLogin("tester");
		play(main);
		endGame().findViewById(R.id.shareButton).performClick();
		waitFor(() -> player.getFragmentManager().findFragmentByTag("Share") != null);
	}

	@Test
	public void playAndScoreReportsReachServer() {
		MainActivity main = startWithStoreGame("12");
		play(main);
		// The count is exact, so a duplicate play report would fail the check.
		waitFor(() -> server.requests("www.server.example/reports/api/albumPlayed/").size() == 1);
		assertTrue(server.requests("www.server.example/reports/api/albumPlayed/").get(0).contains("album_store_id=12"));
		// Leaving the game sends the score report with store id, score and date.
		player.onGameExit();
		waitFor(() -> server.requests("www.server.example/reports/api/albumScore").size() == 1);
		String score = server.requests("www.server.example/reports/api/albumScore").get(0);
		assertTrue(score, score.contains("album_store_id=12") && score.contains("gameScore=") && score.contains("play_date="));
	}

	@Test
	public void failedPlayReportIsSentWithNextPlay() throws Exception {
		MainActivity main = startWithStoreGame("12");
		// Offline while playing: the failed play report is counted in the ConnectionManagerPKs
		// preferences under the store id.
		server.setReachable(false);
		play(main);
		waitFor(() -> player.getSharedPreferences("ConnectionManagerPKs", 0).getInt("12", 0) == 1);
		server.setReachable(true);
		player.finish();
		// Once online, the next play leaves two albumPlayed requests on the server, so the pending
		// report is sent along with the new one.
		play(main);
		waitFor(() -> server.requests("www.server.example/reports/api/albumPlayed/").size() == 2);
		// The default of -1 makes this wait fail if the key were removed; the count must stay
		// stored as 0.
		waitFor(() -> player.getSharedPreferences("ConnectionManagerPKs", 0).getInt("12", -1) == 0);
	}
}
