/*
 * Play screen for the standalone build: it names MainActivity as the screen to return to, takes
 * both ad decisions from the flags on the AlvoVanPlayer singleton, and turns the next-game action
 * into a store search link.
 */
package it.alvovan.attsa.travelpuz;

import android.content.Intent;
import android.util.Log;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.utils.ShareUtils;

public class StandalonePlayGameActivity extends PlayGameActivity {
	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass() {
		return MainActivity.class;
	}

	@Override
	protected boolean shouldShowInGameAd() {
	    Log.d("PlayGameActivity", "shouldShowInGameAd standalone " + AlvoVanPlayer.getInstance().shouldShowInGameAd);
		// Calls getInstance() without a null check, so it relies on the application having been
		// created.
		return AlvoVanPlayer.getInstance().shouldShowInGameAd;
	}

	@Override
	protected boolean shouldShowFullScrenAds() {
		return AlvoVanPlayer.getInstance().shouldShowFullScreenAd;
	}

	@Override
	protected void nextGame() {
		ShareUtils.visitMoreGames(this, "market://search?q=ExampleStudio");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
