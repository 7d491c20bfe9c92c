/*
 * Asks the author of a game whether to update the upload or share it, and reports the choice to a
 * ShareInnerListener. The dialog inflates its own layout, wires both buttons to onClick, and
 * closes on either tap before dispatching. The no-argument constructor is the one the framework
 * uses when it recreates the fragment. That leaves mListener null, so taps then only close the
 * dialog.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.ShareInnerListener;

/**
 * Offered to the author of a game: update the uploaded game, or share it.
 */
public class ShareDialog extends DialogFragment implements OnClickListener {

    private ShareInnerListener mListener;
    private View mRootView;

    public ShareDialog() {
    }

    public ShareDialog(ShareInnerListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With no parent, the layout's root params are not resolved against any container.
        mRootView = inflater.inflate(R.layout.share_dialog_layout, null);
        setViews();
        builder.setView(mRootView);
        final AlertDialog dialog = builder.create();
        // Zero spacing removes the padding AlertDialog adds around a custom view.
        dialog.setView(mRootView, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * Set all layout views.
     */
    private void setViews() {
        Button updateBtn = (Button) mRootView.findViewById(R.id.updateBtn);
        Button shareBtn = (Button) mRootView.findViewById(R.id.shareBtn);
        updateBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the dialog whether or not a listener exists.
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.updateBtn) {
            mListener.onUpdate();
        } else if (v.getId() == R.id.shareBtn) {
            mListener.onSystemShare();
        }
    }
}
