/*
 * Wraps a video surface in a FrameLayout and picks one of two playback backends at construction: a
 * TextureView that drives its own MediaPlayer on API 14 and later, or the platform VideoView on
 * older versions. Both backends sit behind one interface, so callers only use getVideoView and
 * getController. Callers pass a URI and listeners to setup, then call startVideoPlayback once the
 * prepared listener fires. The texture backend creates its MediaPlayer only when its surface
 * texture becomes available, and it releases the player when the texture is destroyed. A
 * touch-down on the video toggles play and pause and shows the controller held in the outer
 * mController field, which both backends overwrite.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alvovan.lib.video.controller.VideoControllerView;

import java.io.IOException;

/**
 * A custom view to hold the video stuff on it Holds a alvoVan specific
 * presentation interface
 */
public class VideoView extends FrameLayout implements View.OnTouchListener {

    /**
     * Common contract for both backends, so the outer view and its callers can drive either one
     * without knowing which one init built.
     */
    public interface IAlvoVanVideoViewRepresentation {

        public int getCurrentPosition();

        public int getDuration();

        public boolean isPlaying();

        public void pause();

        public void seekTo(int msec);

        public void start();

        public void startVideoPlayback();

        public void hide();

        public void setup(Uri videoURI, VideoControllerView.MediaPlayerControl controllerView, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, int startPoint);

        public void releaseAllocatedResources();

        /**
         * The texture backend returns true only when a MediaPlayer exists and the view is visible;
         * the platform backend checks visibility alone.
         */
        public boolean isVideoPrepeared();
    }

    /**
     * Owns its MediaPlayer and Surface; both stay null until the texture is available and go back
     * to null after releaseAllocatedResources.
     */
    @SuppressLint("NewApi")
    private class AlvoVanTextureView extends TextureView implements IAlvoVanVideoViewRepresentation, MediaPlayer.OnBufferingUpdateListener {
        /**
         * Self reference, set in init only outside edit mode; the video size listener uses it to
         * read and change this view's size and layout params.
         */
        private AlvoVanTextureView mTextureView;

        public AlvoVanTextureView(Context context) {
            super(context);
            init();
        }

        public AlvoVanTextureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public AlvoVanTextureView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            // The edit-mode check keeps the layout editor from wiring touch handling or building a
            // controller.
            if (!isInEditMode()) {
                setOnTouchListener(VideoView.this);
                setupVideoController();
                mTextureView = this;
            }
        }

        /**
         * Replaces the outer, shared mController with a new controller anchored to this view's
         * current parent, then shows it.
         */
        private void setupVideoController() {
            mController = new VideoControllerView(getContext());
            mController.setAnchorView((ViewGroup) getParent());
            mController.show();
        }

        private VideoControllerView.MediaPlayerControl mPlayerControl;
        private MediaPlayer                    mMediaPlayer;
        private Surface                        mSurface;

