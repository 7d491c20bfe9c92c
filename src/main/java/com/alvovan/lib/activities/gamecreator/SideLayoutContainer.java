/*
 * Builds and drives the side panels of the game creator screen, one panel per editor state:
 * normal, photo with its question list, question audio, trace answer, reading, puzzle and
 * soundboard. The constructor looks up every panel in the activity's view hierarchy, wires each
 * button to a call on GameCreatorActivity or the shared ViewContainer, and hides all panels.
 * getLayoutForState maps a state to its panel. The activity's selection and audio state drive the
 * update methods, which refresh enabled flags and icons, and the timer and animation methods,
 * which run while recording. This class holds view references, the fade animation and the current
 * question adapter, which the photo list listeners share.
 */
package com.alvovan.lib.activities.gamecreator;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.dslv.DragSortListView;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.views.BackAndProgressButton;

import java.util.Collections;

/**
 * Must be constructed after the activity's content view is set, because every setup step calls
 * findViewById on the activity and dereferences the result at once.
 */
public class SideLayoutContainer {
    private GameCreatorActivity activity;
    /**
     * Top-level panels. Each one is returned by getLayoutForState for one editor state.
     */
    private ViewGroup normalLayout, puzzleLayout, questionAudioLayout;
    private ViewGroup nonemptyPhotoLayout, readingLayout, soundboardLayout ;
    /**
     * The empty and full sub-panels are alternate children of questionAudioLayout.
     * setupQuestionSublayouts shows the empty one until the question is completed, then the full
     * one.
     */
    private ViewGroup questionEmptySubLayout, questionFullSubLayout, traceAnswerLayout;
    private DragSortListView questionsListView;
    /**
     * Replaced by setQuestionListAdapter and by the cancel path of the remove dialog. The drag,
     * drop and click listeners read this field on each event, so they always act on the adapter
     * attached last.
     */
    private QuestionArrayAdapter questionAdapterList;
    /**
     * Shared with the activity. It supplies the trace container, the edit mode flag and the
     * minimum panel widths used by setupWidth.
     */
    private ViewContainer viewContainer;

    private TextView emptyQuestionRecord, fullQuestionRecord, fullTraceAnswer;
    private ImageView emptyQuestionPlayButton, fullQuestionPlay, fullAnswerPlay;
    private ImageView fullWrongPlay;
    private TextView fullAnswerRecord, fullWrongRecord, puzzleRecord, readingRecord, soundboardRecord;
    private ImageView traceShapeImageView;
    private BackAndProgressButton backPuzzleButton, backReadingButton, backSoundButton, backTraceButton, backQuestionButton;
    private ImageView readingRecordPlay, puzzleRecordPlay, soundboardRecordPlay;
    private TextView puzzleRecordLabel, readingRecordLabel, soundboardRecordLabel;
    /**
     * A single Animation instance, started on several record buttons at once by the animate
     * methods.
     */
    private Animation fadeAnimation;

    /**
     * Recording timer labels. All start hidden and are written together by setTimeLabelsText and
     * setTimeLabelsVisibility.
     */
    private TextView timeFullTraceQuestionLabel, timeFullTraceAnswerLabel, timeFullTraceMistakeLabel, timeQuestionLabel;

    public SideLayoutContainer(GameCreatorActivity activity, ViewContainer container) {
        this.activity = activity;
        this.viewContainer = container;
        // All lookups and listener wiring run eagerly, so every view field is assigned once the
        // constructor returns.
        setupLayouts();
    }

    private void setupLayouts() {
        // Besides wiring the normal panel, this also assigns imageView, the cover button that
        // updateUIDueToBookCoverType changes later.
        setupNormalLayout();

        setupQuestionShapeLayout();

        setupPhotoLayout();

        setupQuestionAudioLayout();
        setupReadingLayout();
        setupPuzzleLayout();
        setupSoundboardLayout();
        // Loads fadeAnimation. The animate methods below depend on this having run.
        setupAnimations();

        // Every panel starts hidden, the normal one included, so no panel is visible when
        // construction ends.
        questionAudioLayout.setVisibility(View.INVISIBLE);
        nonemptyPhotoLayout.setVisibility(View.INVISIBLE);
        traceAnswerLayout.setVisibility(View.INVISIBLE);
        readingLayout.setVisibility(View.INVISIBLE);
        puzzleLayout.setVisibility(View.INVISIBLE);
        soundboardLayout.setVisibility(View.INVISIBLE);
        normalLayout.setVisibility(View.INVISIBLE);
    }

