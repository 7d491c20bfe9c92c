/*
 * Plays one sound with no listener and releases its MediaPlayer as soon as that sound completes or
 * fails.
 */
package com.alvovan.lib.audio;

import android.media.MediaPlayer;

/**
 * A default android player that destroys itself after playing ends
 */
public class SelfDestroingAudioPlayer extends DefaultAudioPlayer {

    /**
     * Holds the latest instance so it stays referenced until it finishes.
     */
    private static SelfDestroingAudioPlayer player;

    public SelfDestroingAudioPlayer() {
        super(null);
        setVolume(1.0f);
        player = this;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        finilize();
        // Cleared only if no newer instance has replaced it.
        if (player == this)
            player = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finilize();
        if (player == this)
            player = null;
        return super.onError(mp, what, extra);
    }
}
