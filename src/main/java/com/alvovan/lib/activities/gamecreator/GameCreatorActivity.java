/*
 * Runs the game editor screen. It loads an existing game or starts a new one and shows its photos
 * in a grid. The user picks an engine for each photo (questions, reading, puzzle or soundboard),
 * records and plays audio for questions, answers, wrong answers, activities and traced shapes, and
 * then saves, shares or previews the game. Each screen change goes through a State value handed to
 * ViewContainer, while the mSelected fields hold the photo, question, activity and shape that the
 * record, play, trace and popover methods act on. Recording and playback share currentRecordType
 * and currentPlayType: a tap sets the type, a switch method toggles start or stop, and a
 * one-second handler timer caps each recording. Saving runs in a background task only when the
 * game is ready and changed, and then runs the caller's action, which may finish with a result,
 * share, or wait for loading and launch the subclass's play activity.
 */
package com.alvovan.lib.activities.gamecreator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorviren.mp3.Mp3Record;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popovers.ChooseEnginePopover;
import com.alvovan.lib.views.popovers.EditShapePopover;
import com.alvovan.lib.views.popovers.MusicPopover;
import com.alvovan.lib.views.popovers.PopoverView;
import com.alvovan.lib.views.popovers.PuzzleSettingsPopover;
import com.alvovan.lib.views.popovers.ReadingSettingsPopover;
import com.alvovan.lib.views.popovers.SoundboardSettingsPopover;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract: subclasses supply the play and artist activity classes, and the activity listens for
 * login only while resumed.
 */
@SuppressLint("NewApi")
public abstract class GameCreatorActivity extends BaseActivity implements LoginStatusListener {
    /**
     * Photo being edited, set by photoTapped; the show, question and drag methods dereference it
     * without a null check, so they rely on a photo having been tapped first.
     */
    private MutablePhoto mSelectedPhoto = null;
    /**
     * Question being edited, or null; cleared whenever the screen switches to State.NORMAL.
     */
    private MutableQuestion mSelectedQuestion = null;
    /**
     * Reading, puzzle or soundboard activity being edited, or null; also cleared on State.NORMAL.
     * Recording refuses to start or stop when both this and mSelectedQuestion are null.
     */
    private MutableActivityType mSelectedActivityType = null;
    /**
     * Shape whose audio the shape popover records or plays; set when that starts and not cleared
     * by State.NORMAL.
     */
    private MutableShape mSelectedShape = null;

    /**
     * Last state that ViewContainer accepted; it changes only when viewContainer.switchToState
     * reports success.
     */
    private State currentState = State.NORMAL;
    /**
     * Target of the current or next recording; UNDEFINED means none is in progress, and it is
     * reset to UNDEFINED every time a recording stops.
     */
    private AudioType currentRecordType = AudioType.UNDEFINED;
    /**
     * What is playing; set before playback starts and reset to UNDEFINED when playback is paused,
     * finishes or fails.
     */
    private AudioType currentPlayType = AudioType.UNDEFINED;
    /**
     * One recorder serves every AudioType, so only one recording can run at a time.
     */
    private Mp3Record recorder = new Mp3Record();
    /**
     * Seconds elapsed in the current recording; reset to 0 at start and advanced once per tick of
     * recordTimerRunnable.
     */
    private int secondsCounter = 0;
    /**
     * Both callbacks clear currentPlayType and refresh the audio buttons so play can be tapped
     * again, and they tell the shape popover that playback ended.
     */
    private AudioPlayer audioPlayer = AudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
        @Override
        public void onMediaPlayerFinishPaying(AudioPlayer audioUtils) {
            currentPlayType = AudioType.UNDEFINED;
            viewContainer.sideLayoutContainer.updateAudioButtons();

            if (editShapePopover != null) {
                editShapePopover.playStopped();
            }
        }