    private void setupReadingLayout(){
        // The reading, puzzle and soundboard panels each contain a view with the id
        // settings_label. Each lookup is therefore scoped to its own panel rather than to the
        // activity, which would return only one match.
        readingLayout = (ViewGroup) activity.findViewById(R.id.reading_layout);
        backReadingButton = (BackAndProgressButton) readingLayout.findViewById(R.id.back_reading_button);
        backReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button of each of the reading, puzzle and soundboard panels routes to
                // the same backFromActivity call.
                activity.backFromActivity();
            }
        });
        readingLayout.findViewById(R.id.settings_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showReadingSettingsPopover(view);
            }
        });
        readingRecord = (TextView) readingLayout.findViewById(R.id.read_record_button);
        readingRecordLabel = (TextView) readingLayout.findViewById(R.id.read_record_timer_label);
        // The timer label stays hidden until setTimeLabelsVisibility shows it during recording.
        readingRecordLabel.setVisibility(View.INVISIBLE);
        readingRecordPlay = (ImageView) readingLayout.findViewById(R.id.read_play_button);
        // The intro play and record buttons of the reading, puzzle and soundboard panels pass no
        // AudioType, unlike the question panel's buttons, which name the track explicitly.
        readingRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        readingRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introRecordTapped();
            }
        });

    }

    /**
     * Sets the icon and enabled state of an intro or empty-question play button from the
     * activity's selection and audio state. If neither an activity type nor a question is
     * selected, it returns without touching the button, which keeps its previous look. Otherwise
     * the isQuestion and hasRecord flags are passed to ImageUtils to pick the icon.
     */
    private void updatePlayButton(ImageView playButton) {
        if(activity.hasSelectedActivityType() || activity.hasSelectedQuestion()) {
            GameCreatorActivity.AudioType audioType = activity.currentRecordType();
            GameCreatorActivity.AudioType playType = activity.currentPlayType();
            // isQuestion is true if either the recording or the playback under way is the question
            // track.
            boolean isQuestion = audioType == GameCreatorActivity.AudioType.QUESTION || playType == GameCreatorActivity.AudioType.QUESTION;
            boolean hasRecord = activity.hasSelectedActivityRecording();
            playButton.setImageResource(ImageUtils.imageResourceForPlayButtonEmpty(isQuestion, hasRecord));
            // The button is enabled when a recording exists, or while a question recording is in
            // progress even with none saved. For example, no recording plus record type QUESTION
            // gives enabled, while no recording plus record type ANSWER gives disabled.
            playButton.setEnabled(hasRecord || audioType == GameCreatorActivity.AudioType.QUESTION);
        }
    }

    void updateReadingButton() {
        updatePlayButton(readingRecordPlay);
    }

    private void setupPuzzleLayout(){
       puzzleLayout = (ViewGroup) activity.findViewById(R.id.puzzle_layout);
        backPuzzleButton = (BackAndProgressButton) puzzleLayout.findViewById(R.id.back_puzzle_button);
        backPuzzleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.backFromActivity();
            }
        });

        puzzleLayout.findViewById(R.id.settings_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showPuzzleSettingsPopover(view);
            }
        });

        // Tapping the trace shape label replays the trace animation through the shared trace
        // container. The soundboard panel wires its label of the same id in the same way.
        puzzleLayout.findViewById(R.id.trace_shape_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewContainer.traceContainer.startTraceAnimation();
            }
        });

        puzzleRecord = (TextView) puzzleLayout.findViewById(R.id.puzzle_record_button);
        puzzleRecordLabel = (TextView) puzzleLayout.findViewById(R.id.puzzle_record_timer_label);
        // Hidden until recording makes the timer labels visible.
        puzzleRecordLabel.setVisibility(View.INVISIBLE);
        puzzleRecordPlay= (ImageView) puzzleLayout.findViewById(R.id.puzzle_play_button);
        puzzleRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        puzzleRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introRecordTapped();
            }
        });
    }

    void updatePuzzleButton() {
        updatePlayButton(puzzleRecordPlay);
    }

    private void setupSoundboardLayout(){
        soundboardLayout = (ViewGroup) activity.findViewById(R.id.soundboard_layout);
        backSoundButton = (BackAndProgressButton) soundboardLayout.findViewById(R.id.back_soundboard_button);
        backSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.backFromActivity();
            }
        });

        soundboardLayout.findViewById(R.id.settings_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showSoundboardSettingsPopover(view);
            }
        });

        soundboardLayout.findViewById(R.id.trace_shape_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewContainer.traceContainer.startTraceAnimation();
            }
        });

        soundboardRecord = (TextView) soundboardLayout.findViewById(R.id.soundboard_record_button);
        soundboardRecordLabel = (TextView) soundboardLayout.findViewById(R.id.soundboard_record_timer_label);
        // Hidden until recording makes the timer labels visible.
        soundboardRecordLabel.setVisibility(View.INVISIBLE);
        soundboardRecordPlay= (ImageView) soundboardLayout.findViewById(R.id.soundboard_play_button);
        soundboardRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        soundboardRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introRecordTapped();
            }
        });
    }

    void updateSoundboardButton() {
        updatePlayButton(soundboardRecordPlay);
    }

    private void setupQuestionAudioLayout() {
        questionAudioLayout = (ViewGroup) activity.findViewById(R.id.question_audio_layout);
        // The two sub-panels are mutually exclusive. setupQuestionSublayouts sets one to VISIBLE
        // and the other to GONE.
        questionEmptySubLayout = (ViewGroup) questionAudioLayout.findViewById(R.id.question_audio_record_sublayout);
        questionFullSubLayout = (ViewGroup) questionAudioLayout.findViewById(R.id.question_audio_recorded_sublayout);
        // Done on the full sub-panel and the back button on the empty sub-panel both leave through
        // backFromQuestion.
        questionFullSubLayout.findViewById(R.id.question_audio_done_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.backFromQuestion();
            }
        });

        backQuestionButton = (BackAndProgressButton) questionEmptySubLayout.findViewById(R.id.back_question_button);
        backQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.backFromQuestion();
            }
        });

        // The empty sub-panel's play button uses the intro play path. Its icon and enabled state
        // come from updatePlayButton, not from the per-track logic of the full sub-panel.
        emptyQuestionPlayButton = (ImageView) questionEmptySubLayout.findViewById(R.id.play_question_button);
        emptyQuestionPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        timeQuestionLabel = (TextView) questionEmptySubLayout.findViewById(R.id.record_question_timer_label);
        timeFullTraceQuestionLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_question_timer_label);
        timeFullTraceAnswerLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_answer_timer_label);
        timeFullTraceMistakeLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_wrong_timer_label);

        // All four question timer labels start hidden. Only the answer and mistake labels are
        // shown individually, by animateRightAnswerButtons and animateWrongAnswerButtons.
        timeQuestionLabel.setVisibility(View.INVISIBLE);
        timeFullTraceAnswerLabel.setVisibility(View.INVISIBLE);
        timeFullTraceQuestionLabel.setVisibility(View.INVISIBLE);
        timeFullTraceMistakeLabel.setVisibility(View.INVISIBLE);

        emptyQuestionRecord = (TextView) questionEmptySubLayout.findViewById(R.id.record_question_button);
        fullQuestionRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_question_button);
        fullQuestionPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_question_button);
        fullAnswerRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_answer_button);
        fullAnswerPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_answer_button);
        fullWrongRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_wrong_button);
        fullWrongPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_wrong_button);

        // Shows the traced answer image. updateTraceImage fills it only on the completed-question
        // path.
        traceShapeImageView = (ImageView) questionAudioLayout.findViewById(R.id.question_image_view);

        // Both the empty and the full record buttons start a QUESTION recording, so re-recording
        // the question goes through the same call as the first recording.
        emptyQuestionRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.QUESTION);
            }
        });

        // goTrace can be reached from both sub-panels: from this button on the full sub-panel and
        // from trace_answer_button on the empty one.
        fullTraceAnswer = (TextView) questionFullSubLayout.findViewById(R.id.trace_answer_button_recorded);
        fullTraceAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goTrace();
            }
        });

        fullQuestionRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.QUESTION);
            }
        });
        // Each track on the full sub-panel has a record and play pair, bound to QUESTION, ANSWER
        // or WRONG respectively.
        fullQuestionPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playTapped(GameCreatorActivity.AudioType.QUESTION);
            }
        });
        fullAnswerRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.ANSWER);
            }
        });
        fullAnswerPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playTapped(GameCreatorActivity.AudioType.ANSWER);
            }
        });
        fullWrongRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.WRONG);
            }
        });
        fullWrongPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playTapped(GameCreatorActivity.AudioType.WRONG);
            }
        });

        // This button is made visible only once a question recording exists; see
        // setupQuestionSublayouts.
        questionEmptySubLayout.findViewById(R.id.trace_answer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goTrace();
            }
        });
    }

    /**
     * Refreshes the completed-question panel in ordered passes. First, updateFullLayoutState sets
     * baseline enabled states. Next, play icons are chosen from those states. Then, while audio is
     * active, the active track's buttons are re-enabled with a stop icon. Record icons are picked
     * last so they reflect the final states. Picking the play icons after the overrides would
     * replace the stop icons with play icons.
     */
    private void updateQuestionFullSublayout() {
        boolean isEnabled = updateFullLayoutState();

        // These calls read isEnabled back from the views just set, so the icons match the baseline
        // states. false is passed as the first argument for every track.
        fullQuestionPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullQuestionPlay.isEnabled()));
        fullAnswerPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullAnswerPlay.isEnabled()));
        fullWrongPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullWrongPlay.isEnabled()));

        GameCreatorActivity.AudioType recordType = activity.currentRecordType();
        GameCreatorActivity.AudioType playingType = activity.currentPlayType();
        // The empty sub-panel's record button is disabled during any playback but not during a
        // recording, since only the play type is checked.
        emptyQuestionRecord.setEnabled(playingType == GameCreatorActivity.AudioType.UNDEFINED);

        // While audio is playing or recording, only the active track's buttons stay usable as stop buttons
        if (!isEnabled) {
            // For example, while the answer track plays, isEnabled is false and the baseline has
            // disabled every button. Only fullAnswerPlay comes back, enabled and showing stop,
            // while fullAnswerRecord stays disabled. Types without a case, such as UNDEFINED,
            // change nothing.
            switch (playingType) {
                case QUESTION:
                    fullQuestionPlay.setEnabled(true);
                    fullQuestionPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case ANSWER:
                    fullAnswerPlay.setEnabled(true);
                    fullAnswerPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case WRONG:
                    fullWrongPlay.setEnabled(true);
                    fullWrongPlay.setImageResource(R.drawable.stop_blue);
                    break;
            }
            // While a track is recording, both its record button and its play button become
            // enabled, and the play button shows the stop icon.
            switch (recordType) {
                case QUESTION:
                    fullQuestionRecord.setEnabled(true);
                    fullQuestionPlay.setEnabled(true);
                    fullQuestionPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case ANSWER:
                    fullAnswerRecord.setEnabled(true);
                    fullAnswerPlay.setEnabled(true);
                    fullAnswerPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case WRONG:
                    fullWrongRecord.setEnabled(true);
                    fullWrongPlay.setEnabled(true);
                    fullWrongPlay.setImageResource(R.drawable.stop_blue);
                    break;
            }
        }

        // Each record icon follows the button's final enabled state: the plain icon when enabled,
        // the pressed variant when disabled.
        fullQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
        fullWrongRecord.setCompoundDrawablesWithIntrinsicBounds(0,fullWrongRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
        fullAnswerRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullAnswerRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
        emptyQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(0, emptyQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
    }

    /** Returns true when a question is selected and nothing is playing or recording. */
    private boolean updateFullLayoutState() {
        // With no question selected, the method returns false without touching any view.
        boolean isEnabled = false;
        if(activity.hasSelectedQuestion()) {
            GameCreatorActivity.AudioType recordType = activity.currentRecordType();
            GameCreatorActivity.AudioType playingType = activity.currentPlayType();
            isEnabled = playingType == GameCreatorActivity.AudioType.UNDEFINED && recordType == GameCreatorActivity.AudioType.UNDEFINED;

            boolean hasAnswer = activity.hasQuestionAnswer();
            boolean hasWrong = activity.hasQuestionWrongAnswer();

            fullQuestionRecord.setEnabled(isEnabled);
            fullQuestionPlay.setEnabled(isEnabled);
            fullAnswerRecord.setEnabled(isEnabled);
            // Answer and mistake playback also need an existing recording. The question play
            // button needs only the idle state.
            fullAnswerPlay.setEnabled(isEnabled && hasAnswer);
            fullWrongRecord.setEnabled(isEnabled);
            fullWrongPlay.setEnabled(isEnabled && hasWrong);
            fullTraceAnswer.setEnabled(isEnabled);
        }
        return isEnabled;
    }

    private void setupQuestionShapeLayout(){
        traceAnswerLayout = (ViewGroup) activity.findViewById(R.id.trace_answer_side_layout);
        backTraceButton = (BackAndProgressButton) traceAnswerLayout.findViewById(R.id.back_trace_image_view);
        backTraceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The traced shape is cleared before backFromTrace, so leaving by this button
                // discards the trace. The done button calls traceDoneTapped without clearing it.
                viewContainer.traceContainer.cleanTraceShape();
                activity.backFromTrace();
            }
        });
        traceAnswerLayout.findViewById(R.id.trace_done_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.traceDoneTapped();
            }
        });
    }

    /**
     * Enables the done button only when a shape has been traced, and attaches the label's listener
     * again. updateLayouts calls this, so it runs on every refresh.
     */
    void setupTraceSublayout() {
        TextView doneButton = (TextView) traceAnswerLayout.findViewById(R.id.trace_done_text_view);
        boolean isEnabled = viewContainer.traceContainer.hasTracedShape();
        doneButton.setEnabled(isEnabled);
        // Shows checkmark_green when the button is enabled and the other checkmark drawable when
        // it is not.
        doneButton.setCompoundDrawablesWithIntrinsicBounds(0, doneButton.isEnabled() ? R.drawable.checkmark_green : R.drawable.checkmark_green_, 0, 0);

        traceAnswerLayout.findViewById(R.id.trace_answer_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard keeps a tap from restarting an animation that is already running. The
                // puzzle and soundboard labels call startTraceAnimation without this check.
                if (!viewContainer.traceContainer.isTraceAnimating()) {
                    viewContainer.traceContainer.startTraceAnimation();
                }
            }
        });
    }

    private void setupPhotoLayout(){
        nonemptyPhotoLayout = (ViewGroup) activity.findViewById(R.id.photo_side_layout);
        nonemptyPhotoLayout.findViewById(R.id.photo_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.backFromPhoto();
            }
        });

        nonemptyPhotoLayout.findViewById(R.id.photo_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles edit mode on the adapter and mirrors it onto the list, so rows can be
                // dragged only in edit mode. Item taps are ignored while edit mode is on; see
                // onItemClick.
                questionAdapterList.setEditMode(!questionAdapterList.isEditMode());
                questionsListView.setDragEnabled(questionAdapterList.isEditMode());
                Log.e("GameCreatorActivity", "photo_edit_button clicked");
            }
        });

        nonemptyPhotoLayout.findViewById(R.id.photo_add_question_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addQuestion();
            }
        });

        // Called by the list with the position of the swiped row. Nothing is deleted until the
        // user confirms in QuestionDialog. With no photo selected, the call does nothing.
        DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
            @Override
            public void remove(final int which) {
                Log.e("GameCreatorActivity", "remove clicked " + which);

                if (activity.hasSelectedPhoto()) {
                    QuestionDialog dialog = new QuestionDialog();
                    Bundle b = new Bundle();
                    b.putString("title", activity.getString(R.string.delete_question));
                    b.putString("question", activity.getString(R.string.delete_this_question));
                    dialog.setArguments(b);

                    dialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
                        @Override
                        public void onPositiveSelection() {
                            // The selection is checked again on confirm because the dialog answers
                            // later, after other events may have run.
                            if (!activity.hasSelectedPhoto()) {
                                Log.e("GameCreatorActivity", "remove clicked mSelectedPhoto is null");
                            } else {
                                QuestionArrayAdapter adapter = questionAdapterList; // deleting the last question leaves the list
                                // which is the position captured when the row was removed. The
                                // activity deletes the question at that position and returns it,
                                // and the adapter then drops that same object.
                                MutableQuestion question = activity.deleteQuestion(which);
                                adapter.remove(question);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onNegativeSelection() {
                            // Rebuild the adapter so the swiped-away row reappears
                            if (activity.hasSelectedPhoto()) {
                                // The new adapter from the activity replaces the field, so later
                                // drag, drop and click events use it.
                                questionAdapterList = activity.createQuestionAdapter();
                                questionsListView.setAdapter(questionAdapterList);
                            }
                        }
                    });
                    // The tag names the dialog fragment within the activity's support fragment
                    // manager.
                    dialog.show(activity.getSupportFragmentManager(), "QuestionDialog");
                }
            }
        };

        questionsListView = (DragSortListView) nonemptyPhotoLayout.findViewById(R.id.photo_list_of_question);
        // Dragging stays off until the edit button turns edit mode on.
        questionsListView.setDragEnabled(false);
        questionsListView.setRemoveListener(onRemove);
        questionsListView.setDragListener(new DragSortListView.DragListener() {
            @Override
            public void drag(int from, int to) {
                // Each drag step swaps the two entries in the adapter's list and passes the same
                // positions to activity.dragQuestion. For example, dragging row 0 over row 1 swaps
                // items 0 and 1. The list view is redrawn only on drop.
                Collections.swap(questionAdapterList.getQuestions(), from, to);
                activity.dragQuestion(from, to);
            }
        });
        questionsListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Log.e("GameCreatorActivity", "drop " + from + " " + to);
                // Redraws the list once the drag ends, showing the swaps already made step by step
                // in drag.
                questionAdapterList.notifyDataSetChanged();
            }
        });
        questionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                Log.e("GameCreatorActivity", "onItemClick " + index);
                // Taps open a question only outside edit mode, so reordering or removing rows
                // never selects one.
                if (!questionAdapterList.isEditMode()) {
                    activity.questionTapped(questionAdapterList.getItem(index));
                }
            }
        });
    }

    /**
     * Shows the empty sub-panel until the selected question is completed, and the full sub-panel
     * after that, refreshing whichever one is shown. With no selected question, it changes nothing
     * and the sub-panels keep their previous visibility.
     */
    void setupQuestionSublayouts() {
        if (activity.hasSelectedQuestion()) {
            if (!activity.isQuestionCompleted()) {
                questionEmptySubLayout.setVisibility(View.VISIBLE);
                updateEmptyQuestionPlayButtonState();
                // The trace button is GONE rather than INVISIBLE until the question has a
                // recording, so it takes no space in the layout.
                questionEmptySubLayout.findViewById(R.id.trace_answer_button).setVisibility(activity.hasQuestionRecording() ? View.VISIBLE : View.GONE);
                questionFullSubLayout.setVisibility(View.GONE);
            } else {
                questionEmptySubLayout.setVisibility(View.GONE);
                questionFullSubLayout.setVisibility(View.VISIBLE);
                updateQuestionFullSublayout();
                // The traced image is refreshed only on the completed path, where the full
                // sub-panel is visible.
                updateTraceImage();
            }
        }
    }

    private void updateEmptyQuestionPlayButtonState() {
        updatePlayButton(emptyQuestionPlayButton);
    }

    private void updateTraceImage() {
        // The bitmap comes from the activity on each call; nothing is cached here.
        traceShapeImageView.setImageBitmap(activity.getTracedImage());
    }

    /**
     * Button titles depend only on whether the selected activity has a recording, and puzzle and
     * soundboard share one string. For example, with no recording the titles are Record for
     * reading and Record Intro for the other two; with a recording, all three read Record Again.
     */
    void updateRecordButtonTitle() {
        // With no activity type selected, the titles keep whatever text they had, including the
        // blank set by animateTimeButtons.
        if(activity.hasSelectedActivityType()) {
            boolean hasRecording = activity.hasSelectedActivityRecording();
            String readingString = hasRecording ? "Record Again" : "Record";
            String puzzleString = hasRecording ? "Record Again" : "Record Intro";

            readingRecord.setText(readingString);
            puzzleRecord.setText(puzzleString);
            soundboardRecord.setText(puzzleString);
        }
    }

    /**
     * Resets the five BackAndProgressButton instances together, whichever panel is showing.
     */
    void resetBackButtons() {
        backPuzzleButton.reset();
        backSoundButton.reset();
        backReadingButton.reset();
        backTraceButton.reset();
        backQuestionButton.reset();
    }

    /**
     * Refreshes baseline enabled states and the play and done buttons across panels without
     * changing which question sub-panel is visible. updateAudioButtons also re-runs
     * setupQuestionSublayouts.
     */
    void updateLayouts() {
        // The returned flag is ignored here, so only the baseline states are applied, without the
        // stop-icon overrides of updateQuestionFullSublayout.
        updateFullLayoutState();
        updateEmptyQuestionPlayButtonState();
        setupTraceSublayout();
        updateReadingButton();
        updatePuzzleButton();
        updateSoundboardButton();
    }

    void updateAudioButtonsDelayed() {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread. The update runs 100 ms later on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAudioButtons();
            }
        }, 100);
    }

    /**
     * Refreshes all intro play buttons, then re-chooses and refreshes the visible question
     * sub-panel.
     */
    void updateAudioButtons() {
        updateReadingButton();
        updatePuzzleButton();
        updateSoundboardButton();
        setupQuestionSublayouts();
    }

    /**
     * Sizes every panel to fill the gap to the right of viewRect, but never narrower than that
     * panel's minimum from ViewContainer. For example, screenWidth 1920 and viewRect.right 1500
     * leave a 420 px gap: a minimum of 500 yields 500, and a minimum of 300 yields 420.
     */
    void setupWidth(Rect viewRect, int screenWidth) {
        int rightOffset = screenWidth-viewRect.right;

        // The casts require each panel's parent to be a RelativeLayout; otherwise getLayoutParams
        // returns another type and the cast throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) normalLayout.getLayoutParams();
        params.width = Math.max(rightOffset, viewContainer.NORMAL_LEFT_OFFSET);
        normalLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) questionAudioLayout.getLayoutParams();
        params.width = Math.max(rightOffset, viewContainer.QUESTION_AUDIO_LEFT_OFFSET);
        questionAudioLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) traceAnswerLayout.getLayoutParams();
        params.width = Math.max(rightOffset, viewContainer.QUESTION_PATH_LEFT_OFFSET);
        traceAnswerLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) nonemptyPhotoLayout.getLayoutParams();
        params.width = Math.max(rightOffset, viewContainer.PHOTO_LEFT_OFFSET);
        nonemptyPhotoLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) readingLayout.getLayoutParams();
        params.width = Math.max(rightOffset, viewContainer.READING_LEFT_OFFSET);
        readingLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) puzzleLayout.getLayoutParams();
        // The puzzle and soundboard panels use the same minimum width as the trace answer panel.
        params.width = Math.max(rightOffset, viewContainer.QUESTION_PATH_LEFT_OFFSET);
        puzzleLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) soundboardLayout.getLayoutParams();
        params.width = Math.max(rightOffset, viewContainer.QUESTION_PATH_LEFT_OFFSET);
        soundboardLayout.setLayoutParams(params);

    }

    /**
     * One timer string is written to all seven labels, whichever panel is showing, so callers need
     * not know which label is visible.
     */
    void setTimeLabelsText(String text){
        timeQuestionLabel.setText(text);
        timeFullTraceAnswerLabel.setText(text);
        timeFullTraceQuestionLabel.setText(text);
        timeFullTraceMistakeLabel.setText(text);
        readingRecordLabel.setText(text);
        puzzleRecordLabel.setText(text);
        soundboardRecordLabel.setText(text);
    }

    /**
     * Applies one visibility value to all seven timer labels.
     */
    void setTimeLabelsVisibility(int visibility){
        timeQuestionLabel.setVisibility(visibility);
        timeFullTraceAnswerLabel.setVisibility(visibility);
        timeFullTraceQuestionLabel.setVisibility(visibility);
        timeFullTraceMistakeLabel.setVisibility(visibility);
        readingRecordLabel.setVisibility(visibility);
        puzzleRecordLabel.setVisibility(visibility);
        soundboardRecordLabel.setVisibility(visibility);
    }

    /**
     * Stops the fade on all seven record buttons. Their titles are not restored here;
     * setTextToTimeButtons and updateRecordButtonTitle set them.
     */
    void cleanTimeButtonsAnimation(){
        fullQuestionRecord.clearAnimation();
        fullAnswerRecord.clearAnimation();
        fullWrongRecord.clearAnimation();
        emptyQuestionRecord.clearAnimation();

        readingRecord.clearAnimation();
        puzzleRecord.clearAnimation();
        soundboardRecord.clearAnimation();
    }

    /**
     * Starts the shared fade on the question and intro record buttons and blanks their text with a
     * single space while recording. The answer and mistake buttons have their own methods below.
     */
    void animateTimeButtons() {
        emptyQuestionRecord.startAnimation(fadeAnimation);
        fullQuestionRecord.startAnimation(fadeAnimation);

        readingRecord.startAnimation(fadeAnimation);
        puzzleRecord.startAnimation(fadeAnimation);
        soundboardRecord.startAnimation(fadeAnimation);

        emptyQuestionRecord.setText(" ");
        fullQuestionRecord.setText(" ");

        readingRecord.setText(" ");
        puzzleRecord.setText(" ");
        soundboardRecord.setText(" ");
    }

    /**
     * Shows only the mistake timer label and fades its record button. The answer and question
     * labels are left unchanged.
     */
    void animateWrongAnswerButtons(){
        timeFullTraceMistakeLabel.setVisibility(View.VISIBLE);
        fullWrongRecord.setText(" ");
        fullWrongRecord.startAnimation(fadeAnimation);
    }

    /**
     * Shows only the answer timer label and fades its record button.
     */
    void animateRightAnswerButtons(){
        timeFullTraceAnswerLabel.setVisibility(View.VISIBLE);
        fullAnswerRecord.setText(" ");
        fullAnswerRecord.startAnimation(fadeAnimation);
    }

    /**
     * Stores the adapter and attaches it to the list. This must happen before any edit, drag, drop
     * or tap on the photo panel, since those listeners all read questionAdapterList.
     */
    void setQuestionListAdapter(QuestionArrayAdapter adapter){
        questionAdapterList = adapter;
        questionsListView.setAdapter(adapter);
    }

    /**
     * Restores the titles of the four question record buttons that the animate methods blank. The
     * intro buttons get their titles from updateRecordButtonTitle.
     */
    void setTextToTimeButtons(){
        fullWrongRecord.setText("Mistake");
        fullAnswerRecord.setText("Answer");
        emptyQuestionRecord.setText("Record\nquestion");
        fullQuestionRecord.setText("Question");
    }

    private void setupNormalLayout(){
        normalLayout = (ViewGroup) activity.findViewById(R.id.normal_side_layout);
        normalLayout.findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goHome();
            }
        });

        // The cover button is kept in a field so updateUIDueToBookCoverType can change its image
        // later.
        imageView = (ImageView) normalLayout.findViewById(R.id.cover_button);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.changeCover();
            }
        });

        normalLayout.findViewById(R.id.shareImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.shareOrUpdate();
            }
        });
        normalLayout.findViewById(R.id.music_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.musicTapped(view);
            }
        });
        normalLayout.findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goPlay();
            }
        });
        normalLayout.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles ViewContainer's edit mode. updateEditButtonState reads it back to pick
                // the pencil icon.
                viewContainer.switchEditMode();
            }
        });
    }

    private ImageView imageView;
    /**
     * Does nothing if called before setupNormalLayout has assigned imageView. The int is mapped to
     * a drawable by BookCoverType.coverResourceFromInt.
     */
    void updateUIDueToBookCoverType(int bookCoverType) {
        if(imageView != null) {
            imageView.setImageResource(BookCoverType.coverResourceFromInt(bookCoverType));
        }
    }

    void updatePlayGameButtonState(boolean state) {
        // The icon and the enabled state follow the same flag, so a disabled play button always
        // shows the disabled glyph.
        ImageView playGameButton = (ImageView) normalLayout.findViewById(R.id.play_button);
        playGameButton.setImageResource(state ?  R.drawable.play_glyph : R.drawable.play_glyph_disabled);
        playGameButton.setEnabled(state);
    }

    void updateEditButtonState() {
        ImageView editButton = (ImageView) normalLayout.findViewById(R.id.edit_button);
        // Shows the red pencil while edit mode is on and the blue pencil otherwise.
        editButton.setImageResource(viewContainer.isEditMode() ? R.drawable.pencil_red : R.drawable.pencil_blue);
    }

    /**
     * Maps each editor state to its panel and returns null for any value without a case.
     */
    ViewGroup getLayoutForState(GameCreatorActivity.State state) {
        switch (state) {
            case NORMAL:
                return normalLayout;
            case PHOTO:
                return nonemptyPhotoLayout;
            case QUESTION_AUDIO:
                return questionAudioLayout;
            case QUESTION_SHAPE:
                return traceAnswerLayout;
            case PUZZLE:
                return puzzleLayout;
            case SOUNDBOARD:
                return soundboardLayout;
            case READING:
                return readingLayout;
        }
        return null;
    }

    private void setupAnimations(){
        // Loaded once with the activity as context and shared by every record button that fades.
        fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.record_button);
    }
}
