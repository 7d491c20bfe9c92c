/*
 * Builds a vertical QuickAction menu with a feedback entry and a Facebook page entry, and hands
 * each tap to the matching ShareUtils call. goShare and usingGooglePlay are protected instance
 * hooks: one delegates to ShareUtils.share and the other returns true.
 */
package com.alvovan.lib.views.popovers;

import android.app.Activity;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.ShareUtils;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SharePanel {
	
	/**
	 * These values are used as action ids and also compared against click positions. The order of
	 * addActionItem calls must match them.
	 */
	private static final int FEEDBACK_INDEX = 0;
	private static final int FACEBOOK_PAGE_INDEX = 1;
	
	public static QuickAction quickActionMenu(final BaseActivity activity, final Class<? extends SharePanel> sharePanel) {
		ActionItem feedbackItem = new ActionItem(FEEDBACK_INDEX, activity.getString(R.string.give_feedback));
		ActionItem facebookPageItem = new ActionItem(FACEBOOK_PAGE_INDEX, activity.getString(R.string.facebook_page));
		QuickAction quickAction = new QuickAction(activity, QuickAction.VERTICAL);
		quickAction.addActionItem(feedbackItem);
		quickAction.addActionItem(facebookPageItem);
		
		quickAction.setAnimStyle(3);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The switch is on pos, not actionId. It picks the right action only because the
				// items were added in the same order as their index values, for example pos 1 for
				// the Facebook page.
				switch (pos) {
				case FEEDBACK_INDEX:
					ShareUtils.giveFeedback(activity);
					break;
				case FACEBOOK_PAGE_INDEX:
					ShareUtils.visitFacebookPage(activity);
					break;
				default:
					break;
				}
				
			}
		});
		
		return quickAction;
	}
	
	protected void goShare(final Activity activity) {
		ShareUtils.share(activity);
	}
	
	protected boolean usingGooglePlay() {
		return true;
	}

}
