package com.alvovan.lib.audio;

import android.media.MediaPlayer;

/**
 * A default android player that destroys itself after playing ends
 */
public class SelfDestroingAudioPlayer extends DefaultAudioPlayer {

    private static SelfDestroingAudioPlayer player;

    public SelfDestroingAudioPlayer() {
        super(null);
        setVolume(1.0f);
        player = this;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        if (player != null)
            player.finilize();
        player = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (player != null)
            player.finilize();
        player = null;
        return super.onError(mp, what, extra);
    }
}
