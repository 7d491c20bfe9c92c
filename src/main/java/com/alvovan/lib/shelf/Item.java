/*
 * A shelf entry backed either by a Game or by a fixed name, drawable resource and action. When a
 * game is set, the name comes from its album, the image from its cover bitmap and the action from
 * its path, and only such entries may be moved.
 */
package com.alvovan.lib.shelf;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alvovan.lib.repository.model.Game;

/**
 * Platform: Android
 * Description: This class includes the image and the path and the name of a game ( a shelf-game item)
 */
public class Item {

	private String name;
	private String action;
	private int drawable;
	private Game game;


	public String getName() {
		if (game != null)
			return game.getAlbum().getName();
		else
			return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getDrawable(Resources res) {
		if (game != null)
			return new BitmapDrawable(res, game.coverImage());
		else
			return res.getDrawable(drawable);
	}

	public Item(String name, int drawable, String action) {
		this.name = name;
		this.drawable = drawable;
		this.action = action;
	}

	public Item(Game game) {
		this.game = game;
	}

	public String getAction() {
		if (game != null) {
			return game.getPath();
		}

		return action;
	}

	public boolean shouldMove() {
		return game != null;
	}
}
