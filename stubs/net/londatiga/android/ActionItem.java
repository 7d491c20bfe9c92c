/*
 * Stand-in for QuickAction's ActionItem (net.londatiga.android, a small popup-menu library not on Maven Central):
 * one entry of a QuickAction: action id, title and optional icon.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
