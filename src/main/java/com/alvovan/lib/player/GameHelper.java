/*
 * Builds a vertical QuickAction menu with one thumbnail item per ready photo in the game's album,
 * and attaches the caller's click listener.
 */
package com.alvovan.lib.player;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class GameHelper {
    public static QuickAction quickActionFromGame(Game game, Context context, QuickAction.OnActionItemClickListener onAction) {
        QuickAction q = new QuickAction(context, QuickAction.VERTICAL);

        int count = 0;
        for (Photo photo : game.getAlbum().getReadyPhotos()) {
            // count++ is evaluated before the title is built, so item ids start at 0 while the
            // labels read P1., P2. and so on.
            ActionItem pictureItem = new ActionItem(count++, "P" + (count) + ".", new BitmapDrawable(photo.getThumbImage(context.getResources().getDisplayMetrics().densityDpi)));
            q.addActionItem(pictureItem);
        }

        q.setOnActionItemClickListener(onAction);
        return q;
    }
}
