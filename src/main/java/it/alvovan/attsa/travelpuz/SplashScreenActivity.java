/*
 * Adapts the library splash screen to this app. Deep links are turned off, and the first game
 * loaded is stored in the AlvoVanPlayer singleton, where MainActivity reads its cover and path.
 */
package it.alvovan.attsa.travelpuz;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.BaseSplashScreen;
import com.alvovan.lib.repository.model.Game;

public class SplashScreenActivity extends BaseSplashScreen {

    @Override
    protected boolean haveDeepLinks() {
        return false;
    }

    @Override
    protected boolean firstGameIsLoaded(Game game) {
        // This is the only place here that stores a game; games passed later to gameIsLoaded are
        // accepted without being stored.
        AlvoVanPlayer.getInstance().setGame(game);
        return true;
    }

    @Override
    protected boolean gameIsLoaded(Game game) {
        return true;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
