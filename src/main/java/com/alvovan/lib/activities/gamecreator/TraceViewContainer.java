/*
 * Sits between the game creator screen and its TraceView, which is the large canvas for photos,
 * traced shapes and puzzles, and animates that canvas in and out of view. showTraceView and
 * hideTraceView either switch visibility at once or, when a source view has been set with
 * setViewToAnimateFrom, start a RenderTask that renders the current frame off the UI thread. The
 * task then hands the bitmap to animateShowTraceView or animateHideTraceView, which play it on a
 * separate overlay ImageView. The fields rmAnimation and renderTask stay non-null while such a
 * transition is in progress, and isResizeAnimationRunning reports this so ViewContainer can refuse
 * state switches until it finishes.
 */
package com.alvovan.lib.activities.gamecreator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.animation.ResizeMoveAnimation;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.TraceView;

import java.util.List;

public class TraceViewContainer {
    private GameCreatorActivity activity;
    private ViewContainer viewContainer;
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;
    private ResizeMoveAnimation rmAnimation;
    private ImageView animatingImageView;
    private TraceView traceView;
    private RelativeLayout relativeLayout;
    private View viewToAnimateFrom;
    private Rect animateRect;
    private RenderTask renderTask;

    public TraceViewContainer(GameCreatorActivity activity, ViewContainer viewContainer) {
        this.activity = activity;
        this.viewContainer = viewContainer;
        setupTraceView();
    }

    void setupTraceView() {
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        // Clipping children keeps the overlay image inside the play frame while it is resized and
        // moved.
        relativeLayout = (RelativeLayout) activity.findViewById(R.id.play_frame_layout);
        relativeLayout.setClipChildren(true);
        animatingImageView = (ImageView) activity.findViewById(R.id.trace_image_view);
        traceView = (TraceView) activity.findViewById(R.id.background_player_layout);
        // Tracing changes refresh the side panel's trace controls, and shape edit requests open
        // the activity's edit popover.
        traceView.setTraceViewListener(new TraceView.TraceViewListener() {
            @Override
            public void traceChanged() {
                viewContainer.sideLayoutContainer.setupTraceSublayout();
            }

            @Override
            public void editShape(MutableShapeState shapeState) {
                activity.showEditShapePopover(shapeState);
            }
        });
    }

    void processShapesFrom(MutableActivityType action, boolean needsProcessing) {
        traceView.processShapesFrom(action, needsProcessing);
    }

    void startTraceAnimation() {
        traceView.startAnimation();
    }

    void disableTrace() {
        traceView.setEnabled(false);
    }

    void enableTrace() {
        traceView.setEnabled(true);
    }

    /**
     * The background bitmap is created lazily at the TraceView's current size, so repeated state
     * switches reuse the same image until hideTraceView clears it.
     */
    void setTraceImageIfNeeded() {
        if (traceView.getBackgroundImage() == null) {
            traceView.setBackgroundImage(activity.getBitmapFor(traceView.getWidth(), traceView.getHeight()));
        }
    }

    void setShapePoints(List<Point> shapePoints) {
        traceView.setShapePoints(shapePoints);
    }

    boolean isTraceAnimating() {
        return traceView.isAnimating();
    }

    boolean hasTracedShape() {
        return traceView.hasShape();
    }

    /**
     * Bundles the traced outline points with the rendered shape image, read together from the
     * TraceView.
     */
    Pair<List<Point>, Bitmap> getTraceResult() {
        return new Pair<List<Point>, Bitmap>(traceView.getShapePoints(), traceView.getShapeImage());
    }


    void shapeChanged(MutableShape mSelectedShape) {
        traceView.shapeChanged(mSelectedShape);
    }

    void cleanTraceShape() {
        traceView.cleanShape();
    }

    /**
     * Gives the overlay image and the TraceView the same size as the game rectangle, so the
     * overlay can stand in for the canvas during transitions. Only the overlay gets the 5 dp top
     * margin.
     */
    void setupTraceSize(Rect gameRect) {
        int padding = (int) Utils.convertDpToPixel(5, activity);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatingImageView.getLayoutParams();
        params.width = gameRect.width();
        params.height = gameRect.height();
        params.topMargin = padding;

        animatingImageView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) traceView.getLayoutParams();
        params.width = gameRect.width();
        params.height = gameRect.height();

