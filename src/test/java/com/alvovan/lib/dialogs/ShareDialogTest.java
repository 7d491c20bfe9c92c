/*
 * Checks both buttons of ShareDialog. show() attaches a new dialog to a plain Activity's fragment
 * manager, with a listener that appends each callback's word to chosen. Each click must fire only
 * its own callback and remove the dialog.
 */
package com.alvovan.lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.ShareInnerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The author's choice in the share dialog: update the uploaded game or share it. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Collects the callbacks in order, so "updateshare" proves that each fired once, in click
     * order.
     */
    private final StringBuilder chosen = new StringBuilder();

    private ShareDialog show(Activity activity) {
        ShareDialog dialog = new ShareDialog(new ShareInnerListener() {
            public void onUpdate() { chosen.append("update"); }
            public void onSystemShare() { chosen.append("share"); }
        });
        dialog.show(activity.getFragmentManager(), "Share");
        // Runs the show transaction now, so that getDialog() returns the shown dialog.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void eachButtonGivesItsChoiceAndClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDialog update = show(activity);
        update.getDialog().findViewById(R.id.updateBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("update", chosen.toString());
        // No longer added: the click also dismissed the dialog.
        assertFalse(update.isAdded());

        ShareDialog share = show(activity);
        share.getDialog().findViewById(R.id.shareBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("updateshare", chosen.toString());
        assertFalse(share.isAdded());
    }
}
