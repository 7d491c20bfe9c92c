/*
 * Checks that the play screen's ads follow the two ad flags of album 1 on the server. When both
 * flags are true, the interstitial is shown once and the banner is loaded and visible. When both
 * are false, neither appears.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alvovan.lib.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;

public class AdsTest extends PlayTestBase {

	AdView banner() {
		return (AdView) activity.findViewById(R.id.admobSmallAdView);
	}

	@Test
	public void adsShownWhenTheAlbumSaysSo() {
		// The fifth and sixth arguments turn full-screen and in-game ads on.
		server.get().addAlbum("1", "Travel Puzzle", "The bundled game", null, true, true, null);
		// shownCount is static, so it is reset before the start; otherwise counts from other tests
		// would add to it.
		InterstitialAd.shownCount = 0;
		startGame();
		assertEquals(1, InterstitialAd.shownCount);
		assertTrue(banner().isLoaded());
		assertEquals(View.VISIBLE, banner().getVisibility());
	}

	@Test
	public void noAdsWhenTheAlbumSaysNo() {
		server.get().addAlbum("1", "Travel Puzzle", "The bundled game", null, false, false, null);
		InterstitialAd.shownCount = 0;
		startGame();
		assertEquals(0, InterstitialAd.shownCount);
		assertFalse(banner().isLoaded());
		assertEquals(View.GONE, banner().getVisibility());
	}
}