        @Override
        public void setup( final Uri videoURI, final VideoControllerView.MediaPlayerControl controllerView, final MediaPlayer.OnPreparedListener preparedListener, final MediaPlayer.OnCompletionListener completionListener, int startPoint) {
            mPlayerControl = controllerView;
            mController.setMediaPlayer(mPlayerControl);
            setSurfaceTextureListener(new SurfaceTextureListener() {
            	// Per-listener flag, so the layout is computed only on the first video size
            	// report; later size changes keep that first layout.
            	private boolean mResized = false;
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Frees the player and the Surface first; returning true then lets the
                    // TextureView release the SurfaceTexture itself.
                    releaseAllocatedResources();
                    return true;
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    mSurface = new Surface(surface);
                    try {
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(getContext(), videoURI);
                        mMediaPlayer.setSurface(mSurface);
                        // Preparation runs asynchronously: this returns at once, and
                        // preparedListener is told later when the player can start.
                        mMediaPlayer.prepareAsync();
                        mMediaPlayer.setOnBufferingUpdateListener(AlvoVanTextureView.this);
                        mMediaPlayer.setOnCompletionListener(completionListener);
                        mMediaPlayer.setOnPreparedListener(preparedListener);
                        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                // Reads the view's size when the callback runs, so the values
                                // reflect the current layout.
                                int parentwidth = mTextureView.getWidth(); // view width
                                int parentheight = mTextureView.getHeight(); // view height
                                resize(width, height, parentwidth, parentheight);
                            }

                            // Requires the parent to be a FrameLayout whose own parent is a
                            // RelativeLayout; otherwise the casts below throw ClassCastException.
                            private void resize(int width, int height, int parentwidth, int parentheight) {
                            	if (!mResized) {
	                            	mResized = true;
	                            	int topMargin = 0;
	                            	int leftMargin = 0;
	                            	int newWidth;
	                            	int newHeight;
	                            	
		                            // With at least six entries, entries 0 and 3 scale width and
		                            // height and entries 4 and 5 shift left and top; the rest are
		                            // ignored. Example: a 640x360 video gives an initialHeight of
		                            // 527 / 1.777… = 296.4; scales of 1.5 and 2.0 give 790 by 592.
		                            if (affineTransform != null && affineTransform.length >= 6) {
		                            	// fixed base width, height follows the video's aspect ratio
		                            	final float initialWidth = 527.0F;
		                            	float initialHeight = initialWidth / ((float) width / height);
		                            	
			                            topMargin = affineTransform[5].intValue();
			                            leftMargin = affineTransform[4].intValue();
		                            	newWidth = (int) (initialWidth * affineTransform[0]);
		                            	newHeight = (int) (initialHeight * affineTransform[3]);
			                        } else {
			                        	// Fits the video inside the view while keeping its aspect
			                        	// ratio, by dividing both sides by the larger ratio.
			                        	// Example: a 1920x1080 video in a 960x720 view gives
			                        	// ratios 2.0 and 1.5, so the result is 960x540.
			                        	float xaspect = (float) width / parentwidth;
			                            float yaspect = (float) height / parentheight;
			                            float max = Math.max(xaspect, yaspect);
			                            newWidth = (int) (width / max);
			                            newHeight = (int) (height / max);
			                        }
		                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
		                            FrameLayout frameLayout = (FrameLayout)mTextureView.getParent();
		                            RelativeLayout container = (RelativeLayout) frameLayout.getParent();
		                            layoutParams.width = newWidth;
		                            layoutParams.height = newHeight;
		                            
		                            RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
		                            // Centres the frame within the container, then adds the
		                            // transform offset. Example: a 1080-high container and a
		                            // newHeight of 540 give 270 plus topMargin.
		                            frameLayoutParams.topMargin = (container.getHeight() - newHeight) / 2 + topMargin;
		                            frameLayoutParams.leftMargin = (container.getWidth() - newWidth) / 2 + leftMargin;
		                            mController.setNewWidth(newWidth);
		                            // This visibility change is what isVideoPrepeared reads on
		                            // this backend.
		                            mTextureView.setVisibility(VISIBLE);
		                            mTextureView.requestLayout();                            	
                            	}                            	
                            }
                        });
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer arg0, int what, int extra) {
                                if (mPlayerControl != null) {
                                    mPlayerControl.errorOccurred();
                                }
                                return true;
                            }
                        });
                        // Replaces the shared controller again, bound to the passed control;
                        // startVideoPlayback anchors it and shows it later.
                        mController = new VideoControllerView(getContext());
                        mController.setMediaPlayer(controllerView);
                    } catch (IllegalArgumentException e) {
                        if (mPlayerControl != null) {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        if (mPlayerControl != null) {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        if (mPlayerControl != null) {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    } catch (IOException e) {
                        if (mPlayerControl != null) {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    }
                }
            });
            setOnTouchListener(VideoView.this);
        }

        @Override
        public void releaseAllocatedResources() {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }

        @Override
        public void startVideoPlayback() {
            // The controller is anchored here because the view now has a parent. This requires the
            // player to exist.
            mController.setAnchorView((ViewGroup) getParent());
            mController.show();
            mMediaPlayer.start();
        }

        @Override
        public int getCurrentPosition() {
            return mMediaPlayer.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return mMediaPlayer.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
        }

        @Override
        public void pause() {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }
        }

        @Override
        public void seekTo(int msec) {
            mMediaPlayer.seekTo(msec);
        }

        @Override
        public void start() {
            // Unlike startVideoPlayback, this tolerates a missing player and catches the
            // IllegalStateException that MediaPlayer throws when started in the wrong state.
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        }

        @Override
        public boolean isVideoPrepeared() {
            // Requires both a player and visibility; the view becomes visible only in the first
            // video size callback.
            return mMediaPlayer == null ? false : getVisibility() == VISIBLE;
        }

        @Override
        public void hide() {
            this.setVisibility(View.GONE);
        }

    }

    /**
     * An internal private class to presents videoview
     */
    private class AlvoVanVideoView extends android.widget.VideoView implements IAlvoVanVideoViewRepresentation {

        /**
         * Kept so the error listener can report failures to the caller's control.
         */
        private VideoControllerView.MediaPlayerControl mPlayerControl;

        public AlvoVanVideoView(Context context) {
            super(context);
            init();
        }

        public AlvoVanVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public AlvoVanVideoView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            if (!isInEditMode()) {
                // Puts this SurfaceView's surface above its window, so the video draws over
                // sibling views.
                setZOrderOnTop(true);
                setOnTouchListener(VideoView.this);
                setupVideoController();
            }
        }

        private void setupVideoController() {
            mController = new VideoControllerView(getContext());
            mController.setAnchorView((ViewGroup) getParent());
            mController.show();
        }

        @Override
        public void startVideoPlayback() {

            // Shows the controller without re-anchoring it, using whatever anchor it was given
            // before.
            mController.show();
            start();
        }

        @Override
        public boolean isVideoPrepeared() {
            return this.getVisibility() == VISIBLE;
        }

        @Override
        public void setup( Uri videoURI, VideoControllerView.MediaPlayerControl controllerView, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, int startPoint) {
            // The platform VideoView manages the surface and preparation itself, so this only
            // hands it the URI and the listeners.
            setVideoURI(videoURI);
            setOnCompletionListener(completionListener);
            setOnPreparedListener(preparedListener);
            mPlayerControl = controllerView;
            setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer arg0, int what, int extra) {

                    if (mPlayerControl != null) {
                        mPlayerControl.errorOccurred();
                    }
                    return true;
                }

            });
            mController = new VideoControllerView(getContext());
            mController.setMediaPlayer(controllerView);
        }

        /**
         * Nothing is freed here; the platform VideoView holds its player internally.
         */
        @Override
        public void releaseAllocatedResources() {

        }

        @Override
        public void hide() {
            this.setVisibility(View.GONE);
        }

    }

    /**
     * Holds whichever backend init built; it is also added as this layout's only child.
     */
    private IAlvoVanVideoViewRepresentation mVideoView;
    /**
     * Shared by both backends, which overwrite it in init and setup; onTouch and getController use
     * the latest one.
     */
    private VideoControllerView             mController;
    /**
     * Read only on the first video size report, so it must be set before then to take effect; null
     * or fewer than six entries means fit-to-view.
     */
    public Float[]                          affineTransform;

    public IAlvoVanVideoViewRepresentation getVideoView() {
        return mVideoView;
    }
    
    public VideoControllerView getController() {
        return mController;
    }

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // TextureView needs API 14, so older devices fall back to the SurfaceView-based platform
        // VideoView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mVideoView = new AlvoVanTextureView(getContext());
        } else {
            mVideoView = new AlvoVanVideoView(getContext());
        }
        this.addView((View) mVideoView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only a touch-down toggles playback, while the controller is shown for every event passed
        // in. Returning false leaves the view's own touch handling in play.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();

            } else {
                mVideoView.start();
            }
        }
        mController.show();
        return false;

    }

}
