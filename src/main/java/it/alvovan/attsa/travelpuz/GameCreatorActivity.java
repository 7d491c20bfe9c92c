/*
 * Binds the library's game creator screen to this app's activities: StandalonePlayGameActivity for
 * playing, plus this package's ArtistActivity and MainActivity. All are handed to the base class
 * as class objects.
 */
package it.alvovan.attsa.travelpuz;

import android.app.Activity;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.PlayGameActivity;

public class GameCreatorActivity extends com.alvovan.lib.activities.gamecreator.GameCreatorActivity {
	@Override
	protected Class<? extends PlayGameActivity> playActivityClass() {
		return StandalonePlayGameActivity.class;
	}

	@Override
	protected Class<? extends BaseActivity> getArtistActivityClass() {
		return ArtistActivity.class;
	}

	@Override
	protected Class<? extends Activity> getMainActivityClass() {
		return MainActivity.class;
	}
}
