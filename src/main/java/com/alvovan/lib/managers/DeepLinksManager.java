/*
 * Turns a URL string into an in-app action. Links with the app's custom scheme, or with the app's
 * web host and a path under /application, are parsed into a DeepLink and sent to one handler per
 * action. Links starting with safari open in an external viewer, and anything else is reported
 * back as unhandled. Each handleLink call stores the calling activity in mActivity, and the
 * handlers, including the asynchronous logout callbacks, start activities and show popups from
 * whatever activity is stored at that moment. Main-screen actions are passed as Bundle extras to
 * the class named by DeepLinkTypeEnum.PLAY.
 */
package com.alvovan.lib.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.activities.NewsActivity;
import com.alvovan.lib.enums.DeepLinkTypeEnum;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.DeepLink;

public class DeepLinksManager {

    public final static String LOG_TAG = DeepLinksManager.class.getSimpleName();

    private static DeepLinksManager msInstance = null;
    private final Context mContext;
    /**
     * Overwritten on every handleLink call; callbacks that fire later use the newest value, not
     * the activity of their own call.
     */
    private FragmentActivity mActivity;
    private DeepLink mDeepLink;

    private DeepLinksManager(Context context) {
        this.mContext = context;
    }

    public static DeepLinksManager init(Context context) {
        if (msInstance == null) {
            msInstance = new DeepLinksManager(context);
            return msInstance;
        } else {
            return msInstance;
        }
    }

    public static DeepLinksManager getInstance() {
        return msInstance;
    }

    /**
     * Returns true whenever the URL was recognised, even if its handler only shows a toast or a
     * dialog; false means the caller still has to deal with the URL.
     */
    public boolean handleLink(FragmentActivity activity, String url) {
        boolean actionDone = true;
        Log.d(LOG_TAG, "handleLink: " + url.toString());
        Uri uri = Uri.parse(url);
        mActivity = activity;

        if (isDeepLink(uri)) {
            mDeepLink = DeepLink.parse(uri);
            Log.d(LOG_TAG, "New deep link url: " + uri.toString());

            // handle by action
            switch (mDeepLink.getAction()) {
                // Actions without a case here fall to default and show the coming-soon toast.
                case PLAY: {
                    handlePlayDeepLink(mDeepLink);
                    break;
                }
                case ALBUM: {
                    handleAlbumDeepLink(mDeepLink);
                    break;
                }
                case PROFILE: {
                    handleProfileDeepLink(mDeepLink);
                    break;
                }
                case LOGIN: {
                    handleLoginDeepLink();
                    break;
                }
                case LOGOUT: {
                    handleLogoutDeepLink();
                    break;
                }
                case MARKET_SEARCH: {
                    handleMarketDeepLink(mDeepLink);
                    break;
                }
                // Creation-pack and web-search links go through the same handler, which passes the
                // deep link itself along in the intent.
                case CREATION_PACK: {
                    handleCreationPackOrArtistWebSearch(mDeepLink);
                    break;
                }
                case WEB_SEARCH: {
                    handleCreationPackOrArtistWebSearch(mDeepLink);
                    break;
                }
                case NEWS: { // show news in a popup of the main activity
                    handleNewsDeepLink(mDeepLink);
                    break;
                }
                case APPSTORE_POPUP: { // open the store link carried by the deep link
                    handlePlayLink(mDeepLink);
                    break;
                }
                default: {
                    // tell user this feature not yet available
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                    break;
                }

            }

        } else if (isOuterLink(url)) {

            handleOuterLink(url);

        } else {
            actionDone = false;
            //the url is neither an app deep link nor an external link like safari://
        }
        return actionDone;
    }

    private void handlePlayLink(DeepLink deepLink) {
        // Assumes the URI text starts with the appstore_popup prefix of the custom scheme and
        // keeps everything after it; for a URI made of that prefix plus a store address, the
        // intent gets just the store address. Only the prefix length is used, so the cut is made
        // whatever characters come first.
        String url = deepLink.getUri().toString().substring("it.alvovan://appstore_popup/".length(), deepLink.getUri().toString().length());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started from the stored activity, letting the system pick the app that handles the
        // address.
        mActivity.startActivity(intent);
    }

    //When in market section and got internal deep link
    private void handleMarketDeepLink(DeepLink deepLink) {
        ((BaseMainActivity) mActivity).openMarket(deepLink.getUri().getLastPathSegment());
    }

    /**
     * Uses the same prefix cut as handlePlayLink, with the news prefix; the remaining text becomes
     * the news_url extra, and show_news_popover asks the main screen to show it.
     */
    private void handleNewsDeepLink(DeepLink deepLink) {
        //extract url from deeplink
        String newsUrl = deepLink.getUri().toString().substring("it.alvovan://news/".length(), deepLink.getUri().toString().length());

        Bundle bundle = new Bundle();
        bundle.putBoolean("show_news_popover", true);
        bundle.putString("news_url", newsUrl);

        launchMainActivity(bundle);

    }

