/*
 * Starts the app from its launcher to MainActivity before each test, then checks the main screen's
 * buttons and back key. The share menu's two items open outside pages, and the full-version button
 * opens the full app's page and logs an analytics event. The market button opens
 * GamesMarketActivity, whose web view receives the installed games and passes links outside. The
 * banner appears once its page has loaded, and back closes the screen only on a second press
 * within three seconds.
 */
package it.alvovan.attsa.travelpuz.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvovan.lib.repository.Repository;
import com.dorviren.mp3.R;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import it.alvovan.attsa.travelpuz.GamesMarketActivity;
import it.alvovan.attsa.travelpuz.MainActivity;

/** The main screen's jobs, on MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity main;

    @Before
    public void start() throws Exception {
        // The repository, the online singletons and the logged events are cleared before the
        // launch, so each test starts the main screen afresh.
        Repository.finilize();
        com.alvovan.lib.server.OnlineTestBase.resetSingletons();
        FlurryAgent.EVENTS.clear();
        main = Launcher.startToMainScreen();
    }

    /**
     * The menu is read as the application's latest popup window, so it has to be read right after
     * the click; asserting that it shows guards against reading a popup left over from earlier.
     */
    private PopupWindow openShareMenu() {
        main.findViewById(R.id.share_and_feedback_button).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static ViewGroup items(PopupWindow menu) {
        return (ViewGroup) menu.getContentView().findViewById(com.alvovan.lib.R.id.tracks);
    }

    @Test
    public void shareMenuOpensFeedbackAndFacebookPagesAndBackClosesIt() {
        PopupWindow menu = openShareMenu();
        // findViewById returns the first tv_title under tracks, which is the first item's title.
        assertEquals(2, items(menu).getChildCount());
        assertEquals("Give feedback", ((TextView) items(menu).findViewById(com.alvovan.lib.R.id.tv_title)).getText());
        items(menu).getChildAt(0).performClick();
        assertFalse(menu.isShowing());
        assertEquals("http://feedback.apphost.example", shadowOf(main).getNextStartedActivity().getDataString());

        // The menu is opened again before the second item, since clicking the first one closed it.
        menu = openShareMenu();
        items(menu).getChildAt(1).performClick();
        assertEquals("http://www.facebook.com/apphost", shadowOf(main).getNextStartedActivity().getDataString());

        menu = openShareMenu();
        // Back while the menu is open only closes the menu: there is no exit toast and the screen
        // does not finish.
        main.onBackPressed();
        assertFalse(menu.isShowing());
        assertFalse("Please click BACK again to exit".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void fullVersionButtonOpensTheFullAppPageAndLogsTheEvent() {
        main.findViewById(R.id.full_alvovan_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.apphost.example/app", intent.getDataString());
        assertTrue(FlurryAgent.EVENTS.contains("TravelPuz_StartScreen_DownloadAlvoVan"));
    }

    @Test
    public void moreGamesOpensTheMarketPageWhichGetsTheInstalledGamesAndGoesBackToMain() {
        main.findViewById(R.id.market_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GamesMarketActivity.class.getName(), intent.getComponent().getClassName());
        GamesMarketActivity market = Robolectric.buildActivity(GamesMarketActivity.class, intent).setup().get();
        WebView web = (WebView) market.parentView().getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("http://www.apphost.example/games?token=", shadowWeb.getLastLoadedUrl());

        // Calling onPageFinished by hand plays the page load; the client answers by loading a
        // javascript: URL that passes the ids of the installed games.
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        assertEquals("javascript:setInstalledGamesIds('1')", shadowWeb.getLastLoadedUrl());

        // A safari: link is taken over by the app and opened outside as an http link with the same
        // host and path.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "safari://www.example.org/"));
        assertEquals("http://www.example.org/", shadowOf(market).getNextStartedActivity().getDataString());

        shadowWeb.getWebViewClient().onReceivedError(web, -2, "no host", "http://www.apphost.example/games");
        assertTrue(shadowWeb.getLastLoadData().data.contains("Could not connect to the server."));
        assertEquals("Connection problem", ShadowToast.getTextOfLatestToast());

        // With history, back goes back in the web view and the market stays open; without history,
        // back finishes the market and starts the main screen.
        shadowWeb.setCanGoBack(true);
        market.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(market.isFinishing());
        shadowWeb.setCanGoBack(false);
        market.onBackPressed();
        assertTrue(market.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerShowsOnceItsPageHasLoadedAndItsLinksOpenOutside() {
        ViewGroup frame = main.findViewById(R.id.banner_frame_layout);
        WebView banner = (WebView) frame.getChildAt(0);
        // The frame starts GONE and is VISIBLE once its page has finished and a second of looper
        // time has run.
        assertEquals(View.GONE, frame.getVisibility());
        shadowOf(banner).getWebViewClient().onPageFinished(banner, shadowOf(banner).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, frame.getVisibility());

        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://www.example.org/game"));
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://www.example.org/game", outside.getDataString());
        assertTrue((outside.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void backTwiceWithinThreeSecondsClosesTheMainScreen() {
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press comes with no looper time passed since the first, so it falls inside
        // the three-second window.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAfterThreeSecondsAsksAgain() {
        main.onBackPressed();
        // Three seconds of looper time use up the window, so the next press counts as a first
        // press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}