        @Override
        public void onMediaPlayerError(AudioPlayer audioUtils, Exception exception) {
            // Errors are only logged; the UI is then reset the same way as after a normal finish.
            exception.printStackTrace();

            currentPlayType = AudioType.UNDEFINED;
            viewContainer.sideLayoutContainer.updateAudioButtons();

            if (editShapePopover != null) {
                editShapePopover.playStopped();
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so the timer runnable posted
     * here runs on the UI thread and may update views.
     */
    final Handler recordHandler = new Handler();

    private FragmentActivity mActivityContext;
    private GameCreatorGridAdapter gameGridAdapter;
    ViewContainer viewContainer;
    /**
     * Anchor view of the last grid selection; the engine chooser popover animates from it.
     */
    private View viewToAnimateFrom;
    /**
     * Most recent popover other than the shape popover; back handling and hasActivePopover check
     * whether it is still attached to a parent.
     */
    private PopoverView activePopover;
    /**
     * Background music choices; on save, the first entry with isSelected set is written to the
     * album.
     */
    private List<BackgroundMusic.MusicFile> music;
    /**
     * Shape popover while it is shown, otherwise null; the recording and timer code updates its
     * label and animation only when it is non-null.
     */
    private EditShapePopover editShapePopover;


    @Override
    public ViewGroup parentView() {
        return viewContainer.getParentView();
    }

    /**
     * Returns the activity class which we will be using to raise the "play activity".
     *
     * @return A subclass of PlayGameActivity, that runs our game
     */
    protected abstract Class<? extends PlayGameActivity> playActivityClass();

    /**
     * Paired with onPause so this activity receives login events only while it is visible, letting
     * onLogin retry a share.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LoginManager.getInstance().registerListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LoginManager.getInstance().unRegisterListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MutableGame game = null;
        super.onCreate(savedInstanceState);
        mActivityContext = this;
        // The container must exist before switchToState below delegates to it; that call leaves
        // audio alone because currentRecordType is still UNDEFINED.
        viewContainer = new ViewContainer(this);

        switchToState(State.NORMAL);

        final MutableGame loadingGame;
        Bundle extras = getIntent().getExtras();
        // A path in the GAME_TO_EDIT extra means an existing game is being edited; without it, the
        // adapter created later makes a new game.
        String gameToEditPath =
                extras == null ? null : extras.getString(GameCreatorActivity.GAME_TO_EDIT);
        if (gameToEditPath != null) {
            loadingGame = MutableGame.editGameWithPath(gameToEditPath);
            game = loadingGame;
            // The spinner stays until the album is loaded. Cancelling it with back (touching
            // outside does not cancel) abandons the edit and finishes the activity.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    cancelLoadingGame(loadingGame);
                }
            });

            // The observer removes itself on the first update that finds the album loaded, so the
            // UI refresh runs once; runOnUiThread keeps the view changes on the main thread.
            loadingGame.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (loadingGame.getAlbum() != null && loadingGame.getAlbum().isLoaded()) {
                        loadingGame.deleteObserver(this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Restores the saved music selection, then fills in the name,
                                // cover and play button state from the loaded game.
                                updateMusicList(loadingGame);
                                viewContainer.updateGridWithName(loadingGame.getName());
                                viewContainer.updateUIDueToBookCoverType(
                                        gameGridAdapter.getGame().getCoverType());
                                viewContainer.sideLayoutContainer
                                        .updatePlayGameButtonState(canPlayGame());
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            });
        }

        // The music list must exist before updateMusicList and saveGameIfNeeded iterate it.
        music = BackgroundMusic.createListOfMusic(this);

        // game is still null for a new game, which selects the adapter constructor that creates
        // one.
        setupGameGridAdapter(game);

        viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());

        //handle image sent from Album Activity
        if (getIntent().getData() != null) {
            String photoPath = Utils.getRealPathFromURI(getIntent().getData(), this);
            gameGridAdapter.addBitmap(ImageUtils.getRotatedBitmapFromFile(photoPath));
        }

        viewContainer.updateGridOnUiThread();
    }

    /**
     * Sets a random background music in case of default
     *
     * @param musicFile Music file name
     */
    private void setRandomDefaultBackgroundSound(String musicFile) {
        // Acts only when no music file is given and the list is non-empty, and marks one entry
        // selected. Example: with 5 entries and Math.random() returning 0.437, 437 % 4 = 1 selects
        // the second entry.
        if (musicFile == null && music != null && !music.isEmpty()) {
            int num = (int) (Math.random() * 1000) % (music.size() - 1);

            music.get(num).setSelected(true);
        }
    }

    /**
     * Shows the shape editing popover.
     *
     * @param bubbleState The state of the shape to edit
     */
    void showEditShapePopover(final MutableShapeState bubbleState) {
        // Routes the popover's actions back here: deleting or linking a shape redraws the trace
        // shapes, and stop ends whichever of recording or playback is active.
        EditShapePopover.EditShapeListener listener = new EditShapePopover.EditShapeListener() {
            @Override
            public void shapeDeleted() {
                viewContainer.traceContainer.processShapesFrom(mSelectedActivityType, false);
            }

            @Override
            public void shapeLinked() {
                viewContainer.traceContainer.processShapesFrom(mSelectedActivityType, false);
            }

            @Override
            public void stop(MutableShapeState shapeState) {
                if (isRecording()) {
                    GameCreatorActivity.this.switchRecordingAudio();
                } else {
                    GameCreatorActivity.this.switchCurrentAudioPlay();
                }
            }

            @Override
            public void startRecording(MutableShapeState shapeState) {
                // The shape is stored before toggling so switchRecordingAudio knows whose
                // recording path to use.
                mSelectedShape =
                        shapeState.getShape(); //TODO revisit, should only do this when done recording.
                currentRecordType = AudioType.SHAPE;
                switchRecordingAudio();
            }

            @Override
            public void startPlaying(MutableShapeState shapeState) {
                mSelectedShape = shapeState.getShape(); //TODO ibid
                // As with recording, the shape is stored first so switchCurrentAudioPlay plays
                // this shape's first recording.
                currentPlayType = AudioType.SHAPE;
                switchCurrentAudioPlay();
            }

            @Override
            public boolean isPlaying() {
                return audioPlayer.isPlaying();
            }

            @Override
            public boolean isRecording() {
                return recorder.isRecording();
            }
        };

        // The popover is placed at the trace view's location plus the shape's top right point and its trace offset.
        int[] tempLocation = new int[2];
        viewContainer.traceContainer.getTraceView().getLocationInWindow(tempLocation);
        float pathScale = viewContainer.traceContainer.getTraceView().getPathScale();
        Point shapeRightPoint = bubbleState.getTopRightPoint();
        float shapeX = shapeRightPoint.getIntX();
        float shapeY = shapeRightPoint.getIntY();
        double traceOffsetX = bubbleState.getTranslate()[0] * pathScale;
        double traceOffsetY = bubbleState.getTranslate()[1] * pathScale;
        // Only the translate is scaled. Example: trace view at window (0, 80), path scale 2,
        // top-right point (100, 50) and translate (10, 20) give x = 100 + 20 + 0 = 120 and y = 50
        // + 40 + 80 = 170, so the rect spans (120,170) to (150,200).
        int rectCenterX = (int) (shapeX + traceOffsetX + tempLocation[0]);
        int rectCenterY = (int) (shapeY + traceOffsetY + tempLocation[1]);
        Rect rect =
                new Rect(rectCenterX, rectCenterY, rectCenterX + 30,
                        rectCenterY + 30);

        // The returned popover is kept in editShapePopover so recording callbacks and back
        // handling can reach it.
        editShapePopover = EditShapePopover.showPopover(this, parentView(), rect, listener, bubbleState,
                mSelectedActivityType,
                gameGridAdapter.getGame().getAlbum().getPhotos());
    }

    @Override
    protected void updateViewWithTypeface() {
    }

    void switchToState(State state) {
        // Entering NORMAL first cancels any recording in progress, deleting its file, and drops
        // the question and activity selection; the selections are cleared even if the view then
        // refuses the switch.
        if (state == State.NORMAL) {
            switchRecordingAudio(true);
            mSelectedActivityType = null;
            mSelectedQuestion = null;
        }
        // ViewContainer receives the current selections to lay out the new state; currentState is
        // updated only on success.
        boolean success = viewContainer.switchToState(state, mSelectedActivityType, mSelectedQuestion);
        if (success) {
            currentState = state;
        }
    }

    /**
     * Requires a selected photo, and returns only the bitmap half of the pair that getImage
     * yields.
     */
    Bitmap getBitmapFor(int width, int height) {
        return mSelectedPhoto.getImage(width, height).first;
    }

    /**
     * Dimming applies unless the selected photo uses the reading engine.
     */
    boolean shouldDrawDim() {
        return mSelectedPhoto == null ||
                mSelectedPhoto.getEngineType() != Photo.EngineType.READING_ENGINE;
    }

    private void photoTapped(final MutablePhoto photo) {
        // Ignored while a view animation runs. The previous photo's empty actions are removed
        // before the selection moves, so none are left behind.
        if (viewContainer.isAnimationRunning()) {
            return;
        }

        if (mSelectedPhoto != null) {
            mSelectedPhoto.removeEmptyActions();
        }
        mSelectedPhoto = photo;

        // A photo with no questions and no activities has no engine yet, so the user picks one;
        // otherwise the stored engine type chooses the screen, and an unrecognised type shows the
        // not-supported dialog.
        if (photo.getQuestions().isEmpty() && photo.getActivities().isEmpty()) {
            activePopover = ChooseEnginePopover.showPopover(this, parentView(), viewToAnimateFrom,
                    new ChooseEnginePopover.ChooseEngineListener() {
                        @Override
                        public void puzzleSelected() {
                            showPuzzle();
                        }

                        @Override
                        public void soundboardSelected() {
                            showSoundboard();
                        }

                        @Override
                        public void questionSelected() {
                            addQuestion();
                        }

                        @Override
                        public void readingSelected() {
                            showReading();
                        }
                    });
        } else if (photo.getEngineType() == Photo.EngineType.QUESTION_ENGINE) {
            // Question photos go to PHOTO state; backFromQuestion also returns there while
            // questions remain.
            switchToState(State.PHOTO);
        } else if (photo.getEngineType() == Photo.EngineType.READING_ENGINE) {
            showReading();
        } else if (photo.getEngineType() == Photo.EngineType.PUZZLE_ENGINE) {
            showPuzzle();
        } else if (photo.getEngineType() == Photo.EngineType.SOUNDBOARD_ENGINE) {
            showSoundboard();
        } else {
            showNotSupported();
        }
    }

    public void showNotSupported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("This feature is not supported. Coming soon...");
        builder.setPositiveButton("Ok", null);
        builder.create().show();
    }

    /**
     * Each show method creates its engine's activity only when the photo has none, then edits
     * activity 0, so a photo that already has activities reuses the first one.
     */
    private void showReading() {
        if (mSelectedPhoto.getActivities().size() == 0) {
            mSelectedPhoto.addReadingActivity();
        }
        mSelectedActivityType = mSelectedPhoto.getActivities().get(0);

        switchToState(State.READING);
    }

    private void showPuzzle() {
        if (mSelectedPhoto.getActivities().size() == 0) {
            mSelectedPhoto.addPuzzleActivity();
        }
        mSelectedActivityType = mSelectedPhoto.getActivities().get(0);

        switchToState(State.PUZZLE);
    }

    private void showSoundboard() {
        if (mSelectedPhoto.getActivities().size() == 0) {
            mSelectedPhoto.addSoundboardActivity();
        }
        mSelectedActivityType = mSelectedPhoto.getActivities().get(0);

        switchToState(State.SOUNDBOARD);
    }

    /**
     * Selecting a question always opens its audio screen first.
     */
    void questionTapped(final MutableQuestion question) {
        mSelectedQuestion = question;
        switchToState(State.QUESTION_AUDIO);
    }

    void addQuestion() {
        // Adds a new question to the selected photo and opens it as if it had been tapped.
        questionTapped(mSelectedPhoto.addQuestion());
    }

    @Override
    public void onBackPressed() {
        if (viewContainer.isAnimationRunning()) {
            Log.e("GameCreatorActivity", "Animation is running. onBackPressed cancelled");
            return;
        } else if (editShapePopover != null && editShapePopover.getParent() != null) {
            // A shape recording in progress is cancelled and its file deleted before the popover
            // closes.
            if (currentRecordType == AudioType.SHAPE) {
                //we stop recording when we leave whatever screen we're on.
                switchRecordingAudio(true);
            }
            if (editShapePopover != null) {
                editShapePopover.dissmissPopover(true);
            }
            editShapePopover = null;
        } else if (activePopover != null && activePopover.getParent() != null) {
            activePopover.dissmissPopover(true);
            activePopover = null;
        } else if (mSelectedPhoto != null && currentState != State.NORMAL) {
            mSelectedPhoto.removeEmptyActions();
            switchToState(State.NORMAL);
        } else {
            goHome();
        }
    }

    /**
     * Advances the game's cover type to the next value and redraws the cover-dependent UI; like
     * the other entry points, it is blocked during animations.
     */
    public void changeCover() {
        if (viewContainer.isAnimationRunning()) {
            Log.e("GameCreatorActivity", "Animation is running. changeCover cancelled");
            return;
        }

        final MutableGame game = gameGridAdapter.getGame();
        game.setCoverType(BookCoverType.nextCoverTypeForInt(
                game.getCoverType()));
        viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());
    }

