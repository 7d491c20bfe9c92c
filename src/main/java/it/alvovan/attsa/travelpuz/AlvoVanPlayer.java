/*
 * Application subclass that acts as a process-wide singleton. onCreate stores the instance, gives
 * the package name and version to ConnectionManager, builds a banner WebView ahead of time and
 * initialises the library managers. The banner WebView loads a store listing page. BannerWebClient
 * records load errors in fields that getBannerWebView reads to decide whether to rebuild, reload
 * or reuse the view. setGame holds the current Game and requests its description, whose reply sets
 * the two ad flags that the play activity reads; finilize clears game and banner state so the next
 * getBannerWebView call starts over.
 */
package it.alvovan.attsa.travelpuz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.PushManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.common.RequestsQueueManager;
import com.alvovan.lib.utils.Utils;

public class AlvoVanPlayer extends Application {
    private static final String STORE_LIST_URL = "https://www.app-store.example/store/albums/list/android/";

    /**
     * Copy of the app's versionName, also written to ConnectionManager.VERSION; it stays null if
     * the package lookup fails.
     */
    public static String version;

    private WebView bannerWebView;
    /**
     * Posted one second after each page finish that had no error; when null, nobody is notified.
     */
    public Runnable webViewLoadedListener;
    private Game game;
    /**
     * Both ad flags start true and keep their values until a description reply for the current
     * game replaces them; a failed request leaves them unchanged.
     */
    public boolean shouldShowInGameAd = true;
    public boolean shouldShowFullScreenAd = true;

    /**
     * Set in onCreate and cleared in onTerminate, so getInstance returns null outside that window.
     */
    private static AlvoVanPlayer sharedPlayer;

    public static AlvoVanPlayer getInstance() {
        return sharedPlayer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the banner call below, which goes through getInstance().
        sharedPlayer = this;
        ConnectionManager.BUNDLE_ID = this.getPackageName();
        // Get Version of App
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = ConnectionManager.VERSION = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AlvoVanPlayer", "Cannot retreive Version of app");
            e.printStackTrace();
        }

