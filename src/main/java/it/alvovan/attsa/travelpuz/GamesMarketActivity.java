/*
 * Adapts the library market screen to this app. A chosen game's deep link is passed as a URI
 * string to DeepLinksManager, and MainActivity is named as the main screen.
 */
package it.alvovan.attsa.travelpuz;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.utils.DeepLink;

public class GamesMarketActivity extends MarketActivity {

    @Override
    protected void downloadOrPlay(DeepLink link) {
        // Downloading and playing both go through the same link handler.
        DeepLinksManager.getInstance().handleLink(this, link.getUri().toString());
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
