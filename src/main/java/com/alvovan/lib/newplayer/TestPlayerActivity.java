/*
 * Shows a single game full screen without a pager, reusing the page layout. The game path comes
 * from the intent extra under PlayerPageFragment.GAME_PATH and the Game is fetched from
 * Repository. A GamePlayer bound to this activity is then attached to the PlayGameView and started
 * after layout.
 */
package com.alvovan.lib.newplayer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.PlayGameView;

public class TestPlayerActivity extends FragmentActivity {

	private PlayGameView mPlayerView;
	private GamePlayer mGamePlayer;
	private String mGamePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_page_list_item);

		setGameIssues();
	}


	private void setGameIssues() {
		mPlayerView = (PlayGameView) findViewById(R.id.background_player_layout);
		// The view is made to fill its parent in both directions, replacing whatever size the
		// layout file gave it.
		ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPlayerView.setLayoutParams(layoutParams);

		mGamePath = getIntent().getStringExtra(PlayerPageFragment.GAME_PATH);
		Game game = Repository.getInstance().getItem(mGamePath);
		mGamePlayer = new GamePlayer(game, this);
		mPlayerView.setGamePlayer(mGamePlayer);
		// the first page is set up once the view has its size
		mPlayerView.post(new Runnable() {
			@Override
			public void run() {
				mGamePlayer.startGame();
			}
		});
	}


}
