/*
 * Shows a list of MutableQuestion items with a preview image each, and switches between a browse
 * layout and an edit layout with move and delete handles. The adapter keeps its own list and
 * overrides getCount, getItem and remove to use it, because the ArrayAdapter superclass is built
 * with no items. setEditMode refreshes the list only when the mode actually changes. setQuestions
 * and remove change the list without calling notifyDataSetChanged.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestionArrayAdapter extends ArrayAdapter<MutableQuestion> {
	private boolean editMode = false;
	private List<MutableQuestion> questions;

	public QuestionArrayAdapter(Context context, List<MutableQuestion> objects) {
		super(context, R.layout.question_list_cell);
		// Because this is a copy, later changes to the caller's list are not seen here;
		// setQuestions, by contrast, stores the given list itself.
		questions = new ArrayList<MutableQuestion>(objects);
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public MutableQuestion getItem(int position) {
		return questions.get(position);
	}

	@Override
	public void remove(MutableQuestion object) {
		questions.remove(object);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.e("GameCreatorActivity", "getView " + position + " " + this);
		if (parent == null) {
			return null;
		}

		View cellView = convertView;
		QuestionCellWrapper viewWrapper;
		if (cellView == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cellView = vi.inflate(R.layout.question_list_cell, null);
			viewWrapper = new QuestionCellWrapper(cellView);
			cellView.setTag(viewWrapper);
		} else {
			viewWrapper = new QuestionCellWrapper(cellView);
		}

		MutableQuestion question = getItem(position);
		viewWrapper.updateWithQuestion(question, editMode);
		return cellView;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		boolean didEditingModeChanged = this.editMode != editMode;
		this.editMode = editMode;
		if (didEditingModeChanged) {
			notifyDataSetChanged();
		}
	}

	public List<MutableQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(List<MutableQuestion> questions) {
		this.questions = questions;
	}

	static class QuestionCellWrapper {
		ImageView previewImageView;
		View moveView;
		View deleteView;
		View disclosureView;

		Question question;

		QuestionCellWrapper(View view) {
			previewImageView = (ImageView) view
					.findViewById(R.id.question_preview);
			moveView = view.findViewById(R.id.drag_handle);
			deleteView = view.findViewById(R.id.click_remove);
			disclosureView = view.findViewById(R.id.disclosure_indicator);
		}

		/**
		 * Decodes a preview only when q differs from the stored question: the shape image file if
		 * q has a path, otherwise the tt_icon resource. Edit mode shows the drag and delete
		 * handles and hides the disclosure indicator; browse mode does the reverse.
		 */
		void updateWithQuestion(Question q, boolean isEditMode) {
			if (this.question != q) {
				Bitmap bmp;
				if (q.getShapeImagePath() != null) {
					bmp = ImageUtils.decodeFile(q.getShapeImagePath());
				} else {
					bmp = ImageUtils.decodeResource(previewImageView
							.getResources(), R.drawable.tt_icon);
				}
				previewImageView.setImageBitmap(bmp);
			}

			moveView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
			deleteView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
			disclosureView
					.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		}
	}
}
