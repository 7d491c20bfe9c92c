/*
 * Binds the library's artist screen to this app's game creator and main activities, which the base
 * class opens through these class objects.
 */
package it.alvovan.attsa.travelpuz;

import android.app.Activity;

import com.alvovan.lib.activities.BaseActivity;

public class ArtistActivity extends com.alvovan.lib.activities.ArtistActivity {
	@Override
	protected Class<? extends BaseActivity> getGameCreatorActivityClass() {
		return GameCreatorActivity.class;
	}

	@Override
	protected Class<? extends Activity> getMainActivityClass() {
		return MainActivity.class;
	}
}
