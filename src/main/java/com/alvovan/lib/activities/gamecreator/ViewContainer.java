/*
 * Builds the game creator screen and switches it between editing states. The photo grid, side
 * panel and trace canvas are coordinated through the shared TraceViewContainer and
 * SideLayoutContainer instances. switchToState configures the grid and canvas for the requested
 * GameCreatorActivity.State, then swaps the side panel with two chained slide animations. The
 * outgoing layout slides left and, 300 ms after that, the new one slides right and is re-enabled
 * 300 ms after arriving. While any slide or canvas transition runs, isAnimationRunning makes
 * switchToState return false without changing anything.
 */
package com.alvovan.lib.activities.gamecreator;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.shelf.GameCreatorGrid;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

public class ViewContainer {

    private ViewGroup parentView;
    private GameCreatorGrid gridView;
    private LinearLayout.LayoutParams mDrawingAreaLayoutParams;
    private GameCreatorActivity mActivity;
    private LinearLayout mDrawingAreaLayout;
    private Animation slideRightAnimation;
    private ViewGroup viewToAppear;
    private Animation slideLeftAnimation;
    private ViewGroup viewToDisappear;

    /**
     * Both containers are public and are created in the constructor; TraceViewContainer and
     * SideLayoutContainer call back into this object.
     */
    public TraceViewContainer traceContainer;
    public SideLayoutContainer sideLayoutContainer;

    /**
     * These placeholders are replaced in the constructor with dp-based pixel values, once the
     * activity is available to convert them.
     */
    int NORMAL_LEFT_OFFSET = 1;
    int PHOTO_LEFT_OFFSET = 1;
    int QUESTION_AUDIO_LEFT_OFFSET = 1;
    int QUESTION_PATH_LEFT_OFFSET = 1;
    int READING_LEFT_OFFSET = 1;

    /**
     * The drawing area is given a 4:3 width to height ratio in setLayoutParams.
     */
    public static final int WIDTH_RATIO = 4;
    public static final int HEIGHT_RATIO = 3;

    /**
     * Order matters here. The layout must be inflated and set as content before the child
     * containers and setup methods look views up with findViewById.
     */
    ViewContainer(GameCreatorActivity activity) {

        mActivity = activity;
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentView = (ViewGroup) li.inflate(R.layout.game_creator_layout, null, false);
        activity.setContentView(parentView);

        traceContainer = new TraceViewContainer(activity, this);
        sideLayoutContainer = new SideLayoutContainer(activity, this);

        setLayoutParams();

        setupGridView();

        setupAnimations();

        NORMAL_LEFT_OFFSET = (int) Utils.convertDpToPixel(100, activity);
        PHOTO_LEFT_OFFSET = (int) Utils.convertDpToPixel(150, activity);
        QUESTION_AUDIO_LEFT_OFFSET = (int) Utils.convertDpToPixel(150, activity);
        QUESTION_PATH_LEFT_OFFSET = (int) Utils.convertDpToPixel(100, activity);
        READING_LEFT_OFFSET = (int) Utils.convertDpToPixel(150, activity);

    }


    /**
     * Maps the activity's current state to its left offset. PUZZLE and SOUNDBOARD share the
     * QUESTION_SHAPE value, and any state not listed gives 0.
     */
    private int getMinOffset() {
        int minOffset = 0;

        GameCreatorActivity.State currentState = mActivity.getCurrentState();
        switch (currentState) {
            case NORMAL:
                minOffset = NORMAL_LEFT_OFFSET;
                break;
            case PHOTO:
                minOffset = PHOTO_LEFT_OFFSET;
                break;
            case QUESTION_AUDIO:
                minOffset = QUESTION_AUDIO_LEFT_OFFSET;
                break;
            case QUESTION_SHAPE:
                minOffset = QUESTION_PATH_LEFT_OFFSET;
                break;
            case READING:
                minOffset = READING_LEFT_OFFSET;
                break;
            case PUZZLE:
                minOffset = QUESTION_PATH_LEFT_OFFSET;
                break;
            case SOUNDBOARD:
                minOffset = QUESTION_PATH_LEFT_OFFSET;
                break;
            default:
                break;
        }
        return minOffset;
    }


