/*
 * Shows one pager page that plays a game loaded by its path. onCreateView reads the page position
 * from the arguments and inflates the page layout. It then builds a GamePlayer from the
 * repository's Game and attaches it to the PlayGameView, deferring the start to a posted runnable.
 */
package com.alvovan.lib.newplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.PlayGameView;

public class PlayerPageFragment extends Fragment {

	/**
	 * Argument key under which the caller must store the game's repository path.
	 */
	public static final String GAME_PATH = "GAME_PATH";

	private PlayGameView mPlayerView;
	private GamePlayer mGamePlayer;
	private String mGamePath;
	private int mPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// A missing "Position" key reads as 0, which keeps the game where startGame leaves it.
		mPosition = getArguments().getInt("Position");
		// Inflate the layout resource that'll be returned
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.player_page_list_item, container, false);

		mPlayerView = (PlayGameView) rootView
				.findViewById(R.id.background_player_layout);

		// Must run after mPlayerView is found, since setGameIssues dereferences it.
		setGameIssues();

		return rootView;
	}


	private void setGameIssues() {
		mGamePath = getArguments().getString(GAME_PATH);
		Game game = Repository.getInstance().getItem(mGamePath);
		mGamePlayer = new GamePlayer(game, getActivity());
		mPlayerView.setGamePlayer(mGamePlayer);
		// the game starts once the view has its size, then goes to this pager page's page of the game
		mPlayerView.post(new Runnable() {
			@Override
			public void run() {
				mGamePlayer.startGame();
				// With 5 ready photos, positions 1 to 4 jump, while 0 and 5 or more do not.
				if (mPosition > 0 && mPosition < mGamePlayer.getGame().getAlbum().getReadyPhotos().size()) {
					mGamePlayer.goToPhoto(mPosition);
				}
			}
		});
	}

}
