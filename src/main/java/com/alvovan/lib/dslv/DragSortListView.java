/*
 * Drives drag-to-reorder and tap-to-remove itself rather than handing them to ListView.
 * onInterceptTouchEvent claims a gesture on ACTION_DOWN if it lands on a row's remove view, or
 * failing that its drag handle, and records the state. onTouchEvent then finishes that gesture
 * from removePosition or floatView while leaving other touches to ListView. Listeners only receive
 * positions; changing the adapter's data is left to them.
 */
package com.alvovan.lib.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alvovan.lib.R;

/**
 * A ListView whose rows can be reordered by dragging their drag handle and removed by
 * tapping their remove view (ids given by the drag_handle_id and click_remove_id attributes).
 */
public class DragSortListView extends ListView {

	public interface DragListener {
		public void drag(int from, int to);
	}

	public interface DropListener {
		public void drop(int from, int to);
	}

	public interface RemoveListener {
		public void remove(int which);
	}

	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;

	private boolean dragEnabled = true;
	private boolean removeEnabled = true;
	private int dragHandleId;
	private int clickRemoveId;

	private View floatView;
	/**
	 * -1 equals INVALID_POSITION, so "no drag or remove in progress" is the same test everywhere.
	 */
	private int dragStartPosition = -1;
	private int floatPosition = -1;
	private float touchStartY;
	private int removePosition = -1;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView, 0, 0);
		dragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
		removeEnabled = a.getBoolean(R.styleable.DragSortListView_remove_enabled, true);
		dragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0);
		clickRemoveId = a.getResourceId(R.styleable.DragSortListView_click_remove_id, 0);
		a.recycle();
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				// Child indexes count from the first visible row, not from the adapter start.
				View row = getChildAt(position - getFirstVisiblePosition());
				// The remove view is checked before the handle, so a touch on both starts a
				// removal.
				if (removeEnabled && removeListener != null && isTouchOn(row, clickRemoveId, ev)) {
					removePosition = position;
					return true;
				}
				if (dragEnabled && isTouchOn(row, dragHandleId, ev)) {
					// The row itself is moved, not a copy.
					floatView = row;
					dragStartPosition = position;
					floatPosition = position;
					touchStartY = ev.getY();
					// The row is dimmed while dragged and restored to full alpha on drop.
					row.setAlpha(0.7f);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (removePosition != INVALID_POSITION) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				int which = removePosition;
				removePosition = INVALID_POSITION;
				// The removal fires only when the finger lifts over the row it went down on; a
				// cancel or a drift to another row drops it.
				if (action == MotionEvent.ACTION_UP && pointToPosition((int) ev.getX(), (int) ev.getY()) == which) {
					removeListener.remove(which);
				}
			}
			return true;
		}
		if (floatView != null) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					// The offset is measured from the down point, so the row follows the finger
					// exactly.
					floatView.setTranslationY(ev.getY() - touchStartY);
					// Sampling the horizontal middle makes only the finger's height pick the row.
					int position = pointToPosition(getWidth() / 2, (int) ev.getY());
					if (position != INVALID_POSITION) {
						// report each step so listeners can swap neighbours
						while (floatPosition < position) {
							// floatPosition advances even with no drag listener, so the drop still
							// gets the final position.
							if (dragListener != null) dragListener.drag(floatPosition, floatPosition + 1);
							floatPosition++;
						}
						while (floatPosition > position) {
							if (dragListener != null) dragListener.drag(floatPosition, floatPosition - 1);
							floatPosition--;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				// CANCEL drops at the last reached position, just as UP does.
				case MotionEvent.ACTION_CANCEL:
					floatView.setTranslationY(0);
					floatView.setAlpha(1f);
					floatView = null;
					if (dropListener != null) {
						dropListener.drop(dragStartPosition, floatPosition);
					}
					dragStartPosition = INVALID_POSITION;
					floatPosition = INVALID_POSITION;
					break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isTouchOn(View row, int id, MotionEvent ev) {
		// An id of 0 means the attribute was unset, so that action never starts.
		if (row == null || id == 0) {
			return false;
		}
		View v = row.findViewById(id);
		if (v == null || v.getVisibility() != VISIBLE) {
			return false;
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// The view's screen location and the event's raw coordinates are both in screen space, so
		// scrolling and nesting don't shift the test.
		Rect rect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
		return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
	}
}
