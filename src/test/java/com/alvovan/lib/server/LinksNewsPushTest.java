/*
 * Checks what the main screen does with news, with links tapped in its web content and with push
 * messages, using OnlineTestBase's server, app start and waitFor. newsOnMainScreen starts the app,
 * waits for the NewsPopup and keeps its WebView in newsWeb. tapLink then hands a URL to that
 * view's WebViewClient as a tap would, and mainScreenOpenedBy builds the MainActivity that a link
 * starts. The server's REFUSE mode shows what happens when requests are turned down. The play test
 * builds a store album archive from the bundled game's zip before its link downloads, installs and
 * plays it.
 */
package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.ArchivedGame;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.services.GcmIntentService;
import com.alvovan.lib.views.popups.NewsPopup;
import com.alvovan.lib.views.popups.WebViewPopup;
import com.alvovan.standin.StandInServer;

import it.alvovan.attsa.travelpuz.MainActivity;
import it.alvovan.attsa.travelpuz.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** News on the main screen, links in web content, push messages. */
public class LinksNewsPushTest extends OnlineTestBase {

	/**
	 * Set by newsOnMainScreen; main is also set by startApp in other tests. tapLink and
	 * mainScreenOpenedBy use these fields, so they must run after newsOnMainScreen.
	 */
	private MainActivity main;
	private WebView newsWeb;

	/** the main screen shows the newest news item in a news popup */
	private NewsPopup newsOnMainScreen() {
		main = startApp();
		// The popup is added to the main screen's parent view once the news arrives, and its web
		// view then loads the item.
		waitFor(() -> find(main.parentView(), NewsPopup.class) != null);
		NewsPopup popup = find(main.parentView(), NewsPopup.class);
		newsWeb = (WebView) popup.findViewById(R.id.news_web_view);
		waitFor(() -> shadowOf(newsWeb).getLastLoadedUrl() != null);
		return popup;
	}

	/** a tap on a link in the news page */
	private boolean tapLink(String url) {
		WebViewClient client = shadowOf(newsWeb).getWebViewClient();
		// Returns whether the app handled the link itself; false leaves the web view to load it.
		boolean handled = client.shouldOverrideUrlLoading(newsWeb, url);
		// 200 ms of looper time for whatever the link started.
		idle(200);
		return handled;
	}

