package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.R;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.views.popups.GameFinishedPopup;
import com.alvovan.lib.views.popups.NewsPopup;
import com.alvovan.standin.StandInServer;

import it.alvovan.attsa.travelpuz.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Logging in from the end popup. */
public class LoginTest extends OnlineTestBase {

	/**
	 * Set by likeWhileLoggedOut. A later click on it opens the login dialog again.
	 */
	private ImageView like;

	/** a store game ended while logged out; its like button opens the login dialog */
	private LoginDialog likeWhileLoggedOut() {
		MainActivity main = startApp();
		// Store pk "12" gives the like a store game, and the server's liked set is checked against
		// it.
		bundledGameWithStorePk("12");
		play(main);
		GameFinishedPopup popup = endGame();
		like = (ImageView) popup.findViewById(R.id.likeButton);
		like.performClick();
		return loginDialog();
	}

	private String string(int id) {
		// Uses the player activity's resources, so it works only after play() has set player.
		return player.getString(id);
	}

	@Test
	public void passwordLoginKeepsAccountAndLikes() {
		LoginDialog dialog = likeWhileLoggedOut();
		logIn(dialog, "tester", "secret1");

		// The pending like is sent once login succeeds. The button then shows the like_score_post
		// drawable.
		waitFor(() -> server.account("tester").liked.contains("12"));
		waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.like_score_post);
		assertFalse(dialog.isAdded());
		Account kept = ComplexPreferences.getInstance().getJsonObject("Account", Account.class);
		assertEquals("token-7", kept.getToken());
		assertTrue(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void shareOfOwnGameWhenLoggedOutLogsInThenAsksForUpload() {
		MainActivity main = startApp();
		// A null pk leaves the game without a store id, so sharing it first needs an upload.
		bundledGameWithStorePk(null);
		play(main);
		endGame().findViewById(R.id.shareButton).performClick();
		logIn(loginDialog(), "tester", "secret1");

		// the pending share goes on, on the main thread: a game without store id needs an upload first
		waitFor(() -> "Publish options are not loaded. Please try again later...".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> com.alvovan.lib.repository.UploadCenter.getInstance().isPublishOptionsLoaded());
		assertTrue(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void shortPasswordIsRefusedHere() {
		LoginDialog dialog = likeWhileLoggedOut();
		// A five-character password is refused on the device: no login request is sent and the
		// dialog stays.
		logIn(dialog, "tester", "12345");
		idle(200);
		assertEquals(string(R.string.missingOrInvalidParameters), ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests("www.server.example/community/api/login").isEmpty());
		assertTrue(dialog.isAdded());
	}

	@Test
	public void wrongPasswordShowsTheServersReason() {
		LoginDialog dialog = likeWhileLoggedOut();
		logIn(dialog, "tester", "secret9");
		// Login failure toasts are the loginError text, ": ", then the reason text.
		String expected = string(R.string.loginError) + ": " + string(R.string.passwordDontMatch);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(LoginManager.getInstance().isLoggedIn());
		assertTrue(server.account("tester").liked.isEmpty());
	}

	@Test
	public void alreadyLoggedInIsToldSo() {
		LoginDialog dialog = likeWhileLoggedOut();
		// An account set after the dialog opened makes the login attempt find someone already
		// logged in, so no request is made.
		LoginManager.getInstance().setCurrentAccount(new Account());
		logIn(dialog, "tester", "secret1");
		waitFor(() -> string(R.string.already_logged_in).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.requests("www.server.example/community/api/login").isEmpty());
	}

	@Test
	public void unreachableServerGivesGeneralError() throws Exception {
		LoginDialog dialog = likeWhileLoggedOut();
		server.setReachable(false);
		logIn(dialog, "tester", "secret1");
		String expected = string(R.string.loginError) + ": " + string(R.string.generalReasonError);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void malformedAnswerGivesGeneralError() {
		LoginDialog dialog = likeWhileLoggedOut();
		// A malformed answer must leave no account in the preferences.
		server.setMode(StandInServer.Mode.MALFORMED);
		logIn(dialog, "tester", "secret1");
		String expected = string(R.string.loginError) + ": " + string(R.string.generalReasonError);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ComplexPreferences.getInstance().getJsonObject("Account", Account.class));
	}

	@Test
	public void registerAndForgotOpenTheirPages() {
		LoginDialog dialog = likeWhileLoggedOut();
		// The join button closes the dialog and opens the register page in a NewsPopup on the
		// player screen.
		dialog.getDialog().findViewById(R.id.joinBtn).performClick();
		idle(700);
		assertFalse(dialog.isAdded());
		NewsPopup register = find(player.parentView(), NewsPopup.class);
		WebView web = (WebView) register.findViewById(R.id.news_web_view);
		assertEquals(ConnectionManager.getRegisterUrl(), shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.server.example/community/register/"));

		// A second like click opens a fresh dialog, whose forgot-password button opens another
		// NewsPopup.
		like.performClick();
		LoginDialog second = loginDialog();
		second.getDialog().findViewById(R.id.forgotPasswordBtn).performClick();
		idle(700);
		WebView recover = null;
		// Picks the NewsPopup that is not the register one.
		for (int i = 0; i < player.parentView().getChildCount(); i++) {
			View child = player.parentView().getChildAt(i);
			if (child instanceof NewsPopup && child != register) recover = (WebView) child.findViewById(R.id.news_web_view);
		}
		assertEquals(ConnectionManager.getPasswordRecoverUrl(), shadowOf(recover).getLastLoadedUrl());
	}

	@Test
	public void googlePlusSignInConnectsAndLikes() {
		LoginDialog dialog = likeWhileLoggedOut();
		dialog.getDialog().findViewById(R.id.googleSignInButton).performClick();

		waitFor(() -> !server.requests("www.kidsapp.example/community/api/google_connect/").isEmpty());
		StandInServer.Account google = server.account("LocalTester");
		waitFor(() -> google.liked.contains("12"));
		assertEquals(google.token, LoginManager.getInstance().getCurrentAccount().getToken());
		waitFor(() -> !dialog.isAdded());
	}

	@Test
	public void facebookLoginConnects() {
		MainActivity main = startApp();
		play(main);
		// the creator's share asks for a login with Facebook shown (no argument)
		LoginManager.getInstance().showLoginDialog(player);
		LoginDialog dialog = loginDialog();
		View facebook = dialog.getDialog().findViewById(R.id.authButton);
		assertEquals(View.VISIBLE, facebook.getVisibility());
		facebook.performClick();

		waitFor(() -> !server.requests("www.kidsapp.example/games/facebookConnect/").isEmpty());
		waitFor(() -> LoginManager.getInstance().getCurrentAccount() != null);
		String token = LoginManager.getInstance().getCurrentAccount().getToken();
		// The Facebook connect request leaves the logged-in account with a Facebook id on the
		// server.
		assertTrue(server.accountByToken(token).facebookId != null);
		waitFor(() -> !dialog.isAdded());
	}
}