    /**
     * Returns false and leaves the screen unchanged while any slide or trace transition is
     * running, so callers can tell the switch was refused. NORMAL hides the canvas and enables the
     * grid, and every other listed state disables the grid and shows the canvas. Tracing is
     * enabled only for QUESTION_SHAPE, PUZZLE and SOUNDBOARD.
     */
    boolean switchToState(GameCreatorActivity.State state, MutableActivityType activityType, MutableQuestion question) {
        if (isAnimationRunning()) {
            return false;
        }

        switch (state) {
            case NORMAL:
                sideLayoutContainer.updatePlayGameButtonState(mActivity.canPlayGame());
                sideLayoutContainer.setQuestionListAdapter(null);
                traceContainer.hideTraceView();
                enableGrid();
                break;
            case PHOTO:
                disableGrid();
                traceContainer.disableTrace();
                // The background image is made before showTraceView, so the frame rendered for the
                // transition already has it.
                traceContainer.setTraceImageIfNeeded();
                sideLayoutContainer.setQuestionListAdapter(mActivity.createQuestionAdapter());
                traceContainer.showTraceView();
                break;
            case QUESTION_AUDIO:
                sideLayoutContainer.resetBackButtons();
                disableGrid();
                traceContainer.disableTrace();
                traceContainer.setTraceImageIfNeeded();
                // QUESTION_AUDIO reads the outline from the question, so question must be non-null
                // for this state.
                traceContainer.setShapePoints(question.getPoints());
                sideLayoutContainer.setupQuestionSublayouts();
                traceContainer.showTraceView();
                break;
            case QUESTION_SHAPE:
                sideLayoutContainer.resetBackButtons();
                disableGrid();
                traceContainer.enableTrace();
                traceContainer.setTraceImageIfNeeded();
                sideLayoutContainer.setupTraceSublayout();
                traceContainer.showTraceView();
                break;
            case READING:
                sideLayoutContainer.resetBackButtons();
                disableGrid();
                traceContainer.disableTrace();
                traceContainer.setTraceImageIfNeeded();
                traceContainer.showTraceView();
                sideLayoutContainer.updateReadingButton();
                sideLayoutContainer.updateRecordButtonTitle();
                break;
            case PUZZLE:
                sideLayoutContainer.resetBackButtons();
                disableGrid();
                traceContainer.enableTrace();
                traceContainer.setTraceImageIfNeeded();
                // Shapes are loaded from the activity type before the canvas is shown, so the
                // rendered transition frame already contains them.
                traceContainer.processShapesFrom(activityType, true);
                traceContainer.showTraceView();
                sideLayoutContainer.updatePuzzleButton();
                sideLayoutContainer.updateRecordButtonTitle();
                break;
            case SOUNDBOARD:
                sideLayoutContainer.resetBackButtons();
                disableGrid();
                traceContainer.enableTrace();
                traceContainer.setTraceImageIfNeeded();
                traceContainer.processShapesFrom(activityType, true);
                traceContainer.showTraceView();
                sideLayoutContainer.updateSoundboardButton();
                sideLayoutContainer.updateRecordButtonTitle();
                break;

            default:
                break;
        }

        // Runs for every state, including ones the switch leaves unhandled.
        animateViewIn(sideLayoutContainer.getLayoutForState(state));

        return true;
    }


    ViewGroup getParentView() {
        return parentView;
    }