	@Test
	public void newestNewsIsShownOnce() {
		newsOnMainScreen();
		// The newest item is item 1, loaded with a bundle_id query, and the news list was
		// requested once.
		assertTrue(shadowOf(newsWeb).getLastLoadedUrl().startsWith("https://news.example/item/1?bundle_id="));
		assertEquals(1, server.requests("news.example/store/api/news/").size());
		// shown items leave the queue
		main.finish();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1500);
		assertNull(find(again.parentView(), NewsPopup.class));
	}

	@Test
	public void refusedNewsShowNothing() {
		// While the server refuses, the news request is made once and no popup appears 1.5 s
		// later.
		server.setMode(StandInServer.Mode.REFUSE);
		main = startApp();
		waitFor(() -> server.requests("news.example/store/api/news/").size() == 1);
		idle(1500);
		assertNull(find(main.parentView(), NewsPopup.class));
	}

	@Test
	public void albumAndProfileLinksOpenTheirPages() {
		newsOnMainScreen();
		// An album link is handled in the app and adds a WebViewPopup that loads the album store
		// page for id 12.
		assertTrue(tapLink("it.alvovan://album/12"));
		WebViewPopup album = find(main.parentView(), WebViewPopup.class);
		WebView web = (WebView) album.findViewById(R.id.news_web_view);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.kids-games.example/games/albumStore/12?bundle_id="));

		assertTrue(tapLink("it.alvovan://profile/7"));
		// The profile popup is told apart from the album popup by identity; the last other
		// WebViewPopup in the parent view is the one taken.
		WebView profile = null;
		for (int i = 0; i < main.parentView().getChildCount(); i++) {
			if (main.parentView().getChildAt(i) instanceof WebViewPopup && main.parentView().getChildAt(i) != album) {
				profile = (WebView) main.parentView().getChildAt(i).findViewById(R.id.news_web_view);
			}
		}
		// Copied into an effectively final local so the lambda below can use it.
		WebView profileWeb = profile;
		waitFor(() -> shadowOf(profileWeb).getLastLoadedUrl() != null);
		assertTrue(shadowOf(profileWeb).getLastLoadedUrl().startsWith("https://www.kids-games.example/games/profile/7?bundle_id="));
	}

	/** the main screen that a link of the news page opens, started with the intent it sends */
	private MainActivity mainScreenOpenedBy(String link) {
		assertTrue(tapLink(link));
		// The link starts MainActivity. Building the activity from that intent runs whatever the
		// link asked for.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle(200);
		return opened;
	}

	@Test
	public void loginLinkOpensLoginDialog() {
		newsOnMainScreen();
		MainActivity opened = mainScreenOpenedBy("it.alvovan://login");
		// The login dialog fragment is found under the tag "LoginManager".
		assertTrue(opened.getSupportFragmentManager().findFragmentByTag("LoginManager") instanceof com.alvovan.lib.dialogs.LoginDialog);
	}

	@Test
	public void newsLinkShowsItsNewsInPopup() {
		newsOnMainScreen();
		// The news link carries a full item URL after news/, and the new popup loads it with a
		// bundle_id added.
		MainActivity opened = mainScreenOpenedBy("it.alvovan://news/https://news.example/item/2");
		NewsPopup popup = find(opened.parentView(), NewsPopup.class);
		WebView web = (WebView) popup.findViewById(R.id.news_web_view);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://news.example/item/2?bundle_id="));
	}

	@Test
	public void safariLinksGoToBrowserOthersStayInPage() {
		newsOnMainScreen();
		// A safari link is handled by starting an ACTION_VIEW intent for the same host and path
		// with the scheme changed to http.
		assertTrue(tapLink("safari://www.apphost.example/app"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.apphost.example/app", browser.getDataString());

		// links without a host (mail, blank pages) are left to the web view
		assertFalse(tapLink("mailto:someone@example.com"));
		assertFalse(tapLink("about:blank"));
	}

	@Test
	public void logoutLinkClearsAccountHereAndOnServer() {
		// Must run before newsOnMainScreen, so the app reads the kept account when it starts.
		keptLoginBeforeStart();
		newsOnMainScreen();
		assertTrue(LoginManager.getInstance().isLoggedIn());
		assertTrue(tapLink("it.alvovan://logout"));
		// Logout completes in the background. Afterwards there is exactly one logout request and
		// no Account left in ComplexPreferences.
		waitFor(() -> !LoginManager.getInstance().isLoggedIn());
		assertEquals(1, server.requests("www.kidsapp.example/community/api/logout").size());
		assertNull(br.com.kots.mob.complex.preferences.ComplexPreferences.getInstance()
				.getJsonObject("Account", com.alvovan.lib.repository.model.Account.class));
	}

	private void keptLoginBeforeStart() {
		// an earlier run of the app logged in; the account is in the preferences the app reads at start
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		idle(200);
		keptLogin("tester");
		resetSingletons();
	}

	@Test
	public void playLinkDownloadsInstallsAndOpensStoreAlbum() throws Exception {
		// a store album: a .ttb holding the game's folder (the bundled game's files)
		File archive = File.createTempFile("album77", ".ttb");
		// Every entry of the bundled travelpuz.zip is copied under a Venice/ folder, e.g. an entry
		// a.png becomes Venice/a.png.
		try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("PreInstalledAlbums/travelpuz.zip"));
			 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				out.putNextEntry(new ZipEntry("Venice/" + e.getName()));
				in.transferTo(out);
				out.closeEntry();
			}
		}
		// Album 77, by author 8, with the archive as its download.
		server.addAlbum("77", "Venice", "Venice for kids", "8", false, false, archive);
		newsOnMainScreen();
		// While the album is not installed, the play link starts MainActivity and the download and
		// install begin.
		assertTrue(tapLink("it.alvovan://play/77"));
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The album counts as installed once the repository holds a game with store pk 77 that is
		// downloaded; its metadata carries author id 8.
		waitFor(() -> {
			Game g = Repository.getInstance().getItemByStorePK("77");
			return g != null && g.isDownloaded();
		});
		Game installed = Repository.getInstance().getItemByStorePK("77");
		assertEquals("8", installed.metaInfo.authorId);

		// now installed: the same link hands its path to the main screen, which plays it
		MainActivity opened = mainScreenOpenedBy("it.alvovan://play/77");
		// Waits both for the game to be ready to play and for the opened screen to start the
		// player.
		waitFor(() -> installed.isReadyToPlay() && shadowOf(opened).peekNextStartedActivity() != null);
		player = Robolectric.buildActivity(it.alvovan.attsa.travelpuz.StandalonePlayGameActivity.class,
				shadowOf(opened).getNextStartedActivity()).setup().get();
		idle(500);
		// The player's GamePlayer holds the same Game object the repository returned.
		assertEquals(installed, field(player, "gamePlayer", com.alvovan.lib.player.GamePlayer.class).getGame());
	}

	static <T> T field(Object target, String name, Class<T> type) throws Exception {
		// The field is looked up on PlayGameActivity itself, so the target must be that class or a
		// subclass, such as StandalonePlayGameActivity here.
		java.lang.reflect.Field f = com.alvovan.lib.activities.PlayGameActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(target));
	}

	@Test
	public void mainScreenRegistersForPushAndMessageShowsNotification() {
		main = startApp();
		// The main screen registers with the server for push when it starts.
		waitFor(() -> !server.gcmRegistrations.isEmpty());

		Application app = RuntimeEnvironment.getApplication();
		// A GCM RECEIVE broadcast carrying msg and action extras, limited to the app's own
		// package.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("msg", "A new album is out").putExtra("action", "it.alvovan://album/12");
		app.sendBroadcast(message);
		idle(100);
		// The receiver passes the message to GcmIntentService; the test runs the service itself
		// with the intent it was given.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification appears. Its text is the msg extra, and its content intent opens
		// SplashScreenActivity with the action link as its data.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("A new album is out", shadowOf(n).getContentText().toString());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("it.alvovan://album/12", opens.getDataString());
	}

	@Test
	public void refusedPushRegistrationIsNotKept() {
		server.setMode(StandInServer.Mode.REFUSE);
		main = startApp();
		// Exactly one registration request is made, and 500 ms later nothing has been stored as
		// the registration id.
		waitFor(() -> server.requests("www.kidsapp.example/community/api/gcm/register").size() == 1);
		idle(500);
		// the next launch registers again
		assertEquals("", SharedPrefManager.getInstance().getString(SharedPrefManager.sharedPrefProperty.GCM_REGISTRATION_ID.getValue()));
	}
}