        traceView.setLayoutParams(params);
    }

    /**
     * Any running TraceView animation is cancelled first, even when the view is already visible.
     */
    void showTraceView() {
        traceView.cancelAnimation();

        if (traceView.getVisibility() != View.VISIBLE) {
            // Points are cleared before the frame is rendered, so the snapshot used for the
            // transition has no leftover outline.
            traceView.setShapePoints(null);
            traceView.setDrawDim(activity.shouldDrawDim());
            // The overlay transition needs the screen position of the source view, so without one
            // the canvas just appears and the grid is hidden at once.
            if (viewToAnimateFrom != null) {
                renderTask = new RenderTask();
                // The true argument makes RenderTask call animateShowTraceView once the render is
                // done.
                renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            } else {
                traceView.setVisibility(View.VISIBLE);
                viewContainer.hideGridView();
            }
        }
    }


    /**
     * Runs on the UI thread from RenderTask.onPostExecute. It computes the source view's content
     * box relative to the play frame and stores it in animateRect, which animateHideTraceView
     * reuses later. It then fades the overlay in and chains the resize-move animation after it.
     */
    private void animateShowTraceView(Bitmap render) {
        int[] locationTile = new int[2];
        int[] locationParent = new int[2];

        viewToAnimateFrom.getLocationOnScreen(locationTile);
        relativeLayout.getLocationOnScreen(locationParent);

        int paddingLeft = viewToAnimateFrom.getPaddingLeft();
        int paddingRight = viewToAnimateFrom.getPaddingRight();
        int paddingTop = viewToAnimateFrom.getPaddingTop();
        int paddingBottom = viewToAnimateFrom.getPaddingBottom();

        // Screen coordinates are converted to play frame coordinates, and the padding is removed
        // so only the content area is covered. Example: tile at (300,200), frame at (100,50), all
        // padding 4, size 120x90 gives left 204, top 154, right 320 and bottom 240.
        int left = locationTile[0] - locationParent[0] + paddingLeft;
        int top = locationTile[1] - locationParent[1] + paddingTop;

        animateRect = new Rect(left, top,
                left + viewToAnimateFrom.getWidth() - paddingRight,
                top + viewToAnimateFrom.getHeight() - paddingBottom);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatingImageView.getLayoutParams();
        params.leftMargin = animateRect.left;
        params.topMargin = animateRect.top;
        // Right and bottom are treated as inclusive, so the example above gives a width of
        // 320-204+1 = 117.
        params.width = animateRect.right - animateRect.left + 1;
        params.height = animateRect.bottom - animateRect.top + 1;

        animatingImageView.setImageBitmap(render);

        // Both the trace bounds and animateRect are passed, and animateHideTraceView passes the
        // same two rectangles in the opposite order.
        rmAnimation = new ResizeMoveAnimation(animatingImageView,
                traceView.getLeft(),
                traceView.getTop(),
                traceView.getRight(),
                traceView.getBottom(),
                animateRect.left,
                animateRect.top,
                animateRect.right,
                animateRect.bottom
        );

        rmAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The real canvas is shown under the overlay before the overlay is removed, so the
                // swap is not visible.
                traceView.setVisibility(View.VISIBLE);
                // The busy fields stay set for these 400 ms, so isResizeAnimationRunning still
                // reports true until the overlay is hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animatingImageView.setVisibility(View.INVISIBLE);
                        viewContainer.hideGridView();
                        rmAnimation = null;
                        renderTask = null;
                    }
                }, 400);
            }
        });
        rmAnimation.setDuration(SCALE_ANIMATION_SPEED);
        rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // The resize-move animation starts only when the fade-in ends. A full show therefore takes
        // 300 + 300 + 400 ms before the state is free again.
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
                // bringToFront puts the overlay above the TraceView and grid while it animates.
                animatingImageView.setVisibility(View.VISIBLE);
                animatingImageView.bringToFront();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                animatingImageView.startAnimation(rmAnimation);
            }
        });
        fadeInAnimation.setDuration(SCALE_ANIMATION_SPEED);
        fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        animatingImageView.startAnimation(fadeInAnimation);
    }

    void hideTraceView() {
        // The check runs for both VISIBLE and GONE, so a canvas that is already invisible is left
        // untouched.
        if (traceView.getVisibility() != View.INVISIBLE) {
            traceView.cancelAnimation();
            traceView.setShapePoints(null);
            // The grid is refreshed before it is shown again, so changes made while editing appear
            // when the canvas shrinks away.
            viewContainer.updateGrid();
            if (viewToAnimateFrom != null) {
                renderTask = new RenderTask();
                // The false argument sends the rendered bitmap to animateHideTraceView. That
                // method reads animateRect, which only animateShowTraceView assigns.
                renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            } else {
                viewContainer.showGridView();
                traceView.setVisibility(View.INVISIBLE);
                traceView.setBackgroundImage(null);
            }
            // Runs in both branches and passes a null activity type to the TraceView once the hide
            // has started.
            traceView.processShapesFrom(null, true);
        }
    }


    /**
     * Renders the TraceView's current frame on the thread pool, then picks the show or hide
     * animation on the UI thread from the Boolean passed to executeOnExecutor.
     */
    private class RenderTask extends AsyncTask<Boolean, Void, Bitmap> {
        boolean shouldShow = false;

        @Override
        protected Bitmap doInBackground(Boolean... params) {
            // With no argument shouldShow stays false, and the result goes to the hide animation.
            if (params.length > 0) shouldShow = params[0];
            Bitmap render = traceView.renderCurrentFrame(true);
            return render;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (shouldShow) {
                animateShowTraceView(result);
            } else {
                animateHideTraceView(result);
            }
        }
    }

    /**
     * Resizes and moves the overlay between the canvas bounds and the stored tile rectangle, the
     * reverse of the show animation, then fades the overlay out.
     */
    private void animateHideTraceView(Bitmap render) {
        animatingImageView.setImageBitmap(render);
        rmAnimation = new ResizeMoveAnimation(animatingImageView,
                animateRect.left,
                animateRect.top,
                animateRect.right,
                animateRect.bottom,
                traceView.getLeft(),
                traceView.getTop(),
                traceView.getRight(),
                traceView.getBottom()
        );

        rmAnimation.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
                // The grid is made visible under the overlay as soon as the shrink starts.
                viewContainer.showGridView();
                animatingImageView.setVisibility(View.VISIBLE);
                animatingImageView.bringToFront();
                // The 10 ms delay lets the overlay, now in front, be drawn before the canvas under
                // it is hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        traceView.setVisibility(View.INVISIBLE);
                    }
                }, 10);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatingImageView.setVisibility(View.INVISIBLE);
                        // The overlay bitmap is released only after the fade-out, so the last
                        // frame stays visible while fading.
                        animatingImageView.setImageBitmap(null);
                    }
                });
                fadeOutAnimation.setDuration(SCALE_ANIMATION_SPEED);
                fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                animatingImageView.startAnimation(fadeOutAnimation);
                traceView.setBackgroundImage(null);
                // The busy fields are cleared while the fade-out is still playing.
                // isResizeAnimationRunning still covers that time through fadeOutAnimation's own
                // started and ended state.
                rmAnimation = null;
                renderTask = null;
            }
        });
        rmAnimation.setDuration(SCALE_ANIMATION_SPEED);
        rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animatingImageView.startAnimation(rmAnimation);
    }

    boolean isResizeAnimationRunning() {
        // A loaded animation counts as running from start until end. The fields are non-null from
        // RenderTask creation until the end callbacks clear them.
        boolean faIsRunning = (fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded());
        boolean foIsRunning = (fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded());

        boolean rmIsRunning = (rmAnimation != null || renderTask != null);
        return faIsRunning || foIsRunning || rmIsRunning;
    }

    public void setViewToAnimateFrom(View view) {
        viewToAnimateFrom = view;
    }

    public TraceView getTraceView() {
        return traceView;
    }

    /**
     * Shared duration of the fade-in, resize-move and fade-out steps.
     */
    public static final int SCALE_ANIMATION_SPEED = 300;    //ms
}
