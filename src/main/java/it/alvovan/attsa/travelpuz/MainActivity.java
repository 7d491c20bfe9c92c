/*
 * Sets up this app's start screen on top of BaseMainActivity: a background, play, market, share
 * and full-version buttons, a version label, and a banner web view kept by the AlvoVanPlayer
 * singleton. The game shown and played comes from that singleton, which the splash screen sets
 * earlier. The other overrides give the base class this app's layout, analytics key and prefix,
 * game path and target activities. Deep-link extras are taken from the intent on every resume and
 * then cleared.
 */
package it.alvovan.attsa.travelpuz;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.dorviren.mp3.R;
import com.flurry.android.FlurryAgent;

public class MainActivity extends BaseMainActivity {

    private static final String FLURRY_KEY = "TRAVELPUZ_FLURRY_KEY";
    /**
     * Put in front of analytics event names such as the full-version download event.
     */
    private static final String FLURRY_PREFIX = "TravelPuz_";

    private ViewGroup bannerFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the base class's background bitmap in a drawable for the root view.
        parentView().setBackgroundDrawable(new BitmapDrawable(getResources(), getBackgroundImage()));

        // The cover button shows the cover image of the game the singleton holds, so the game must
        // already be stored there.
        setupPlayWithCoverButton(R.id.travelpuz, AlvoVanPlayer.getInstance().getGame().coverImage());
        setupPlayButton(R.id.play_button);
        setupMarketButton(R.id.market_button);
        setupShareButton(R.id.share_and_feedback_button);
        setupParticleSystemView(R.id.particle_system_view);

        View fullVersionButton = findViewById(R.id.full_alvovan_button);
        UiUtils.makeButtonSelectable(fullVersionButton);
        fullVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.goToFullVersion(MainActivity.this);
                FlurryAgent.logEvent(getFluryPrefix() + ANALYTICS_ALVOVAN_DOWNLOAD);
            }
        });

        // Assigns the inherited loadingPanel field.
        loadingPanel = (ViewGroup) findViewById(R.id.loadingPanel);
        ((TextView) findViewById(R.id.version_text_view)).setText(AlvoVanPlayer.version);
        setupBanner();

        updateViewWithTypeface();
        registerGoogleCloudMessages();
    }

    // The store banner is kept by the application; it shows once its page has loaded.
    private void setupBanner() {
        final AlvoVanPlayer player = AlvoVanPlayer.getInstance();
        bannerFrame = (ViewGroup) findViewById(R.id.banner_frame_layout);
        WebView banner = player.getBannerWebView();
        // The same WebView outlives activities and a view can have only one parent, so it is
        // detached from any earlier frame; otherwise addView would throw.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        bannerFrame.addView(banner);
        // If the page has already loaded, the frame is shown at once; otherwise the player runs
        // the listener when loading finishes.
        if (player.isBannerLoaded()) {
            bannerFrame.setVisibility(View.VISIBLE);
        } else {
            // The player holds a single listener, so a newer MainActivity replaces this one.
            player.webViewLoadedListener = new Runnable() {
                @Override
                public void run() {
                    bannerFrame.setVisibility(View.VISIBLE);
                }
            };
        }
    }

    // the extras a deep link hands over are read once the play progress dialog exists
    @Override
    protected void onResume() {
        super.onResume();
        handleIntentArgs(getIntent().getExtras());
        // Replacing the intent with an empty one means later resumes find no extras, so a deep
        // link is handled only once.
        setIntent(new Intent());
    }

    @Override
    protected void onDestroy() {
        // Clears the listener so the player no longer refers to this activity's frame.
        AlvoVanPlayer.getInstance().webViewLoadedListener = null;
        // Detaches the shared banner so the next MainActivity can add it.
        bannerFrame.removeAllViews();
        super.onDestroy();
    }

    @Override
    protected void activityClosingByBackPressed() {
        // Leaving the start screen with back calls finilize on the player.
        AlvoVanPlayer.getInstance().finilize();
    }

    @Override
    protected String getFlurryKey() {
        return FLURRY_KEY;
    }

    @Override
    protected String getFluryPrefix() {
        return FLURRY_PREFIX;
    }

    @Override
    protected String getGamePath() {
        return AlvoVanPlayer.getInstance().getGame().getPath();
    }

    @Override
    protected int layoutForActivity() {
        return R.layout.activity_main;
    }

    @Override
    protected void gameLoadingFailed(Game game) {
        // Shown for any load failure; the game argument is not read.
        Toast.makeText(this, "Can't load the game. Please try again later.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean waitUntilFirstQuestionLoaded() {
        return false;
    }

    @Override
    protected boolean waitUntilFullGameLoaded() {
        return true;
    }

    @Override
    public void openMarket(String packageName) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    @Override
    protected Class<? extends MarketActivity> marketActivityClass() {
        return GamesMarketActivity.class;
    }

    @Override
    protected Class<? extends PlayGameActivity> playActivityClass() {
        return StandalonePlayGameActivity.class;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
