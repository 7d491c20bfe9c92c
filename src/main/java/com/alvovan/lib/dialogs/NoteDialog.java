/*
 * Shows a one-button message dialog whose title, note and optional button label come from the
 * fragment arguments under the DIALOG_ keys. The arguments must be set before the dialog is
 * created, and a click on the button dismisses it.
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

public class NoteDialog extends DialogFragment implements OnClickListener {

    private View mRootView;
    private TextView mNoteTextView;
    private TextView mTitleTextView;
    private Button mPositiveBtn;
    /**
     * Argument keys; the caller puts the strings into the Bundle passed to setArguments.
     */
    public static final String DIALOG_NOTE = "note";
    public static final String DIALOG_TITLE = "title";
    public static final String DIALOG_POSITIVE_BTN_TEXT = "positiveBtnText";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRootView = inflater.inflate(R.layout.note_dialog_layout, null);
        setViews();
        builder.setView(mRootView);
        final AlertDialog dialog = builder.create();
        // Zero spacing drops the AlertDialog's default padding around the inflated layout.
        dialog.setView(mRootView, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * Set all layout views.
     */
    private void setViews() {
        mTitleTextView = (TextView) mRootView.findViewById(R.id.title);
        mNoteTextView = (TextView) mRootView.findViewById(R.id.question);
        mPositiveBtn = (Button) mRootView.findViewById(R.id.positiveBtn);

        // getArguments must be non-null here; a missing title or note key leaves that text empty.
        mTitleTextView.setText(getArguments().getString(DIALOG_TITLE));
        mNoteTextView.setText(getArguments().getString(DIALOG_NOTE));

        mPositiveBtn.setOnClickListener(this);

        String positiveBtnText = getArguments().getString(DIALOG_POSITIVE_BTN_TEXT);

        // An empty or absent label keeps the button text from the layout.
        if (!TextUtils.isEmpty(positiveBtnText)) {
            mPositiveBtn.setText(positiveBtnText);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the positive button has this listener, so each click just closes the dialog.
        dismiss();
    }

}