    private void setupGridView() {
        gridView = (GameCreatorGrid) mActivity.findViewById(R.id.movable_grid);
        gridView.setGameAction(new GameCreatorGrid.GameEdit() {

            @Override
            public void selectPhoto(MutablePhoto photo, View view) {
                mActivity.selectPhoto(photo, view);
            }

            @Override
            public void deletePhoto(MutablePhoto photo) {
                mActivity.deletePhoto(photo);
            }
        });
        // Clicks take effect only while the grid is enabled, and only the add-photo tile opens the
        // artist activity. Each clicked view's tag must be a PhotoViewWrapper.
        gridView.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (gridView.isEnabled()) {
                    GameCreatorGridAdapter.PhotoViewWrapper wrapper = (GameCreatorGridAdapter.PhotoViewWrapper) v.getTag();
                    if (wrapper.isAddPhotoView()) {
                        mActivity.openArtistActivity();
                    }
                }
            }
        });
        gridView.setBackgroundColor(Color.LTGRAY);
    }

    void updateGridWithName(final String name) {
        gridView.notifyDataSetChanged();
        EditText editText = gridView.getEditText();
        editText.setText(name);
    }

    private void disableGrid() {
        gridView.setEnabled(false);
    }

    private void enableGrid() {
        gridView.setEnabled(true);
    }

    /**
     * Posts the refresh to the UI thread so it can be called from background threads.
     */
    void updateGridOnUiThread() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateGrid();
            }
        });
    }

    void updateGrid() {
        gridView.notifyDataSetChanged();
    }


    void hideGridView() {
        gridView.setVisibility(View.INVISIBLE);
    }

    void showGridView() {
        gridView.setVisibility(View.VISIBLE);
    }

    void setGridAdapter(GameCreatorGridAdapter gameGridAdapter) {
        gridView.setAdapter(gameGridAdapter);
    }

    boolean isEditMode() {
        return gridView.isEditMode();
    }

    /**
     * The side panel's edit button is updated on every change so it matches the grid's mode.
     */
    void setEditMode(boolean editMode) {
        gridView.setEditMode(editMode);
        sideLayoutContainer.updateEditButtonState();
    }

    /**
     * The integer is mapped to a cover type to colour the whole screen background, and the raw
     * integer is passed on to the side panel.
     */
    void updateUIDueToBookCoverType(final int bookCoverType) {
        BookCoverType.Type type = BookCoverType.typeWithInt(bookCoverType);
        parentView.setBackgroundColor(BookCoverType.colorForType(type));
        sideLayoutContainer.updateUIDueToBookCoverType(bookCoverType);
    }

    String getEnteredGameName() {
        EditText editText = gridView.getEditText();
        Editable nameEditable = editText.getText();
        String name = nameEditable.toString();
        return name;
    }

    void switchEditMode() {
        boolean isInEditMode = isEditMode();
        setEditMode(!isInEditMode);
    }

    private void setLayoutParams() {
        // The width comes from the screen height, and integer division runs first. Example: height
        // 1000 gives 1000/3 = 333, times 4 = 1332 wide, not 1333.
        int screenHeight = UiUtils.getDeviceMetrics(getParentView().getContext()).getHeight();

        int actualHeight = screenHeight;
        int actualWidth = (screenHeight / HEIGHT_RATIO) * WIDTH_RATIO;

        mDrawingAreaLayoutParams = new LinearLayout.LayoutParams(actualWidth, actualHeight);
        mDrawingAreaLayout = (LinearLayout) mActivity.findViewById(R.id.gameCreatorDrawingArea);
        mDrawingAreaLayout.setLayoutParams(mDrawingAreaLayoutParams);
    }

    /**
     * A slide counts as running from start until end. The trace container adds its own fade,
     * resize and render state.
     */
    boolean isAnimationRunning() {
        boolean srAnimatioRunning = slideRightAnimation.hasStarted() && !slideRightAnimation.hasEnded();
        boolean slAnimatioRunning = slideLeftAnimation.hasStarted() && !slideLeftAnimation.hasEnded();
        return srAnimatioRunning || slAnimatioRunning || traceContainer.isResizeAnimationRunning();
    }

    /**
     * With a panel already on screen it slides out first, and its end callback starts the new one.
     * Otherwise the new panel slides straight in.
     */
    private void animateViewIn(ViewGroup viewGroup) {
        viewToAppear = viewGroup;

        if (viewToDisappear != null) {
            viewToDisappear.startAnimation(slideLeftAnimation);
        } else {
            viewToAppear.startAnimation(slideRightAnimation);
        }
    }

    private void setupAnimations() {
        slideLeftAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.hide_to_left);
        slideRightAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.show_to_right);

        slideLeftAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The outgoing panel is disabled as soon as it starts moving, so its buttons
                // cannot be pressed mid-slide.
                UiUtils.setViewGroupEnabled(viewToDisappear, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int maxScroll = (int) Utils.convertDpToPixel(250, mActivity);
                int offset = getMinOffset();
                int scroll = maxScroll - offset;
                if (viewToAppear != null) {
                    // The incoming panel starts 300 ms after the outgoing one finishes.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            viewToAppear.startAnimation(slideRightAnimation);
                        }
                    }, 300);
                }

                viewToDisappear.setVisibility(View.INVISIBLE);
                // Clearing this tells animateViewIn that no panel is on screen until the slide-in
                // ends.
                viewToDisappear = null;
            }
        });

        slideRightAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                viewToAppear.setVisibility(View.VISIBLE);
                // The incoming panel is shown but kept disabled during the slide.
                UiUtils.setViewGroupEnabled(viewToAppear, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The arrived panel becomes the one the next switch will slide out.
                viewToDisappear = viewToAppear;

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Input is re-enabled 300 ms after arrival, together with a refresh of the
                        // play button and side layouts.
                        UiUtils.setViewGroupEnabled(viewToAppear, true);
                        sideLayoutContainer.updatePlayGameButtonState(mActivity.canPlayGame());
                        sideLayoutContainer.updateLayouts();
                    }
                }, 300);

            }
        });
    }
}
