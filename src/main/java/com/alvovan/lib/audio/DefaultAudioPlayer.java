/*
 * Plays audio through one Android MediaPlayer that is created lazily and fed either from a file
 * path or from an asset descriptor. Both play paths set the data source, register this object as
 * the prepared listener and call prepareAsync, so a true result means preparation has started;
 * playback itself begins later in onPrepared. The MediaPlayer's completion and error callbacks are
 * routed to the base class notify methods. finilize releases the MediaPlayer and drops the
 * listener; a later play call builds a fresh MediaPlayer through createMediaPlayerIfNeeded.
 */
package com.alvovan.lib.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Android default player implementation (using MediaPlayer)
 */
public class DefaultAudioPlayer extends AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer player;
    /**
     * Stays open after playSound hands its descriptor to the player, and is closed and cleared in
     * onPrepared.
     */
    private FileInputStream stream;

    protected DefaultAudioPlayer(AudioPlayer.AudioUtilsListener listener) {
        super(listener);
    }

    @Override
    public boolean pause() {
        // True whenever a MediaPlayer exists, whatever state it is in; false only before the first
        // play or after finilize.
        boolean success = false;
        if (player != null) {
            player.pause();
            success = true;
        }
        return success;
    }

    @Override
    public boolean resume() {

        boolean success = false;

        if (player != null) {
            success = true;
            player.start();
        }

        return success;
    }

    @Override
    public void setVolume(float vol) {
        if (player != null)

            player.setVolume(vol, vol);
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (player != null) {
            isPlaying = player.isPlaying();
        }
        return isPlaying;
    }

    @Override
    protected boolean playSound() {

        // Resetting returns an existing MediaPlayer to its idle state, where setDataSource is
        // allowed again.
        if (player != null)
            player.reset();

        createMediaPlayerIfNeeded();

        boolean success = false;

        try {
            File ref = new File(path);
            // A missing file gives false without touching the player, which stays reset.
            if (!ref.exists()) {
                success = false;
            } else {
                stream = new FileInputStream(ref);
                // The whole file is used: a 5000-byte file gives offset 0 and length 5000.
                player.setDataSource(stream.getFD(), 0, ref.length());
                player.setOnPreparedListener(this);
                player.prepareAsync();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After any failure the field is cleared, so the next call builds a new MediaPlayer.
            player = null;
        }

        return success;
    }

    @Override
    boolean playAssetsSound(AssetFileDescriptor assetDescriptor) {
        // Unlike playSound, this does not reset first; MediaLibrary calls reset before it.
        if (assetDescriptor == null)
            return false;
        createMediaPlayerIfNeeded();

        try {
            FileDescriptor fd = assetDescriptor.getFileDescriptor();
            long offset = assetDescriptor.getStartOffset();
            long length = assetDescriptor.getLength();
            player.setDataSource(fd, offset, length);
            player.setOnPreparedListener(this);
            player.prepareAsync();
            return true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        } catch (IllegalStateException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Error and completion listeners are set once per MediaPlayer, while the prepared listener is
     * set again on each play.
     */
    private void createMediaPlayerIfNeeded() {
        if (player != null)
            return;
        player = new MediaPlayer();
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.reset();
    }

    /* (non-Javadoc)
         * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
         */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The file stream is no longer needed once the player is prepared
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream = null;
        }
        // Playback starts only here, once asynchronous preparation has finished.
        mp.start();
    }

    /* (non-Javadoc)
     * @see com.alvovan.lib.audio.AudioPlayer#finilize()
     */
    @Override
    public void finilize() {
        if (player != null) {
            player.reset();
            player.release();
        }
        player = null;
        // With the listener cleared, no further finish or error notifications are delivered.
        listener = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        notifyListenerException(new Exception("what = " + what + " extra = " + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyListenerFinished();

    }

    @Override
    void reset() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void setLooping(boolean loop) {
        if (player != null) {
            player.setLooping(loop);
        }

    }

}