    //When in market section and got internal deep link to search artist / creation pack
    private void handleCreationPackOrArtistWebSearch(DeepLink deepLink) {
        // Below API level 14 the creation screen is not opened; a cancelable dialog says so
        // instead.
        if (Build.VERSION.SDK_INT < 14) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setCancelable(true);
            dialog.setMessage("Sorry, Game creator allowed only for Android 4.0+");
            dialog.setPositiveButton("Ok", null);
            dialog.create().show();
        } else {
            //Open the creation pack screen
            try {
                // The target class is looked up by the name the CREATION_PACK entry holds; if it
                // cannot be found or started, the error is only logged and nothing is shown.
                Class<?> cls = Class.forName(DeepLinkTypeEnum.CREATION_PACK.getDestinationClass());
                Intent i = new Intent(mActivity, cls);
                i.putExtra("newGame", true);
                i.putExtra("deeplink", deepLink);
                mActivity.startActivity(i);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error: " + ex.getMessage());
            }
        }
    }

    private void handleOuterLink(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("safari://", "http://")));
        mActivity.startActivity(browserIntent);
    }

    /**
     * Sends no request itself; it only starts the main screen with the open_login_popover flag
     * set.
     */
    private void handleLoginDeepLink() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("open_login_popover", true);
        launchMainActivity(bundle);
    }

    private void handleLogoutDeepLink() {
        // LoginManager.logout answers alreadyLoggedOut when no one is signed in, and otherwise
        // sends the logout request, whose outcome arrives through the request callbacks below.
        LoginManager.getInstance().logout(new LoginListener() {
            @Override
            public void alreadyLoggedOut() {
                // Posted to the UI thread so the toast shows even if the callback runs on another
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.already_logged_out), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void alreadyLoggedIn() {

            }

            @Override
            public void onRequestSucceed(Object object) {
                // Receivers registered for this action string react to the logout; this handler
                // does not clear any state itself.
                Intent i = new Intent("logout_broadcast_key");
                mActivity.sendBroadcast(i);

            }

            @Override
            public void onRequestFailed(String failureMsg) {
                // Failures are only logged; the user sees nothing.
                Log.e(LOG_TAG, mContext.getResources().getString(R.string.logoutError) + " " + failureMsg);
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError error) {
                Log.e(LOG_TAG, mContext.getResources().getString(R.string.connectionLayerError) + " " + error.toString());
            }
        });
    }

    private void handleAlbumDeepLink(DeepLink deepLink) {

        // If the stored activity is not a NewsActivity, the cast throws and the same popup is
        // tried on a MarketActivity; if that cast fails too, only the coming-soon toast appears.
        // Any other exception while building the URL takes the same path.
        try {
            String finalAlbumUrl = ConnectionManager.tokenizeURL("https://www.kids-games.example/games/albumStore/" + deepLink.getId());
            ((NewsActivity) mActivity).showWebViewPopup(finalAlbumUrl, mActivity, mContext.getResources().getString(R.string.album));
            Log.d(LOG_TAG, "Show popup with album data");
        } catch (Exception e) {

            try {
                String finalAlbumUrl = ConnectionManager.tokenizeURL("https://www.kids-games.example/games/albumStore/" + deepLink.getId());
                ((MarketActivity) mActivity).showWebViewPopup(finalAlbumUrl, mActivity, mContext.getResources().getString(R.string.album));
                Log.d(LOG_TAG, "Show popup with album data");
            } catch (Exception e1) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
            }

        }


    }

    /**
     * Only a NewsActivity can show the profile popup; in any other activity the method shows a
     * short toast and returns before logging.
     */
    private void handleProfileDeepLink(DeepLink deepLink) {
        String finalAlbumUrl = ConnectionManager.tokenizeURL("https://www.kids-games.example/games/profile/" + deepLink.getId());
        if (mActivity instanceof NewsActivity) {
            ((NewsActivity) mActivity).showWebViewPopup(finalAlbumUrl, mActivity, mContext.getResources().getString(R.string.profile));
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(LOG_TAG, "Show popup with profile data");
    }

    private void handlePlayDeepLink(DeepLink deepLink) {
        Game game = Repository.getInstance().getItemByStorePK(deepLink.getId());
        // A game not yet in the repository gets a download started and the main screen opens
        // without extras; a known game opens the main screen with its path in game_app_path.
        if (game == null) {
            Log.d(LOG_TAG, "Game doesn't exist, downloading game: " + deepLink.getId());
            GameMetaInfo gameMetaInfo = new GameMetaInfo(deepLink.getId());
            gameMetaInfo.initiateDownload();

            Bundle bundle = new Bundle();
            launchMainActivity(bundle);
        } else {
            Log.d(LOG_TAG, "Game named: " + game.getName() + " exist, open game for playing");
            Bundle bundle = new Bundle();
            bundle.putString("game_app_path", game.getPath());
            launchMainActivity(bundle);
        }
    }

    private boolean isOuterLink(String url) {

        if (url != null && url.startsWith("safari")) {
            return true;
        }
        return false;
    }

    /**
     * A URI needs both a scheme and a host. The custom scheme matches in any letter case, whatever
     * the host; otherwise the host must equal the app's web host ignoring case, and the path must
     * start with /application case-sensitively, so /applications matches but /Application does
     * not.
     */
    public boolean isDeepLink(Uri uri) {

        boolean ans = false;

        if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
            if (uri.getScheme().equalsIgnoreCase("it.alvovan")) {
                ans = true;
            } else {
                Log.d("isDeepLink", uri.getPath());
                Log.d("isDeepLink", uri.getHost() + " " + uri.getHost().equalsIgnoreCase("www.kids-games.example") + " " + uri.getPath().startsWith("/application"));
                if (uri.getHost().equalsIgnoreCase("www.kids-games.example") && (uri.getPath().startsWith("/application"))) {
                    ans = true;
                } else {
                    Log.d("isDeepLink", "no");
                }
            }
        }

        return ans;
    }

    /**
     * The intent is built with the stored context but started from mActivity; a missing class name
     * only prints a stack trace.
     */
    private void launchMainActivity(Bundle bundle) {
        Class<?> cls = null;
        try {
            cls = Class.forName(DeepLinkTypeEnum.PLAY.getDestinationClass());
            Intent i = new Intent(mContext, cls);
            i.putExtras(bundle);
            mActivity.startActivity(i);
            Log.d(LOG_TAG, "Open a new activity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
