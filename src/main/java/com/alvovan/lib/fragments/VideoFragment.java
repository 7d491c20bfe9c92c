/*
 * Plays the video whose URI arrives in the "video_id" argument, optionally limited to a window set
 * with setVideoRange, and serves as the controller's player. Positions and durations given to the
 * controller are measured from the window's start. Once the player is prepared, a background
 * thread updates the controller every 100 ms, pauses the video when progress reaches 1000, and
 * posts the completion listener to the handler unless interrupted. The affine transform, the
 * completion listener and the start offset are read in onViewCreated, so they must be set before
 * it runs. onDestroy releases the player and interrupts the thread.
 */
package com.alvovan.lib.fragments;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.video.controller.VideoControllerView;
import com.alvovan.lib.views.VideoView;

public class VideoFragment extends Fragment implements VideoControllerView.MediaPlayerControl {


    private VideoView.IAlvoVanVideoViewRepresentation mVideoView;
    private VideoControllerView mVideoController;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    /**
     * Holds the start and end of the window in seconds; a null pair, or a side equal to 0, means
     * the start or the end of the whole video.
     */
    private Pair<Float, Float> mVideoRange = null;
    private Float[] affineTransform = null;
    /**
     * Records the playing state that was asked for; updateVideoState applies it once the player is
     * prepared.
     */
    private boolean shouldPlay = true;
    private Thread mTimeframeThread = null;
    /**
     * The Handler is created when the fragment is constructed, and the completion callback is
     * posted through it from the polling thread.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        public void run() {

            boolean interrupted = false;
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The only interrupt comes from onDestroy; it ends the loop and stops the
                    // completion callback from being posted.
                    interrupted = true;
                    break;
                }
                mVideoController.setProgress();
                int progress = mVideoController.getProgress();
                // A controller progress of 1000 or more ends the polling.
                if (progress >= 1000 || mVideoController.getProgress() > 1000)
                    break;
            }

            // The pause runs on the polling thread after both kinds of exit, including an
            // interrupt.
            if (mVideoView != null){
                mVideoView.pause();
            }

            if (!interrupted){
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(null);
                        }
                    }
                });
            }

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Before API 14, a separate layout is inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return inflater.inflate(R.layout.video_fragment_23, container, false);
        }

        return inflater.inflate(R.layout.video_fragment, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        VideoView complexVideoView = (VideoView) getView().findViewById(R.id.videoview);
        // The transform is copied into the view only here, so a later call to setAffineTransform
        // does not reach it.
        complexVideoView.affineTransform = affineTransform;
        mVideoView = complexVideoView.getVideoView();

        Bundle arg = getArguments();
        if (arg != null){
            String videoKey = arg.getString("video_id");
            if ((videoKey != null) && !(videoKey.isEmpty()))
            {
                final Uri videoUri = Uri.parse(videoKey);
                // The start offset is fixed from the range as it is at this moment and passed to
                // setup.
                final int startMillis = getStartMilliseconds();

                mVideoView.setup(videoUri, this, new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The polling thread is created only when the player reports it is
                        // prepared. Playback then starts and seeks to just before the window.
                        mTimeframeThread = new Thread(runnable);
                        mTimeframeThread.start();
                        mVideoView.startVideoPlayback();
                        seekToStart();
                    }
                }, mOnCompletionListener, startMillis);
            }else {
                // A missing or empty key, like missing arguments, hides the video and shows the
                // cannot-play toast.
                errorOccurred();
            }
        }else {
            errorOccurred();
        }
        mVideoController = complexVideoView.getController();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mVideoView != null){
            mVideoView.releaseAllocatedResources();
        }

        // Interrupting makes Thread.sleep throw, which ends the loop without a completion
        // callback.
        if (mTimeframeThread != null) {
            mTimeframeThread.interrupt();
        }

    }

    @Override
    public void errorOccurred() {
        // Requires an attached fragment, because showing the toast needs getActivity() and
        // getResources().
        if (mVideoView != null && isAdded()) {
            mVideoView.hide();
            Log.e("mVideoView", "errorOccurred mVideoView " + mVideoView);
            Toast.makeText(getActivity(), getResources().getString(R.string.cant_play_video), Toast.LENGTH_SHORT).show();
        }
    }

    ////VideoControllerView.MediaPlayerControl implementation
    public void play() {
        Log.e("mVideoView","play mVideoView "+ mVideoView);
        shouldPlay = true;
        updateVideoState();
    }


    /**
     * Does nothing until the player is prepared; until then, shouldPlay only remembers the
     * request.
     */
    private void updateVideoState() {
        if (mVideoView != null && mVideoView.isVideoPrepeared()) {
            if (shouldPlay && !mVideoView.isPlaying()) {
                mVideoView.start();
            }
            if (!shouldPlay && mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // With a range of (5, 12), an actual position of 7500 ms is reported as 2500.
        return mVideoView.getCurrentPosition() - getStartMilliseconds();
    }

    @Override
    public int getDuration() {
        // With a range of (5, 12), the duration is 12000 − 5000 = 7000 ms.
        return  getFinishMilliseconds() -getStartMilliseconds();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void pause() {
        shouldPlay = false;
        updateVideoState();
    }

    @Override
    public void seekTo(int i) {
        // Shifts the seek into the window: with a start of 5 s, a seek to 1000 goes to 6000.
        mVideoView.seekTo(i + getStartMilliseconds());
    }

    @Override
    public void start() {
        mVideoView.start();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }
    ////End of VideoControllerView.MediaPlayerControl implementation

    public int getStartMilliseconds(){
        if(mVideoRange == null || mVideoRange.first == 0){
            return 0;
        }else{
            // For example, a start of 2.5 s becomes 2500 ms.
            return (int) (mVideoRange.first * 1000);
        }
    }
    public void seekToStart(){
        // Seeks to 2 s before the window start, clamped at 0: a start of 5000 seeks to 3000, and a
        // start of 1500 seeks to 0.
        int seekTo = getStartMilliseconds() - 2000;
        if(seekTo < 0){
            seekTo = 0;
        }
        mVideoView.seekTo(seekTo);
    }
    public int getFinishMilliseconds(){
        // With no range, or an end of 0, the window ends at the player's full duration.
        if(mVideoRange == null || mVideoRange.second == 0){
            return mVideoView.getDuration();
        }else{
            return (int) (mVideoRange.second * 1000);
        }
    }
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener){
        // The listener is passed to setup in onViewCreated and is read again by the polling thread
        // when playback finishes.
        this.mOnCompletionListener = onCompletionListener;
        updateVideoState();
    }

    public void setVideoRange(Pair<Float, Float> videoRange){
        // Read on each position, duration and seek call, so a change also affects those later
        // calls.
        mVideoRange = videoRange;
    }
    public Float[] getAffineTransform() {
        return affineTransform;
    }
    public void setAffineTransform(Float[] affineTransform) {
        this.affineTransform = affineTransform;
    }
}
