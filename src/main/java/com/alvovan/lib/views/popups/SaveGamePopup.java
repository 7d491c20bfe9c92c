/*
 * Shows a popup for publishing a Game: the user enters a description, picks a category, age group
 * and language from the server's publish options, sets public visibility, and presses save.
 * getViewForPopup inflates and wires the layout once. showWithGame then binds the game, chooses
 * between a first save and an update from its store key, and shows the popup. Saving runs in two
 * stages through UploadCenter: a prepare step that reports progress, then a submit step whose
 * response decides the toast shown and whether the Repository marks the game as uploaded. Back
 * presses unwind the shared state in a fixed order: first the progress overlay and its running
 * task, then any open settings popover.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.ProgressWheel;
import com.alvovan.lib.views.popovers.PopoverView;
import com.alvovan.lib.views.popovers.UploadSettingsPopover;

import java.util.Date;

public class SaveGamePopup extends BasePopup {

    public static final String LOG_TAG = SaveGamePopup.class.getSimpleName();
    private EditText descriptionEditText;
    private CheckBox checkbox;
    private ImageView cover;
    private View mRootView;
    private View dimView;
    private View laterButton;
    private Button skillsButton;
    private Button languageButton;
    private Button ageButton;
    private View progressView;
    /**
     * Handle to the running prepare step, kept so cancelProgress can cancel it; it is cleared
     * there, not when an upload completes.
     */
    private AsyncTask<UploadedRequestData, String, UploadedRequestData> loadingTask;
    private Animation animation;
    private ProgressWheel mProgressWheel;
    private Game mGame;
    private EditText mAlbumNameEditText;
    /**
     * Set by setType from the game's store key; it selects the titles, the save action and whether
     * the progress wheel spins.
     */
    private Type mType = Type.SAVE;
    private enum Type {
        SAVE,
        UPDATE
    }

    /**
     * Most recent settings popover opened by any of the three option buttons; onBackPressed
     * dismisses it while it is still attached.
     */
    private PopoverView popover;

    public SaveGamePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each setup helper looks up its own child of the inflated root and stores it in a field, so
     * the fields are ready before showWithGame uses cover, descriptionEditText or
     * mAlbumNameEditText.
     */
    @Override
    protected View getViewForPopup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = inflater.inflate(R.layout.save_game_popup, null);
        setupDimView(mRootView);
        setupLaterButton(mRootView);
        setupAgeButton(mRootView);
        setupLanguageButton(mRootView);
        setupSaveButton(mRootView);
        setupSkillsButton(mRootView);
        setupProgressView(mRootView);

        checkbox = (CheckBox) mRootView.findViewById(R.id.public_check_box);
        descriptionEditText = (EditText) mRootView.findViewById(R.id.description_edit_text);
        mAlbumNameEditText = (EditText) mRootView.findViewById(R.id.albumName);
        // When the album name field gains focus while it still holds a "Game "-prefixed name, the
        // whole text is selected so typing replaces it.
        mAlbumNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (isDefaultName(mAlbumNameEditText.getText().toString())) {
                        mAlbumNameEditText.setSelectAllOnFocus(true);
                        mAlbumNameEditText.selectAll();
                    }
                }
            }
        });
        // The album name is shown read-only: it cannot be clicked, edited or focused here.
        mAlbumNameEditText.setClickable(false);
        mAlbumNameEditText.setEnabled(false);
        mAlbumNameEditText.setFocusable(false);
        cover = (ImageView) mRootView.findViewById(R.id.book_cover_image_view);
        return mRootView;
    }

    /**
     * True only when name starts with the five characters "Game ". For example, "Game 12" matches
     * but "Gamer" does not. "Game" is rejected by the length check before substring is called,
     * because it is shorter than the prefix.
     */
    private boolean isDefaultName(String name) {
        String defaultName = "Game ";
        return !TextUtils.isEmpty(name) && name.length() >= defaultName.length() && name.substring(0, defaultName.length()).equals(defaultName);
    }

    /**
     * A game with no storePk is treated as new (SAVE), and any non-null storePk means it is
     * updated instead. This must run after mGame is set, since it reads the field directly.
     */
    private void setType() {
        if(mGame.metaInfo.storePk == null) {
            mType = Type.SAVE;
        } else {
            mType = Type.UPDATE;
        }
        setUiElements();
    }

    /**
     * Title and save button text follow mType, and only UPDATE pre-fills the description with the
     * game's existing full description.
     */
    private void setUiElements() {
        TextView titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        Button saveBtn = (Button) mRootView.findViewById(R.id.save_button);

        switch (mType) {
            case SAVE:
                titleTextView.setText(getResources().getString(R.string.save_game));
                saveBtn.setText(getResources().getString(R.string.save_game));
                break;
            case UPDATE:
                titleTextView.setText(getResources().getString(R.string.update_game));
                saveBtn.setText(getResources().getString(R.string.update_game));
                descriptionEditText.setText(mGame.getFullDescription());
                break;

        }

        // Any exception from reading the album name is logged and leaves the field unchanged, so
        // binding the game still completes.
        try {
            mAlbumNameEditText.setText(mGame.getAlbum().getName());
        } catch (Exception ex) {
            Log.e(LOG_TAG,ex.getMessage());
        }
    }

    private void setupProgressView(View view) {
        progressView = view.findViewById(R.id.progress_view);
        mProgressWheel = (ProgressWheel) progressView.findViewById(R.id.pw_spinner);
    }

    /**
     * The overlay fades in whatever the type, but the wheel spins only in UPDATE mode; in both
     * modes its text comes from setProgressStatus.
     */
    private void showProgress() {
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        progressView.startAnimation(fadeIn);
        progressView.setVisibility(View.VISIBLE);

        switch (mType) {
            case UPDATE:
                mProgressWheel.spin();
                break;
        }
    }

    /**
     * Visibility is set to GONE at once, so isProgressShown reports false as soon as this runs,
     * even while the fade-out is still playing.
     */
    private void hideProgress() {
        Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        progressView.startAnimation(fadeout);
        progressView.setVisibility(View.GONE);

        switch (mType) {
            case UPDATE:
                mProgressWheel.stopSpinning();
                break;
        }
    }

    private void setProgressStatus(String status) {
        mProgressWheel.setText(status);
    }

    /**
     * cancel(true) lets the prepare task's thread be interrupted; nulling the handle makes a
     * second call skip the cancel.
     */
    private void cancelProgress() {
        hideProgress();
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
    }

    /**
     * The overlay's visibility is the only busy flag; onBackPressed uses it to decide whether back
     * cancels the upload.
     */
    private boolean isProgressShown() {
        return progressView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();
        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        dimView.startAnimation(fadein);
    }

    @Override
    protected void willBeHidden() {
        super.willBeHidden();
        Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        dimView.startAnimation(fadeout);
    }

    @Override
    protected View viewToAnimate() {
        return popupView.findViewById(R.id.animated_part);
    }

    @Override
    protected void onShown() {
        super.onShown();
    }

    /**
     * Every touch on the dim background is consumed by returning true, so it never reaches the
     * views behind. Lifting the finger flashes the later button instead of closing the popup.
     */
    private void setupDimView(View view) {
        dimView = view.findViewById(R.id.dim_view);
        dimView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    flickrDoneButton();
                }
                return true;
            }
        });
    }


    /**
     * Stops the flash animation from restarting while it runs; the animation's end callback resets
     * it.
     */
    private boolean animationStarted = false;

    /**
     * The animation and its listener are loaded on first use and then reused, and taps during a
     * run are ignored until onAnimationEnd clears animationStarted.
     */
    private void flickrDoneButton() {
        if (!animationStarted) {
            animationStarted = true;
            if (animation == null) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.news_done_fadeout);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationStarted = false;
                    }
                });
            }
            laterButton.startAnimation(animation);
        }
    }

    /**
     * The later button only hides the popup; nothing is uploaded.
     */
    private void setupLaterButton(View view) {
        View button = view.findViewById(R.id.laterButton);
        UiUtils.makeButtonSelectable(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        laterButton = button;
    }

    /**
     * The button's tag holds the selected IDTitle and starts as the first category from the
     * publish options, so that list must be loaded and non-empty before the popup is built. The
     * upload code reads the id back from this tag.
     */
    private void setupSkillsButton(View view) {
        final Button button = (Button) view.findViewById(R.id.skills_button);
        UiUtils.makeButtonSelectable(button);
        button.setTag(UploadCenter.getInstance().getPublishOptions().data.categories.get(0));
        button.setText(((PublishOptionsResponse.IDTitle) button.getTag()).title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a popover anchored to the tapped button that lists every category; a
                // selection replaces both the label and the tag, keeping the two in step.
                popover = UploadSettingsPopover.showPopover((BaseActivity) getContext()
                        , (ViewGroup) popupView, view
                        , UploadCenter.getInstance().getPublishOptions().data.categories
                        , new UploadSettingsPopover.UploadSettingsListener() {
                    @Override
                    public void settingSelected(PublishOptionsResponse.IDTitle selectedSetting) {
                        button.setText(selectedSetting.title);
                        button.setTag(selectedSetting);
                    }
                });
            }
        });
        skillsButton = button;
    }


    /**
     * Same pattern as the skills button but for age groups, starting from the first age group.
     */
    private void setupAgeButton(View view) {
        final Button button = (Button) view.findViewById(R.id.age_button);
        UiUtils.makeButtonSelectable(button);
        button.setTag(UploadCenter.getInstance().getPublishOptions().data.age_groups.get(0));
        button.setText(((PublishOptionsResponse.IDTitle) button.getTag()).title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popover = UploadSettingsPopover.showPopover((BaseActivity) getContext()
                        , (ViewGroup) popupView, view
                        , UploadCenter.getInstance().getPublishOptions().data.age_groups
                        , new UploadSettingsPopover.UploadSettingsListener() {
                    @Override
                    public void settingSelected(PublishOptionsResponse.IDTitle selectedSetting) {
                        button.setText(selectedSetting.title);
                        button.setTag(selectedSetting);
                    }
                });
            }
        });
        ageButton = button;
    }


    /**
     * Same pattern again for languages; both upload paths read this button's tag id as langId.
     */
    private void setupLanguageButton(View view) {
        final Button button = (Button) view.findViewById(R.id.language_button);
        UiUtils.makeButtonSelectable(button);
        button.setTag(UploadCenter.getInstance().getPublishOptions().data.languages.get(0));
        button.setText(((PublishOptionsResponse.IDTitle) button.getTag()).title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popover = UploadSettingsPopover.showPopover((BaseActivity) getContext()
                        , (ViewGroup) popupView, view
                        , UploadCenter.getInstance().getPublishOptions().data.languages
                        , new UploadSettingsPopover.UploadSettingsListener() {
                    @Override
                    public void settingSelected(PublishOptionsResponse.IDTitle selectedSetting) {
                        button.setText(selectedSetting.title);
                        button.setTag(selectedSetting);
                    }
                });
            }
        });
        languageButton = button;
    }


    private void setupSaveButton(View view) {

        final Button button = (Button) view.findViewById(R.id.save_button);
        UiUtils.makeButtonSelectable(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mType) {
                    case SAVE:
                        ttbPlusMetaDataUpload();
                        break;
                    case UPDATE:
                        // In UPDATE mode, only metadata is sent when the album has an upload date
                        // and was not modified after it; otherwise the whole package is rebuilt
                        // and sent. For example, an upload at 10:00 with a modification at 09:30
                        // sends metadata only. A modification at 10:15, or no upload date at all,
                        // sends the full package.
                        if (mGame.getAlbum().getUploadDate() != null && !mGame.getAlbum().getModifiedDate().after(mGame.getAlbum().getUploadDate())) {
                            metaDataUpload();
                        } else {
                            ttbPlusMetaDataUpload();
                        }
                        break;
                }

            }
        });
    }

    /**
     * Full upload: checks the description, creates S3 credentials, prepares the game package, then
     * submits it with the form values. If the description is empty or credentials cannot be
     * created, it returns early with a toast before any progress is shown.
     */
    private void ttbPlusMetaDataUpload() {
        String message = descriptionEditText.getText().toString();
        if (message == null || message.isEmpty()) {
            Toast.makeText(getContext(), "Please provide a short description for your game", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UploadCenter.getInstance().createS3Credentials()) {
            Toast.makeText(getContext(), "Can't create AWS Credentials. Please try again later", Toast.LENGTH_SHORT).show();
            return;
        }
        setProgressStatus("Uploading...");
        showProgress();
        // strings[0] is the status text, and an optional strings[1] is a percentage multiplied by
        // 3.6 for the wheel, so "50" becomes 180 and "100" becomes 360.
        UploadCenter.ProgressListener listener = new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] strings) {
                setProgressStatus(strings[0]);
                if (strings.length > 1) {
                    mProgressWheel.setProgress((int) (Integer.parseInt(strings[1]) * 3.6));
                }
            }

            @Override
            public void onDone(UploadedRequestData uploadedRequestData) {
                // Form values are read from the views only once preparation has finished, so edits
                // made during the upload are included. The ids come from the three option buttons'
                // tags, and pblic is 1 when the checkbox is ticked, otherwise 0.
                if (uploadedRequestData.result) {
                    uploadedRequestData.description = descriptionEditText.getText().toString();
                    uploadedRequestData.description = uploadedRequestData.description == null ? "" : uploadedRequestData.description;
                    uploadedRequestData.game.setFullDescription(descriptionEditText.getText().toString());
                    uploadedRequestData.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    uploadedRequestData.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    uploadedRequestData.catId = ((PublishOptionsResponse.IDTitle) skillsButton.getTag()).id;
                    uploadedRequestData.pblic = checkbox.isChecked() ? 1 : 0;
                    setProgressStatus("Submitting changes");
                    UploadCenter.getInstance().submitUploadedGame(uploadedRequestData, new UploadCenter.ProgressListener() {
                        @Override
                        public void onProgress(String[] strings) {
                        }

                        @Override
                        public void onDone(UploadedRequestData uploadedRequestData) {
                            // The overlay is hidden before the outcome is reported. A missing
                            // response, or a failure with no reason, shows "Unknown error"; a
                            // failure with a reason shows that reason.
                            hideProgress();
                            String unknown_error = "Unknown error";
                            if (uploadedRequestData.submitResponse == null) {
                                Toast.makeText(getContext(), unknown_error, Toast.LENGTH_SHORT).show();
                            } else if (!uploadedRequestData.submitResponse.isSuccess()) {
                                String text = uploadedRequestData.submitResponse.getFailReason() == null ? unknown_error : uploadedRequestData.submitResponse.getFailReason();
                                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                            } else {
                                // On success the album gets the current time as its upload date,
                                // which the save button's UPDATE check later compares with the
                                // modified date. The repository then records the returned album id
                                // and the popup closes.
                                mGame.getAlbum().setUploadDate(new Date());
                                Repository.getInstance().gameIsUploaded(mGame,uploadedRequestData.submitResponse.getAlbumId());
                                hide();
                                Toast.makeText(getContext(), "Upload successful", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // A failed prepare step shows its failReason and hides the overlay without
                    // submitting anything.
                    Toast.makeText(getContext(), uploadedRequestData.failReason, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        };
        loadingTask = UploadCenter.getInstance().prepareGameForUpload(mGame, listener);
    }

    /**
     * Metadata-only upload, reached only from UPDATE mode for unmodified games. It creates no
     * credentials, calls prepareGame instead of prepareGameForUpload, and its progress updates
     * change only the status text.
     */
    private void metaDataUpload() {
        String message = descriptionEditText.getText().toString();
        if (message == null || message.isEmpty()) {
            Toast.makeText(getContext(), "Please provide a short description for your game", Toast.LENGTH_SHORT).show();
            return;
        }

        setProgressStatus("Uploading...");
        showProgress();
        UploadCenter.ProgressListener listener = new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] strings) {
                setProgressStatus(strings[0]);
            }

            @Override
            public void onDone(UploadedRequestData uploadedRequestData) {
                if (uploadedRequestData.result) {
                    uploadedRequestData.description = descriptionEditText.getText().toString();
                    uploadedRequestData.description = uploadedRequestData.description == null ? "" : uploadedRequestData.description;
                    uploadedRequestData.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    uploadedRequestData.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    uploadedRequestData.catId = ((PublishOptionsResponse.IDTitle) skillsButton.getTag()).id;
                    uploadedRequestData.pblic = checkbox.isChecked() ? 1 : 0;
                    setProgressStatus("Submitting changes");
                    UploadCenter.getInstance().submitUploadedGame(uploadedRequestData, new UploadCenter.ProgressListener() {
                        @Override
                        public void onProgress(String[] strings) {
                        }

                        @Override
                        public void onDone(UploadedRequestData uploadedRequestData) {
                            hideProgress();
                            String unknown_error = "Unknown error";
                            if (uploadedRequestData.submitResponse == null) {
                                Toast.makeText(getContext(), unknown_error, Toast.LENGTH_SHORT).show();
                            } else if (!uploadedRequestData.submitResponse.isSuccess()) {
                                String text = uploadedRequestData.submitResponse.getFailReason() == null ? unknown_error : uploadedRequestData.submitResponse.getFailReason();
                                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                            } else {
                                // Unlike the full upload path, success here also copies the album
                                // name field and the description into the local game before the
                                // repository is notified.
                                mGame.getAlbum().setUploadDate(new Date());
                                mGame.getAlbum().setName(mAlbumNameEditText.getText().toString());
                                mGame.setFullDescription(descriptionEditText.getText().toString());
                                Repository.getInstance().gameIsUploaded(mGame,uploadedRequestData.submitResponse.getAlbumId());
                                hide();
                                Toast.makeText(getContext(), "Upload successful", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getContext(), uploadedRequestData.failReason, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        };
        loadingTask = UploadCenter.getInstance().prepareGame(mGame,listener);
    }

    /**
     * Calling show without a game always throws; callers must use showWithGame so that mGame, the
     * cover and the type are set first.
     */
    @Override
    public void show() {
        throw new NoSuchMethodError("Please use show with game method");
    }

    /**
     * The cover is decoded from the game's image path, and setType runs before super.show so the
     * titles, button text and description are in place when the popup appears. getViewForPopup
     * must already have run, because cover and mRootView are used here.
     */
    public void showWithGame(final Game game) {
        mGame = game;

        cover.setImageBitmap(ImageUtils.decodeFile(game.getCoverImagePath()));
        setType();
        super.show();
    }

    /**
     * Back first cancels a running upload, then closes an open settings popover, and only
     * otherwise falls through to the base popup; returning true marks the press as handled.
     */
    @Override
    public boolean onBackPressed() {
        if (isProgressShown()) {
            cancelProgress();
            return true;
        }
        if (popover != null && popover.getParent() != null) {
            popover.dissmissPopover(true);
            popover = null;
            return true;
        }
        return super.onBackPressed();
    }
}
