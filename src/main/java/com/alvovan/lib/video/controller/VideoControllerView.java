/*
 * Inflates a play/pause button and a 0..1000 seek bar. show adds the view to the bottom of an
 * anchor and hide removes it, and each show schedules the hide 3 seconds later. The player is
 * reached only through MediaPlayerControl: the button toggles start and pause, dragging the bar
 * seeks, and setProgress maps the player position onto the bar. Nothing shows before
 * setAnchorView, and the bar stays put before setMediaPlayer.
 */
package com.alvovan.lib.video.controller;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.alvovan.lib.R;

/**
 * Media controller shown over the video: play/pause button and a progress bar (0..1000) of the played range.
 * The progress may be updated from any thread.
 */
public class VideoControllerView extends FrameLayout {

	/**
	 * Of these methods, the view itself calls only start, pause, isPlaying, getDuration,
	 * getCurrentPosition, seekTo and canSeekForward.
	 */
	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
		void errorOccurred();
	}

	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int MAX_PROGRESS = 1000;

	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	private SeekBar mProgress;
	private ImageButton mPauseButton;
	/**
	 * Volatile so getProgress on another thread sees the value setProgress last wrote.
	 */
	private volatile int mCurrentProgress = 0;
	private boolean mShowing = false;
	/**
	 * Bound to the thread that builds the view, so the delayed hide runs there.
	 */
	private Handler mHandler = new Handler();

	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public VideoControllerView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mProgress.setMax(MAX_PROGRESS);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags seek; changes made by setProgress arrive with fromUser false and
				// are ignored. Any seek, backwards too, is gated on canSeekForward.
				if (fromUser && mPlayer != null && mPlayer.canSeekForward()) {
					// Long math keeps duration times progress from overflowing int; e.g. bar 250
					// on a 200,000 ms video seeks to 50,000 ms.
					mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / MAX_PROGRESS));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Auto-hide is cancelled while the user drags, and the show() on release restarts
				// the timer.
				mHandler.removeCallbacks(mHideRunnable);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				show();
			}
		});
		mPauseButton = (ImageButton) findViewById(R.id.play_button);
		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer == null) {
					return;
				}
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				show();
			}
		});
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	public void setAnchorView(ViewGroup view) {
		// Hiding first detaches the view from the old anchor before the new one is stored.
		hide();
		mAnchor = view;
	}

	public void setNewWidth(int width) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.width = width;
			setLayoutParams(params);
		}
	}

	public void show() {
		if (mAnchor == null) {
			return;
		}
		// The flag keeps the view from being added twice, which would fail because a view can have
		// only one parent.
		if (!mShowing) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			mAnchor.addView(this, params);
			mShowing = true;
		}
		setProgress();
		// Removing before posting restarts the 3-second countdown on every show.
		mHandler.removeCallbacks(mHideRunnable);
		mHandler.postDelayed(mHideRunnable, DEFAULT_TIMEOUT);
	}

	public void hide() {
		if (mShowing && mAnchor != null) {
			mAnchor.removeView(this);
		}
		mShowing = false;
	}

	public int setProgress() {
		if (mPlayer == null) {
			return 0;
		}
		int duration = mPlayer.getDuration();
		int position = mPlayer.getCurrentPosition();
		int progress = 0;
		if (duration > 0) {
			// E.g. position 45,000 of 180,000 ms gives 250; a position past the end or negative is
			// clamped, and a zero duration leaves 0.
			progress = (int) Math.max(0, Math.min(MAX_PROGRESS, (long) MAX_PROGRESS * position / duration));
		}
		mCurrentProgress = progress;
		mProgress.setProgress(progress);
		// Returns the player position in milliseconds, not the bar value.
		return position;
	}

	public int getProgress() {
		return mCurrentProgress;
	}
}
