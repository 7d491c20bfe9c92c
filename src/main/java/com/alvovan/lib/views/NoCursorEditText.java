/*
 * Drops focus when the back key is released before the IME sees it, and becomes focusable again on
 * the next touch.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class NoCursorEditText extends EditText {

	public NoCursorEditText(Context context) {
		this(context, null);
	}

	public NoCursorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// setFocusable(false) also clears touch-mode focusability, so it is restored here;
				// returning false leaves normal touch handling in place.
				NoCursorEditText.this.setFocusableInTouchMode(true);
				return false;
			}
		});
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// The result stays false, so the back event is not consumed.
			NoCursorEditText.this.setFocusable(false);
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
}
