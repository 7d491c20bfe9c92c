/*
 * Shows a yes/no dialog built from fragment arguments and reports the user's choice to an
 * OnDialogSelectionListener. The title, question and optional button labels are read from the
 * DIALOG_ keys when the dialog is created. A click on either button calls the matching listener
 * method and then dismisses. The listener is given in code through setSelectionListener, not
 * through the arguments.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.alvovan.lib.R;

public class QuestionDialog extends DialogFragment implements OnClickListener {

    /**
     * Callback for the choice; one method is called per button click, before the dialog closes.
     */
    public static interface OnDialogSelectionListener {
        public void onPositiveSelection();

        public void onNegativeSelection();
    }
    private View mRootView;
    private TextView mQuestionTextView;
    private TextView mTitleTextView;
    private Button mPositiveBtn;
    private Button mNegativeBtn;
    private OnDialogSelectionListener mDialogSelectionListener;
    /**
     * Argument keys; the caller supplies the strings in the Bundle given to setArguments before
     * showing the dialog.
     */
    public static final String DIALOG_QUESTION = "question";
    public static final String DIALOG_NEGATIVE_BTN_TEXT = "negativeBtnText";
    public static final String DIALOG_POSITIVE_BTN_TEXT = "positiveBtnText";
    public static final String DIALOG_TITLE = "title";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRootView = inflater.inflate(R.layout.question_dialog_layout, null);
        setViews();
        builder.setView(mRootView);
        final AlertDialog dialog = builder.create();
        // Zero spacing drops the default AlertDialog padding around the custom layout.
        dialog.setView(mRootView, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * Set all layout views.
     */
    private void setViews() {
        mTitleTextView = (TextView) mRootView.findViewById(R.id.title);
        mQuestionTextView = (TextView) mRootView.findViewById(R.id.question);
        mPositiveBtn = (Button) mRootView.findViewById(R.id.positiveBtn);
        mNegativeBtn = (Button) mRootView.findViewById(R.id.negativeBtn);

        // getArguments must be non-null; an absent title or question shows as empty text.
        mTitleTextView.setText(getArguments().getString(DIALOG_TITLE));
        mQuestionTextView.setText(getArguments().getString(DIALOG_QUESTION));

        mPositiveBtn.setOnClickListener(this);
        mNegativeBtn.setOnClickListener(this);

        String positiveBtnText = getArguments().getString(DIALOG_POSITIVE_BTN_TEXT);
        String negativeBtnText = getArguments().getString(DIALOG_NEGATIVE_BTN_TEXT);

        // Empty or missing labels leave the layout's default button texts in place.
        if (!TextUtils.isEmpty(positiveBtnText)) {
            mPositiveBtn.setText(positiveBtnText);
        }

        if (!TextUtils.isEmpty(negativeBtnText)) {
            mNegativeBtn.setText(negativeBtnText);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positiveBtn) {
            // The listener runs before dismiss, while the dialog is still showing; it must have
            // been set, or this call throws a NullPointerException.
            mDialogSelectionListener.onPositiveSelection();
            dismiss();
        } else if (v.getId() == R.id.negativeBtn) {
            mDialogSelectionListener.onNegativeSelection();
            dismiss();
        }
    }

    /**
     * Must be called before either button can be clicked, since onClick calls the listener without
     * checking it.
     */
    public void setSelectionListener(OnDialogSelectionListener dialogSelectionListener) {
        mDialogSelectionListener = dialogSelectionListener;
    }

}
