/*
 * Holds static helpers for Android views. Two walk a view tree recursively to set a typeface or
 * the enabled state. Others hide the soft keyboard, read screen sizes into a DeviceInfo, or attach
 * touch listeners that show press feedback. Those listeners replace any touch listener set earlier
 * and return false, so the view's own click handling still gets the events.
 */
package com.alvovan.lib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.newplayer.DeviceInfo;

public class UiUtils {

	private static final float PRESSED_ALPHA = 0.6f;
	private static final float PRESSED_SCALE = 0.95f;
	private static final int DIM_COLOR = Color.argb(0x77, 0, 0, 0);

	/**
	 * Walks the tree depth-first; only TextView instances, subclasses such as Button and EditText
	 * included, get the typeface, and other leaf views are skipped.
	 */
	public static void setTypefaceToAllObject(View view, Typeface typeface) {
		if (view == null) {
			return;
		}
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setTypefaceToAllObject(group.getChildAt(i), typeface);
			}
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token names the window whose keyboard is hidden; nothing happens when
		// the service or the view is missing.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The group itself and every descendant, at any depth, get the same enabled state.
	 */
	public static void setViewGroupEnabled(ViewGroup group, boolean enabled) {
		group.setEnabled(enabled);
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setViewGroupEnabled((ViewGroup) child, enabled);
			} else {
				child.setEnabled(enabled);
			}
		}
	}

	public static DeviceInfo getDeviceMetrics(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics gives the area available to the app, which can leave out system bars, while
		// getRealMetrics gives the whole display; both pairs are stored so callers can tell them
		// apart.
		display.getMetrics(metrics);
		DisplayMetrics realMetrics = new DisplayMetrics();
		display.getRealMetrics(realMetrics);
		DeviceInfo info = new DeviceInfo();
		info.setWidth(metrics.widthPixels);
		info.setHeight(metrics.heightPixels);
		info.setFullWidth(realMetrics.widthPixels);
		info.setFullHeight(realMetrics.heightPixels);
		return info;
	}

	public static void makeButtonSelectable(View view) {
		// Uses CENTER, so the view shrinks around its middle.
		makeButtonSelectable(view, Utils.SelectableMode.CENTER);
	}

	/** dims and shrinks the view while pressed; the mode is the corner it shrinks towards */
	public static void makeButtonSelectable(View view, final Utils.SelectableMode mode) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// LEFT_BOTTOM pivots at the bottom-left corner so the view shrinks towards it;
					// any other mode pivots at the centre.
					if (mode == Utils.SelectableMode.LEFT_BOTTOM) {
						v.setPivotX(0);
						v.setPivotY(v.getHeight());
					} else {
						v.setPivotX(v.getWidth() / 2f);
						v.setPivotY(v.getHeight() / 2f);
					}
					// While pressed the view is drawn at 60% opacity and 95% size.
					v.setAlpha(PRESSED_ALPHA);
					v.setScaleX(PRESSED_SCALE);
					v.setScaleY(PRESSED_SCALE);
					break;
				case MotionEvent.ACTION_UP:
				// Cancel resets too, so a press that moves off into a scroll does not leave the
				// view dimmed or shrunk.
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1f);
					v.setScaleX(1f);
					v.setScaleY(1f);
					break;
				}
				// Not consuming the event lets the view's click listener still fire.
				return false;
			}
		});
	}

	/** darkens the image while it is pressed */
	public static ImageView getDimmedImageView(ImageView imageView) {
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView image = (ImageView) v;
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// SRC_ATOP tints only the image's opaque pixels with the translucent black, so
					// transparent areas stay clear.
					image.setColorFilter(DIM_COLOR, PorterDuff.Mode.SRC_ATOP);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					image.clearColorFilter();
					break;
				}
				return false;
			}
		});
		// Returns the same view so the call can wrap a lookup inline.
		return imageView;
	}
}