        // Builds the banner early so its page can load before any screen asks for it; below API 14
        // the view is created on the first getBannerWebView call instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getInstance().getBannerWebView();
        }

        initManagers();
    }

    @Override
    public void onTerminate() {
        sharedPlayer = null;
        super.onTerminate();
    }

    private void initManagers() {
        LoginManager.init(getApplicationContext());

        RequestsManager.init(getApplicationContext());
        ImageManager.init(getApplicationContext());

        AnalyticsManager.init(getApplicationContext());

        ContentManager.init(getApplicationContext());

        DeepLinksManager.init(getApplicationContext());

        UiManager.init(getApplicationContext());

        SharedPrefManager.init(getApplicationContext());
        PushManager.init(getApplicationContext());

        RequestsQueueManager.init(getApplicationContext());
    }
    
    public Game getGame() {
        return game;
    }

    /**
     * Should not be called from a external package.
     * @param g
     */
    void setGame(Game g) {
        game = g;
        // Request the full description of the game.
        if(g != null && g.metaInfo != null) {
            // The captured reference lets the callback drop stale replies: if setGame(A) is
            // followed by setGame(B) before A's description arrives, the check below sees game !=
            // A and ignores the reply.
            final Game requested = g;
            ConnectionManager.requestAlbumDescription(
            		game.metaInfo.storePk, 
            		new ConnectionManager.OnDescriptionListener() {
						@Override
						public void descriptionReceived(
								DescriptionResponse decriptionResponse) {
							// A reply is also dropped after finilize has cleared the game or after
							// the application has terminated.
							if(getInstance() == null || getInstance().game != requested) {
								return;
							}
							getInstance().game.setFullDescription(decriptionResponse.description());
							getInstance().shouldShowFullScreenAd = decriptionResponse.data.show_fullscreen_ads;
                            getInstance().shouldShowInGameAd = decriptionResponse.data.show_in_game_ads;
						}
						
						@Override
						public void descriptionNotReceived() {
						}
			});
        }
    }

    /**
     * Because client becomes null, the next getBannerWebView call creates a fresh WebView and
     * reloads the page; being synchronized, this never interleaves with that call.
     */
    synchronized void finilize() {
        game = null;
        bannerWebView = null;
        client = null;
        isPageLoaded = false;
    }

    /**
     * Will initialize the web view if it doesn't exist yet.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    synchronized WebView getBannerWebView() {
        Log.d("BannerWebClient", "BannerWebClient getBannerWebView");
        // There are three cases: with no view or no client, a new view is built and loaded; a view
        // whose last load failed is reloaded in place; otherwise the existing view is returned
        // unchanged, even while its page is still loading.
        if(bannerWebView == null || client == null) {
            bannerWebView = createBannerWebView();
            loadBannerPage();
        } else if(!isPageLoaded) {
            if(client.lastTimeReceivedError) {
                loadBannerPage();
            }
            Log.d("BannerWebClient", "BannerWebClient already initialize: " + bannerWebView);

        } else {
            Log.d("BannerWebClient", "BannerWebClient already initialize: " + bannerWebView);
        }

        return bannerWebView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebView createBannerWebView() {
        // The height comes from getWebViewSize and the width fills the parent.
        int pxSize = getWebViewSize();
        WebView webView = new WebView(getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        client = new BannerWebClient();
        webView.setWebViewClient(client);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Cached page content is served when present, and the network is used only otherwise, so a
        // stale copy can be shown.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, pxSize);
        webView.setLayoutParams(params);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        return webView;
    }

    private BannerWebClient client;

    /**
     * Clears the client's error flag and counters before loading, so that onPageFinished judges
     * only this attempt.
     */
    public void loadBannerPage() {
        if(client != null && bannerWebView != null) {
            client.lastTimeReceivedError = false;
            client.scaled = false;
            client.attemtps = 0;
            Log.d("BannerWebClient", "BannerWebClient loadBannerPage: " + bannerWebView);
            loadBannerInternal();
        }
    }

    public int getWebViewSize() {
        // Uses 200 dp on extra-large screens and 100 dp otherwise, converted to pixels by Utils.
        int size = Utils.isExtraLargeScreen(this) ? 200 : 100;
        int pxSize = (int) Utils.convertDpToPixel(size, this);
        Log.d("BannerWebClient", "BannerWebClient getWebViewSize " + pxSize);
        return pxSize;
    }

    /**
     * True only after a page finished with no error reported since the last loadBannerPage.
     */
    private boolean isPageLoaded = false;
    public boolean isBannerLoaded() {
        return isPageLoaded;
    }

    private void loadBannerInternal() {
        if(client != null && bannerWebView != null) {
            // ConnectionManager adds its query parameters to the listing URL before it is loaded.
            bannerWebView.loadUrl(ConnectionManager.addNecessaryParamsToURLForWebview(STORE_LIST_URL));
        }
    }

    private class BannerWebClient extends WebViewClient {

        /**
         * Set by onReceivedError and read by onPageFinished and getBannerWebView to decide whether
         * a reload is needed.
         */
        boolean lastTimeReceivedError = false;
        boolean scaled = false;
        int attemtps = 0;
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("BannerWebClient", "BannerWebClient onPageFinished " + url);
            // WebView still reports a finished page after an error, so the flag from
            // onReceivedError decides whether the page counts as loaded.
            isPageLoaded = !lastTimeReceivedError;

            if (webViewLoadedListener != null && isPageLoaded) {
                // The Handler binds to the looper of the calling thread, which is the UI thread
                // for WebView callbacks; the listener runs about 1000 ms later.
                new Handler().postDelayed(webViewLoadedListener, 1 * 1000);
            }
        }
        @Override
        public void onPageStarted(WebView view, String url,
                Bitmap favicon) {
            Log.d("BannerWebClient", "BannerWebClient onPageStarted " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            Log.d("BannerWebClient", "BannerWebClient onReceivedError");
            lastTimeReceivedError = true;
            isPageLoaded = false;
        }



        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("BannerWebClient", "BannerWebClient shouldOverrideUrlLoading " + url);
            // Slashes are stripped from both strings before comparing, so a link on the listing
            // path with an extra query string still matches and stays inside the banner.
            String cleanUrl = url.replace("/","");
            String bannerUrl = STORE_LIST_URL.replace("/","");
            // Check if it's one of the game in the list.
            if(cleanUrl.contains(bannerUrl)) {
                return false;
            }

            try {
                // Any other link opens in an external activity; FLAG_ACTIVITY_NEW_TASK is required
                // because startActivity is called on the Application context rather than an
                // Activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AlvoVanPlayer.this, "Can't open link. Please try again later.",
                        Toast.LENGTH_LONG).show();

            }
            // Returning true stops the banner from navigating, whether or not the launch
            // succeeded.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("BannerWebClient", "BannerWebClient onReceivedSslError");
            // A certificate error cancels that load rather than letting it proceed.
            handler.cancel();
        }
    }
}
