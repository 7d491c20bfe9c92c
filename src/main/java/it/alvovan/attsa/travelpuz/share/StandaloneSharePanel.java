/*
 * Share panel that shares whichever Game is currently set on the AlvoVanPlayer singleton; when no
 * game is set, it logs an error and shares nothing.
 */
package it.alvovan.attsa.travelpuz.share;

import android.app.Activity;
import android.util.Log;

import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.views.popovers.SharePanel;

import it.alvovan.attsa.travelpuz.AlvoVanPlayer;

public class StandaloneSharePanel extends SharePanel {
    @Override
    protected void goShare(Activity activity) {

        Game game = AlvoVanPlayer.getInstance().getGame();
        if (game == null) {
            Log.e("StandaloneSharePanel", "StandaloneSharePanel game is null");
        } else {
            ShareUtils.shareGameInfoWith(activity, game);
        }
    }

    @Override
    protected boolean usingGooglePlay() {
        // Fixed to true for this build.
        return true;
    }
}