    public void musicTapped(View view) {
        if (viewContainer.isAnimationRunning()) {
            Log.e("GameCreatorActivity", "Animation is running. musicTapped cancelled");
            return;
        }

        // The popover receives the same list instance that saveGameIfNeeded scans for the selected
        // entry.
        activePopover = MusicPopover.showPopover(this, parentView(), view, music);
    }

    /**
     * A playable game is saved if changed, and the activity finishes with RESULT_OK and the game
     * path under POPULATE_GAME_KEY; an unplayable one goes to discardGame instead.
     */
    public void goHome() {
        if (viewContainer.isAnimationRunning()) {
            Log.e("GameCreatorActivity", "Animation is running. goHome cancelled");
            return;
        }

        if (mSelectedPhoto != null) {
            mSelectedPhoto.removeEmptyActions();
        }
        saveGameIfNeeded(new Runnable() {
            @Override
            public void run() {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("POPULATE_GAME_KEY", gameGridAdapter.getGame().getPath());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }, discardGame);
    }

    /**
     * No-op without a selected photo; otherwise it clears empty actions and returns to the grid.
     */
    void backFromActivity() {
        if (mSelectedPhoto != null) {
            mSelectedPhoto.removeEmptyActions();
            switchToState(State.NORMAL);
        }
    }

    void backFromQuestion() {
        // Goes back to PHOTO state while the photo still has questions, otherwise to the grid.
        if (mSelectedPhoto != null) {
            mSelectedPhoto.removeEmptyActions();
            if (mSelectedPhoto.haveQuestions()) {
                switchToState(State.PHOTO);
            } else {
                switchToState(State.NORMAL);
            }
        }
    }

    void backFromPhoto() {
        switchToState(State.NORMAL);
    }

    /**
     * Returns from shape tracing to the question's audio screen.
     */
    void backFromTrace() {
        switchToState(State.QUESTION_AUDIO);
    }

    void switchEditMode() {
        viewContainer.switchEditMode();
    }

    void setEditMode(boolean on) {
        viewContainer.setEditMode(on);
    }

    /**
     * Stops with the file kept; the boolean variant with true deletes it instead.
     */
    private void switchRecordingAudio() {
        switchRecordingAudio(false);
    }

    /**
     * Toggles recording for currentRecordType. A running recorder is stopped and its file stored
     * for that type (or deleted when cancelRecording is set); otherwise a new recording starts at
     * that type's future path, along with the one-second timer. Does nothing while the type is
     * UNDEFINED.
     */
    private void switchRecordingAudio(final boolean cancelRecording) {

        if (currentRecordType == AudioType.UNDEFINED) {
            return;
        }

        // Any active playback is toggled off first.
        if (currentPlayType != AudioType.UNDEFINED) {
            switchCurrentAudioPlay();
        }

        // Needs a question or an activity to attach to; a SHAPE recording also passes only when
        // one of them is selected.
        if (mSelectedActivityType == null && mSelectedQuestion == null) {
            Log.e("GameCreatorActivity", "There is no object to record to.");
            return;
        }

        if (recorder.isRecording()) { // stop recording
            // Resets the label to zero for the next recording before hiding it.
            final String stopText = "Stop 00:00"; // default text
            viewContainer.sideLayoutContainer.setTimeLabelsText(stopText);
            if (editShapePopover != null) {
                editShapePopover.getRecordingTextView().setText(stopText);
            }
            viewContainer.sideLayoutContainer.setTimeLabelsVisibility(View.INVISIBLE);
            // Removing the callback stops the timer, so a manual stop is not followed later by the
            // automatic stop.
            recordHandler.removeCallbacks(recordTimerRunnable);

            try {
                recorder.stop();
            } catch (InterruptedException e1) {
                showError(e1.getLocalizedMessage());
            }

            switch (currentRecordType) {
                // Both save helpers run and each acts only if its selection is non-null, so the
                // file becomes the question's or the activity's intro recording.
                case QUESTION: // Recording of user in the intro screen.
                    viewContainer.sideLayoutContainer.setTextToTimeButtons();
                    String path = recorder.getPathOfRecord();

                    if (cancelRecording) {
                        (new File(path)).delete();
                    } else {
                        saveQuestionRecording(path);
                        saveActivityRecording(path);
                    }

                    viewContainer.sideLayoutContainer.updateRecordButtonTitle();

                    break;
                case ANSWER:
                    viewContainer.sideLayoutContainer.setTextToTimeButtons();
                    String pathAns = recorder.getPathOfRecord();
                    if (cancelRecording) {
                        (new File(pathAns)).delete();
                    } else {
                        // ANSWER and WRONG store the file on the selected question, so these types
                        // require one.
                        mSelectedQuestion.answerRecordedSuccesfully(pathAns);
                    }
                    break;
                case WRONG:
                    viewContainer.sideLayoutContainer.setTextToTimeButtons();
                    String pathWrong = recorder.getPathOfRecord();
                    if (cancelRecording) {
                        (new File(pathWrong)).delete();
                    } else {
                        mSelectedQuestion.wrongAnswerRecordedSuccesfully(pathWrong);
                    }
                    break;
                case SHAPE:
                    String pathShapeRecord = recorder.getPathOfRecord();
                    // hasRecording stays false when cancelled, so a cancelled shape recording also
                    // closes the popover.
                    boolean hasRecording = false;

                    if (cancelRecording) {
                        (new File(pathShapeRecord)).delete();
                    } else {
                        String shapeAudioPath =
                                mSelectedShape.getFilePathFirstRecording(); //TODO this might not be set if recording for first time. check and notify popover?
                        // Read before the new file is attached, so it tells whether the shape
                        // already had a recording.
                        hasRecording = shapeAudioPath != null && (new File(shapeAudioPath)).exists();
                        mSelectedShape.audioRecordedSuccessfully(pathShapeRecord);
                        viewContainer.traceContainer.shapeChanged(mSelectedShape);
                    }
                    if (editShapePopover != null) {
                        editShapePopover.recordingAnimationStopped();
                        // Close the popover unless the shape already had a recording
                        if (!hasRecording) {
                            editShapePopover.dissmissPopover(true);
                            editShapePopover = null;
                        }
                    }
                    break;
            }

            // Reset after every stop, cancelled or not, so the next recording needs a type set
            // again through recordTapped or the shape popover.
            currentRecordType = AudioType.UNDEFINED;
            viewContainer.sideLayoutContainer.cleanTimeButtonsAnimation();

            if (cancelRecording) {
                Toast.makeText(this, "Recording canceled...", Toast.LENGTH_LONG).show();
            }
        } else { // start recording

            // Each type animates its own buttons and records to its own future path; if
            // startRecording throws, the timer is not posted and the error is shown.
            try {
                switch (currentRecordType) {
                    case QUESTION:
                        viewContainer.sideLayoutContainer.setTimeLabelsVisibility(View.VISIBLE);

                        viewContainer.sideLayoutContainer.animateTimeButtons();

                        String path = getQuestionRecordingPath();

                        recorder.startRecording(path);
                        break;
                    case ANSWER:
                        viewContainer.sideLayoutContainer.animateRightAnswerButtons();
                        recorder.startRecording(mSelectedQuestion.getFutureAnswerRecordingPath());
                        break;
                    case WRONG:
                        viewContainer.sideLayoutContainer.animateWrongAnswerButtons();
                        recorder.startRecording(
                                mSelectedQuestion.getFutureWrongAnswerRecordingPath());
                        break;
                    case SHAPE:
                        if (editShapePopover != null) {
                            editShapePopover.recordingAnimationStarted();
                        }
                        recorder.startRecording(mSelectedShape.getFutureRecordingPath());
                        break;
                    case UNDEFINED:
                        break;
                }

                // The timer restarts from zero, with the first tick one second after start.
                secondsCounter = 0;
                recordHandler.postDelayed(recordTimerRunnable, 1000);
            } catch (IOException e) {
                showError(e.getLocalizedMessage());
            }
        }

        // Runs after both branches so the buttons reflect the recorder's new state.
        viewContainer.sideLayoutContainer.updateAudioButtons();
    }

    /**
     * Returns the path for recording a question, depending on what this question is attached to
     * (question / activity)
     *
     * @return The path to save the question recording to
     */
    private String getQuestionRecordingPath() {
        String path = null;

        // A selected question takes precedence over a selected activity; returns null when neither
        // is set.
        if (mSelectedQuestion != null) {
            path = mSelectedQuestion.getFutureQuestionRecordingPath();
        } else if (mSelectedActivityType != null) {
            path = mSelectedActivityType.getFutureQuestionRecordingPath();
        }

        return path;
    }

    /**
     * Saves activity recording, according to a given path
     *
     * @param path The path of the recording
     */
    private void saveActivityRecording(final String path) {
        if (mSelectedActivityType != null) {
            mSelectedActivityType.questionRecordedSuccesfully(path);
        }
    }

    /**
     * Saves question recording, according to a given path
     *
     * @param path The path of the recording
     */
    private void saveQuestionRecording(final String path) {
        if (mSelectedQuestion != null) {
            // True only for the question's first recording, which then moves on to shape tracing
            // with its animation; re-recording stays on the current screen.
            boolean userRecorded = !mSelectedQuestion.haveRecording();
            mSelectedQuestion.questionRecordedSuccesfully(path);

            if (userRecorded) {
                switchToState(State.QUESTION_SHAPE);
                viewContainer.traceContainer.startTraceAnimation();
            }
        }
    }

    private void showError(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(errorMessage);
        builder.setPositiveButton("Ok", null);
        builder.create().show();
    }


    private void switchCurrentAudioPlay() {
        // Toggles playback: if playing, it pauses and clears the type; otherwise it plays the file
        // for currentPlayType, and the player listener clears the type when that finishes. Does
        // nothing when the type is UNDEFINED.
        if (currentPlayType != AudioType.UNDEFINED) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                currentPlayType = AudioType.UNDEFINED;
            } else {
                switch (currentPlayType) {
                    case QUESTION:
                        // Question audio comes from the selected question, falling back to the
                        // activity's intro recording.
                        if (mSelectedQuestion != null) {
                            audioPlayer.playSound(mSelectedQuestion.getQuestionsRecordingPath());
                        } else if (mSelectedActivityType != null) {
                            audioPlayer.playSound(mSelectedActivityType.getQuestionsRecordingPath());
                        }
                        break;
                    case ANSWER:
                        audioPlayer.playSound(mSelectedQuestion.getAnswerRecordingPath());
                        break;
                    case WRONG:
                        audioPlayer.playSound(mSelectedQuestion.getWrongRecordingPath());
                        break;
                    case SHAPE:
                        audioPlayer.playSound(mSelectedShape.getFilePathFirstRecording());
                        break;
                }
            }
            viewContainer.sideLayoutContainer.updateAudioButtonsDelayed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the artist request is handled: its returned image URI becomes a new grid photo, and
        // the grid is refreshed even when no data came back.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ARTIST:
                    if (data != null) {
                        String path = Utils.getRealPathFromURI(data.getData(), this);
                        gameGridAdapter.addBitmap(ImageUtils.getRotatedBitmapFromFile(path));
                    }
                    viewContainer.updateGridOnUiThread();
                    break;
            }
        }
    }

    void shareOrUpdate() {
        // Saves first, then shares the stored Game fetched from Repository by path; with a null
        // failure action, an unplayable game shows the shareError toast. A login prompted here
        // leads onLogin to call this method again.
        saveGameIfNeeded(new Runnable() {
            @Override
            public void run() {
                final String gamePath = gameGridAdapter.getGame().getPath();
                final Game game = Repository.getInstance().getItem(gamePath);
                ShareUtils.shareGame(mActivityContext, game, new ShareListener() {

                    @Override
                    public void onLoginNeeded() {
                        LoginManager.getInstance().showLoginDialog(mActivityContext);
                    }

                    @Override
                    public void onUploadToServerNeeded() {
                        UiManager.getInstance().showSaveGamePopup(mActivityContext, parentView(), game);
                    }

                    @Override
                    public void onGetDescriptionStart() {

                    }

                    @Override
                    public void onGetDescriptionFinished() {

                    }
                });
            }
        }, null);
    }

    void goPlay() {
        // Checked here as well as in saveGameIfNeeded, so an unplayable game does nothing rather
        // than showing the toast.
        if (canPlayGame()) {
            saveGameIfNeeded(launchGame, null);
        }
    }

    /**
     * Polls on a separate thread every 100 ms until the repository's Game has loaded or failed to
     * load, then starts the play activity in either case; the wait stays off the UI thread.
     */
    Runnable launchGame = new Runnable() {
        @Override
        public void run() {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    Game game = Repository.getInstance().getItem(gameGridAdapter.getGame().getPath());
                    // Wait until the game has finished loading (or failed to load)

                    while (!game.isLoaded() && !game.isLoadingFailed()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    launchPlayActivity();
                }
            });

            thread.start();
        }
    };

    /**
     * Discards changes of game (popup) and finishes activity
     */
    Runnable discardGame = new Runnable() {
        @Override
        public void run() {
            // When photos exist the user confirms through QuestionDialog: Discard finishes without
            // saving, and the negative choice stays in the editor. With no photos it finishes
            // directly.
            if (gameGridAdapter.getGame().getAlbum().getPhotos() != null &&
                    gameGridAdapter.getGame().getAlbum().getPhotos().size() != 0) {
                QuestionDialog dialog = new QuestionDialog();
                Bundle args = new Bundle();
                args.putString("title", mActivityContext.getString(R.string.discard_game));
                args.putString("question", mActivityContext.getString(R.string.to_save_your_game_add_at_least_one_question_to_a_photo));
                args.putString("positiveBtnText", mActivityContext.getString(R.string.discard));
                dialog.setArguments(args);
                dialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
                    @Override
                    public void onPositiveSelection() {
                        finish();
                    }

                    @Override
                    public void onNegativeSelection() {
                    }
                });
                dialog.show(mActivityContext.getSupportFragmentManager(), "QuestionDialog");
            } else {
                //Discarding changes
                finish();
            }
        }
    };

    /**
     * Saves the game if it can be played and has changed, then runs the success action.
     *
     * @param successAction The action to do if the save finished successfully.
     * @param failureAction The action to do in case the user cannot start the game (not enough information for example) before attempting to save.
     */
    private void saveGameIfNeeded(final Runnable successAction, Runnable failureAction) {
        if (canPlayGame()) {
            // Runs only for a playable game; the music selection and the entered name are copied
            // into the game before the change check.
            BackgroundMusic.MusicFile selectedMusic = null;
            // The first selected entry wins; with none selected, the album's music file is left as
            // it was.
            for (BackgroundMusic.MusicFile file : music) {
                if (file.isSelected()) {
                    selectedMusic = file;
                    break;
                }
            }
            if (selectedMusic != null) {
                gameGridAdapter.getGame().getAlbum().setMusicFile(selectedMusic.getPath());
            }
            gameGridAdapter.getGame().setName(viewContainer.getEnteredGameName());

            // For an unchanged game, success runs at once on the calling thread, with no dialog.
            if (!gameGridAdapter.getGame().isGameChanged()) {
                successAction.run();
                return;
            }

            // Not cancelable, so the user cannot act on the editor while the save runs.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Saving changes...");
            dialog.show();

            new AsyncTask<Object, String, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... params) {
                    // Writes the game, then registers or updates it in Repository by path; a
                    // NullPointerException or IOException counts as failure.
                    try {
                        gameGridAdapter.getGame().save(GameCreatorActivity.this);
                        Repository.getInstance().createOrUpdateGame(gameGridAdapter.getGame().getPath());
                        gameGridAdapter.getGame().shouldWelcomeAnimate = true;
                        Log.d("GameCreatorActivity", "shouldWelcomeAnimate "
                                + gameGridAdapter.getGame().getPath());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(final Boolean success) {
                    dialog.dismiss();
                    if (success) {
                        successAction.run();
                    } else {
                        showError("Error has occurred while saving game.");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // A null failureAction falls back to the generic shareError toast.
            if (failureAction != null) {
                failureAction.run();
            } else { //TODO revisit when multiple messages for not ready to play.
                Toast.makeText(this, getResources().getString(R.string.shareError), Toast.LENGTH_LONG)
                        .show();

            }
        }
    }

    private void launchPlayActivity() {
        // Starts the subclass's play activity in preview mode for the saved game's path;
        // launchGame calls it from its worker thread.
        Intent intent = new Intent(this, playActivityClass());
        intent.putExtra("GAME_PATH", gameGridAdapter.getGame().getPath());
        intent.putExtra("PREVIEW_MODE", true);
        addFlurryKeyToIntent(intent);
        startActivity(intent);
    }

    /**
     * Returns whether or not the created game is ready to be played.
     * Use it to control visibility on UI elements (like Share button).
     */
    boolean canPlayGame() {
        // False while the adapter or its game does not exist yet, such as during the early part of
        // onCreate.
        return (gameGridAdapter != null && gameGridAdapter.getGame() != null)
                ? gameGridAdapter.getGame().isReadyToPlay() : false;
    }

    /**
     * @return A boolean value indicating whether or not the user has an active popover in the view hierarchy at this point and time.
     */
    boolean hasActivePopover() {
        return activePopover != null && activePopover.getParent() != null;
    }

    private void setupGameGridAdapter(MutableGame game) {
        // Must run before anything calls gameGridAdapter.getGame(), which onCreate does right
        // after it.
        if (game == null) {
            gameGridAdapter = new GameCreatorGridAdapter(this);
        } else {
            gameGridAdapter = new GameCreatorGridAdapter(this, game);
        }

        viewContainer.setGridAdapter(gameGridAdapter);
    }

    private void cancelLoadingGame(MutableGame gameToLoad) {
        // Finishes and detaches all observers from the game and its album, so the pending loaded
        // callback cannot update a finished screen.
        this.finish();
        gameToLoad.deleteObservers();
        if (gameToLoad.getAlbum() != null) {
            gameToLoad.getAlbum().deleteObservers();
        }
    }

    private void updateMusicList(MutableGame loadingGame) {
        // Marks the first entry whose path matches the album's music file, ignoring case; with no
        // match or no music, all entries stay as they were.
        if (music != null && !music.isEmpty()) {
            for (BackgroundMusic.MusicFile musicFile : music) {
                if (loadingGame.getAlbum().getMusicFile() != null && loadingGame.getAlbum().getMusicFile()
                        .equalsIgnoreCase(musicFile.getPath())) {
                    musicFile.setSelected(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onLogin() {
        // Any login while resumed restarts sharing, since a share attempt is what requests the
        // login.
        shareOrUpdate();
    }

    @Override
    public void onLogout() {
    }

    void openArtistActivity() {
        // Edit mode is turned off before leaving; the picked image comes back to onActivityResult
        // under REQUEST_CODE_ARTIST.
        setEditMode(false);
        Intent intent = new Intent(this, getArtistActivityClass());
        intent.putExtra("newGame", false);
        startActivityForResult(intent, REQUEST_CODE_ARTIST);
    }

    protected abstract Class<? extends BaseActivity> getArtistActivityClass();

    void deletePhoto(MutablePhoto photo) {
        gameGridAdapter.getGame().deletePhoto(photo);
    }

    /**
     * Photo tapped from grid. This function calls the other photoTapped
     *
     * @param photo The photo to start editing
     * @param view  The view from which the animation starts
     */
    void selectPhoto(MutablePhoto photo, View view) {
        // Taps are ignored while any popover is shown; the view is stored for both the trace
        // container's and the engine chooser's animations.
        if (!hasActivePopover()) {
            viewContainer.traceContainer.setViewToAnimateFrom(view);
            viewToAnimateFrom = view;
            photoTapped(photo);
        }
    }

    /**
     * Ticks once a second while recording, updating the label and reposting itself; on the 31st
     * tick it stops and saves through switchRecordingAudio, shows a dialog and does not repost.
     */
    private Runnable recordTimerRunnable = new Runnable() {
        public void run() {
            secondsCounter++;
            if (secondsCounter > 30) {
                switchRecordingAudio();
                //Show dialog that recording was over
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameCreatorActivity.this);
                // set title
                alertDialogBuilder.setTitle("Max Recording Time Exceeded");
                // set dialog message
                alertDialogBuilder
                        .setMessage("Recordings are limited to up 30 Seconds (Recording was saved)")
                        .setCancelable(true)
                        .setNegativeButton("Ok", null);
                // create alert dialog and show it
                alertDialogBuilder.create().show();
            } else {
                // Example: secondsCounter 7 gives "Stop 00:07" and 12 gives "Stop 00:12"; minutes
                // stay 00 because the count stops at 30.
                String stopText = "Stop 00:" + (secondsCounter > 9 ? secondsCounter : "0" + secondsCounter);
                viewContainer.sideLayoutContainer.setTimeLabelsText(stopText);
                if (editShapePopover != null) {
                    editShapePopover.getRecordingTextView().setText(stopText);
                }
                recordHandler.postDelayed(this, 1000);
            }
        }
    };

    boolean hasSelectedPhoto() {
        return mSelectedPhoto != null;
    }

    boolean hasSelectedQuestion() {
        return mSelectedQuestion != null;
    }

    boolean hasSelectedActivityType() {
        return mSelectedActivityType != null;
    }

    boolean hasSelectedActivityRecording() {
        // Also true when the selected question has a recording, not only the activity.
        return (hasSelectedActivityType() && mSelectedActivityType.hasRecording()) ||
                hasQuestionRecording();
    }

    boolean hasQuestionRecording() {
        return hasSelectedQuestion() && mSelectedQuestion.haveRecording();
    }

    boolean hasQuestionAnswer() {
        return hasSelectedQuestion() && mSelectedQuestion.haveAnswerRecording();
    }

    boolean isQuestionCompleted() {
        // Completion needs a question recording and an answer shape; the answer and wrong-answer
        // recordings are not required.
        return hasSelectedQuestion() && mSelectedQuestion.haveRecording() &&
                mSelectedQuestion.haveAnswerShape();
    }

    boolean hasQuestionWrongAnswer() {
        return hasSelectedQuestion() && mSelectedQuestion.haveWrongRecording();
    }

    boolean hasSelectedShape() {
        return mSelectedShape != null;
    }

    AudioType currentPlayType() {
        return currentPlayType;
    }

    AudioType currentRecordType() {
        return currentRecordType;
    }

    void showReadingSettingsPopover(View view) {
        // Each settings popover is stored in activePopover so back handling and hasActivePopover
        // can see it.
        activePopover = ReadingSettingsPopover
                .showPopover(this, parentView(), view, mSelectedActivityType,
                        gameGridAdapter.getGame().getAlbum().getPhotos());
    }

    void showPuzzleSettingsPopover(View view) {
        activePopover =PuzzleSettingsPopover.showPopover(this, parentView(), view, mSelectedActivityType);

    }

    void showSoundboardSettingsPopover(View view) {
        activePopover = SoundboardSettingsPopover.showPopover(this, parentView(), view, mSelectedActivityType);
    }

    void introPlayTapped() {
        playTapped(AudioType.QUESTION);
    }

    void introRecordTapped() {
        recordTapped(AudioType.QUESTION);
    }

    void traceDoneTapped() {
        // Read before the new points are stored, so it tells whether the question already had an
        // answer shape: a first trace goes on to PHOTO, a re-trace returns to the audio screen.
        // Requires a selected question.
        boolean shouldGoToPhotoState = !mSelectedQuestion.haveAnswerShape();

        Pair<List<Point>, Bitmap> traceResult = viewContainer.traceContainer.getTraceResult();
        mSelectedQuestion.setPoints(traceResult.first);
        mSelectedQuestion.saveShapeImage(traceResult.second);
        if (shouldGoToPhotoState) {
            switchToState(State.PHOTO);
        } else {
            backFromTrace();
        }
    }

    void goTrace() {
        switchToState(State.QUESTION_SHAPE);
    }

    /**
     * Handle play tapped (for both question and answer)
     *
     * @param audioType enum, which supposedly indicates whether question or answer exist
     */
    void playTapped(AudioType audioType) {
        // Tapping play for the type now being recorded stops the recording instead.
        if (currentRecordType == audioType) {
            switchRecordingAudio();
        } else {
            currentPlayType = audioType;
            switchCurrentAudioPlay();
        }
    }

    /**
     * Handle record tapped (for both question and answer)
     *
     * @param audioType enum, which supposedly indicates whether question or answer exist
     */
    void recordTapped(AudioType audioType) {
        // The type is set before toggling, so a tap during a recording stops it and files it under
        // this tap's type.
        currentRecordType = audioType;
        switchRecordingAudio();
    }

    void dragQuestion(int from, int to) {
        Log.e("GameCreatorActivity", "dragQuestion " + from + " " + to);
        // Swaps the two positions rather than moving one item: [A, B, C] with from 0 and to 2
        // becomes [C, B, A]. The photo is then marked changed.
        Collections.swap(mSelectedPhoto.getQuestions(), from, to);
        mSelectedPhoto.setPhotoChanged();
    }

    MutableQuestion deleteQuestion(int questionIndex) {
        // Removes by object. When the last question goes, the photo's engine type is cleared and
        // the screen returns to NORMAL; the removed question is returned to the caller.
        MutableQuestion question = mSelectedPhoto.getQuestions().get(questionIndex);
        mSelectedPhoto.getQuestions().remove(question);
        mSelectedPhoto.setPhotoChanged();

        if (mSelectedPhoto.getQuestions().size() == 0) {
            mSelectedPhoto.setEngineType(null); // no questions anymore means no engine is set.
            switchToState(State.NORMAL);
        }

        return question;
    }

    Bitmap getTracedImage() {
        // Null without a selected question or a stored shape image path.
        return (hasSelectedQuestion() && mSelectedQuestion.getShapeImagePath() != null ?
                ImageUtils.decodeFile(mSelectedQuestion.getShapeImagePath()) : null);
    }

    QuestionArrayAdapter createQuestionAdapter() {
        return new QuestionArrayAdapter(this, mSelectedPhoto.getQuestions());
    }

    State getCurrentState() {
        return currentState;
    }

    /**
     * NORMAL is the base state: entering it cancels recording and clears selections, and back from
     * it goes home.
     */
    enum State {UNDEFINED, NORMAL, PHOTO, QUESTION_AUDIO, QUESTION_SHAPE, READING, PUZZLE, SOUNDBOARD}

    /**
     * UNDEFINED marks no active recording or playback in currentRecordType and currentPlayType.
     */
    enum AudioType {UNDEFINED, QUESTION, ANSWER, WRONG, SHAPE}

    /**
     * Request code for the artist activity, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_ARTIST = 1;
    /**
     * Intent extra key for the path of a game to edit; onCreate starts a new game when it is
     * absent.
     */
    public static String GAME_TO_EDIT = "GAME_TO_EDIT";
}
