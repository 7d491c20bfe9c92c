/*
 * Drag-and-drop photo grid for editing a game, topped by a text field for the game's name. setup
 * places the EditText and then the grid inside one vertical LinearLayout, and notifyDataSetChanged
 * re-wires every cell after the base class refreshes. Each cell's PhotoViewWrapper is observed: a
 * delete tap opens a confirmation dialog and a photo tap goes to the GameEdit callback, but only
 * while a callback is set and the view is enabled. Edit mode controls whether the delete buttons
 * are visible.
 */
package com.alvovan.lib.shelf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.shelf.GameCreatorGridAdapter.PhotoViewWrapper;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.NoCursorEditText;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Platform: Android Description: This class includes all the grid data of a
 * game
 */
public class GameCreatorGrid extends VerticalDragDropGrid {

	private LinearLayout linearLayout;
	private EditText editText;
	private boolean editMode = false;
	private GameEdit gameEdit;

	/**
	 * Callback the host supplies through setGameAction; without it, the observer ignores every
	 * cell event.
	 */
	public interface GameEdit {
		public void selectPhoto(MutablePhoto photo, View view);

		public void deletePhoto(MutablePhoto photo);
	}

	private Observer observer = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (gameEdit != null) {
				// updateObservers registers this observer only on PhotoViewWrapper instances, so
				// the cast holds; data is the wrapper's tag.
				GameCreatorGridAdapter.PhotoViewWrapper aWrapper = (PhotoViewWrapper) observable;

				// Get the object from the photo view -
				// it can either be a photo or GameCreatorGridAdapter.ADD_PHOTO_TAG
				if (data instanceof MutablePhoto) {
					// currentState is read here because the wrapper sets it just before notifying
					// and resets it to NORMAL right after.
					switch (aWrapper.currentState) {
					case DELETE:
						if (isEnabled()) {
							showDialogForDeletingThisPhoto(data);
						}
						break;
					case SELECTED:
						if (isEnabled()) {
							gameEdit.selectPhoto((MutablePhoto) data,
									aWrapper.imageView);
						}
					default:
						break;
					}
				}
			}
		}
	};

	public GameCreatorGrid(Context context) {
		super(context);
	}

	public GameCreatorGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameCreatorGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void setup() {
		setClipChildren(false);

		// Must exist before super.setup() runs: addGridToContainer puts the grid into it and would
		// fail on null.
		linearLayout = new LinearLayout(getContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(params);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		addView(linearLayout);

		editText = new NoCursorEditText(getContext());
		editText.setBackgroundResource(R.drawable.edittext_modified_states);
		editText.setHint(getResources().getString(R.string.games_name));

		// Starts non-focusable so the field does not take focus or open the keyboard on its own;
		// the Done handler below returns it to this state.
		editText.setFocusable(false);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) Utils.convertDpToPixel(300, getContext()),
				(int) Utils.convertDpToPixel(50, getContext()));

		layoutParams.leftMargin = (int)Utils.convertDpToPixel(
				(int) Utils.convertDpToPixel(10, getContext()), getContext());

		layoutParams.topMargin = (int)Utils.convertDpToPixel(
				(int) Utils.convertDpToPixel(5, getContext()), getContext());

		editText.setLayoutParams(layoutParams);

		linearLayout.addView(editText);
		linearLayout.setClipChildren(false);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		super.setup();

		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The label registers KEYCODE_ENTER as the custom action id, which is why the listener
		// accepts that value as well as IME_ACTION_DONE.
		editText.setImeActionLabel("Done", KeyEvent.KEYCODE_ENTER);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					editText.clearFocus();
					editText.setFocusable(false);
					UiUtils.hideKeyboard(getContext(), editText);
				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});

		editText.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
	}

	@Override
	protected void addGridToContainer() {
		linearLayout.addView(grid);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	public void notifyDataSetChanged() {
		// Detaches the current grid from linearLayout before the base refresh; the parent check
		// skips this when no grid exists yet or the grid sits elsewhere.
		if (grid != null && grid.getParent() == linearLayout) {
			linearLayout.removeView(grid);
		}

		super.notifyDataSetChanged();

		addView(linearLayout);
		// Cells built by the adapter's view() start with no observer and with their delete buttons
		// as inflated, so both are reapplied here.
		updateObservers();
		updateEditMode();
	}

	/**
	 * We changed height to exclude the edittext.
	 */
	@Override
	public int getHeightForGrid() {
		return super.getHeightForGrid()
				- (int) Utils.convertDpToPixel(25, getContext());
	}

	public void setEditMode(boolean isEditMode) {
		this.editMode = isEditMode;

		updateEditMode();
	}

	public void updateEditMode() {

		// Relies on every grid child carrying a PhotoViewWrapper as its tag, which the adapter's
		// view() sets.
		List<View> photoViewWrapperArray = grid.getChildren();

		for (View view : photoViewWrapperArray) {
			PhotoViewWrapper wrapper = (PhotoViewWrapper) view.getTag();
			// The add-photo cell never shows a delete button; INVISIBLE keeps its space, so the
			// cell layout does not shift.
			boolean shouldShowDeleteButton = editMode
					&& wrapper.isAddPhotoView() == false;
			wrapper.deleteView
					.setVisibility(shouldShowDeleteButton ? View.VISIBLE
							: View.INVISIBLE);
		}
	}

	public void updateObservers() {
		List<View> photoViewWrapperArray = (grid).getChildren();
		for (View view : photoViewWrapperArray) {
			PhotoViewWrapper wrapper = (PhotoViewWrapper) view.getTag();

			// Only wrappers with no observer get this one, so repeated refreshes never register it
			// twice.
			if (wrapper.countObservers() == 0) {
				wrapper.addObserver(observer);
			}
		}
	}

	public void setGameAction(GameEdit gameEdit) {
		this.gameEdit = gameEdit;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public EditText getEditText() {
		return editText;
	}

	private void showDialogForDeletingThisPhoto(final Object data) {
		QuestionDialog questionDialog = new QuestionDialog();
		Bundle args = new Bundle();
		args.putString("title",
				getContext().getString(R.string.delete_photo));
		args.putString("question",
				getContext().getString(R.string.delete_this_photo));
		args.putString("positiveBtnText",
				getContext().getString(R.string.delete));
		questionDialog.setArguments(args);
		questionDialog
				.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
					@Override
					public void onPositiveSelection() {
						// After the callback deletes the photo, the grid refreshes so the removed
						// cell disappears.
						gameEdit.deletePhoto((MutablePhoto) data);
						notifyDataSetChanged();
					}

					@Override
					public void onNegativeSelection() {
					}
				});
		// The grid's context must be a FragmentActivity, otherwise this cast throws.
		FragmentManager fm = ((FragmentActivity) getContext())
				.getSupportFragmentManager();
		questionDialog.show(fm, "QuestionDialog");
	}

	public View getAddPhotoView() {
		// The add-photo cell is the adapter's last item, so the last child's image view is
		// returned; an empty grid gives null.
		return grid.getChildren().isEmpty() ? null : ((PhotoViewWrapper) grid
                .getChildren().get(grid.getChildren().size() - 1).getTag()).imageView;
	}





}
