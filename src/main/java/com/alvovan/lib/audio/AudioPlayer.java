package com.alvovan.lib.audio;

import android.content.res.AssetFileDescriptor;

/**
 * An interface for sound playing
 */
public abstract class AudioPlayer {


    /**
     * The interface for listening to the player
     */
    public interface AudioUtilsListener {
        // called when the player finished playing
        void onMediaPlayerFinishPaying(AudioPlayer player);

        // called when there was a player error
        void onMediaPlayerError(AudioPlayer player, Exception e);
    }

    /**
     * The listener may be null; the notify helpers check for that before calling it.
     */
    protected AudioPlayer(AudioUtilsListener lis) {
        super();
        listener = lis;

    }

    protected String path;

    // The listener to listen to this player's state
    protected AudioUtilsListener listener;

    // Sets the sound to a specific file path and plays it
    public boolean playSound(String filePath) {
        // The path is stored before playing, so getPlayingFilePath reports it even when playSound
        // then returns false.
        path = filePath;
        return playSound();
    }

    // Plays the current sound
    protected abstract boolean playSound();

    // Pause the playing
    public abstract boolean pause();

    // resume the sound play
    public abstract boolean resume();

    // Finish the sound player
    public abstract void finilize();

    public abstract void setVolume(float vol);

    public abstract boolean isPlaying();

    // returns the current playing file
    public String getPlayingFilePath() {
        return path;
    }

    /**
     * Plays a sound resource (bundled audio)
     */
    abstract boolean playAssetsSound(AssetFileDescriptor assetFileDescriptor);

    // Stops the player
    abstract void reset();

    abstract public void setLooping(boolean loop);

    // Factory method for player creation
    public static AudioPlayer create(AudioUtilsListener listener) {
        // Always returns a MediaPlayer-backed DefaultAudioPlayer.
        return new DefaultAudioPlayer(listener);
    }

    /**
     * Does nothing when no listener is set, for example after finilize has cleared it.
     */
    protected void notifyListenerFinished() {
        if (listener != null)
            listener.onMediaPlayerFinishPaying(this);
    }

    protected void notifyListenerException(Exception e) {
        if (listener != null)
            listener.onMediaPlayerError(this, e);
    }
}
