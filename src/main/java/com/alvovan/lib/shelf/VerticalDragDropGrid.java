/*
 * Shows the adapter's cells in a Grid, the scroll view's single child, laid out in rows of
 * equal-width columns. Touches pass through dispatchTouchEvent: until a drag starts they reach the
 * children as usual, and a release that stayed within the touch slop of its press reports the cell
 * under the finger to the click listener. A long press accepted by onLongClick sets draggedView;
 * from then on the children get one cancel and each further event moves the cell, until the
 * release asks the adapter to move the item and notifyDataSetChanged rebuilds the whole grid from
 * the adapter.
 */
package com.alvovan.lib.shelf;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically scrolling grid of cells given by a DragDropGridAdapter. A tap on a cell is
 * reported to the click listener; a long press on a cell that may move starts dragging it,
 * and dropping it on another cell moves it there.
 */
public class VerticalDragDropGrid extends ScrollView implements View.OnLongClickListener {

	protected Grid grid;
	private DragDropGridAdapter adapter;
	private View.OnClickListener clickListener;

	private int touchSlop;
	private float downX, downY;
	/**
	 * True from a press until the finger strays past touchSlop, the gesture is cancelled or a drag
	 * starts.
	 */
	private boolean tapCandidate = false;
	private View draggedView;
	/**
	 * Adapter position of the dragged cell, -1 when nothing is dragged; Grid.getChildren uses it
	 * to keep the cell in its slot after bringToFront.
	 */
	private int draggedIndex = -1;
	private float dragStartX, dragStartY;
	/**
	 * Makes sure the children get only one ACTION_CANCEL per drag.
	 */
	private boolean childrenCancelled;

	public VerticalDragDropGrid(Context context) {
		super(context);
		init();
	}

	public VerticalDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VerticalDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		setup();
	}

	protected void setup() {
		grid = new Grid(getContext());
		addGridToContainer();
	}

	protected void addGridToContainer() {
		addView(grid);
	}

	public void setAdapter(DragDropGridAdapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void notifyDataSetChanged() {
		// The grid is detached and re-added as the scroll view's only child, and every cell view
		// is asked from the adapter again, which also drops any drag state and the order change
		// made by bringToFront.
		removeAllViews();
		grid.removeAllViews();
		draggedView = null;
		draggedIndex = -1;
		if (adapter != null) {
			// At least one column, since Grid divides its width by columns.
			grid.columns = Math.max(1, adapter.columnCount());
			for (int i = 0; i < adapter.itemCount(); i++) {
				grid.addView(adapter.view(i, this));
			}
		}
		addGridToContainer();
	}

	public int getHeightForGrid() {
		// The grid is measured at least this tall, so it fills the visible area even with few
		// rows.
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	public boolean onLongClick(View cell) {
		int index = grid.indexOfChild(cell);
		// A drag starts only for a cell of this grid whose item the adapter lets move, with an
		// adapter set and the view enabled; returning false leaves the long press unhandled.
		if (index < 0 || adapter == null || !adapter.shouldMoveItemAtIndex(index) || !isEnabled()) {
			return false;
		}
		draggedView = cell;
		draggedIndex = index;
		childrenCancelled = false;
		// Starting from the press position makes the translation the finger's offset since
		// touching down: pressed at x 100 and moved to 160, the cell shifts 60 pixels.
		dragStartX = downX;
		dragStartY = downY;
		tapCandidate = false;
		// Draws the cell above the others while dragged; this changes child order, which
		// getChildren undoes.
		cell.bringToFront();
		cell.setAlpha(0.7f);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (draggedView != null) {
			if (!childrenCancelled) {
				// the long press started a drag: children stop tracking this gesture
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				childrenCancelled = true;
			}
			handleDrag(event);
			// While dragging every event is consumed here, so the scroll view does not scroll.
			return true;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates, so the comparison does not shift when the content
				// scrolls.
				downX = event.getRawX();
				downY = event.getRawY();
				tapCandidate = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
					tapCandidate = false;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				tapCandidate = false;
				break;
		}

		// Children and the scroll view handle the event first; the tap check below runs only on a
		// release.
		boolean handled = super.dispatchTouchEvent(event);

		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// A press at (50, 50) released at (55, 58) with touch slop 8 stays a tap, as neither
			// offset exceeds 8, and reports the cell under (55, 58).
			if (tapCandidate && draggedView == null && clickListener != null) {
				View cell = cellAt(event.getRawX(), event.getRawY());
				if (cell != null) {
					clickListener.onClick(cell);
				}
			}
			tapCandidate = false;
		}
		return handled;
	}

	private void handleDrag(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				draggedView.setTranslationX(event.getRawX() - dragStartX);
				draggedView.setTranslationY(event.getRawY() - dragStartY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				View dragged = draggedView;
				// Read before draggedIndex is reset below.
				int from = draggedIndex;
				dragged.setTranslationX(0);
				dragged.setTranslationY(0);
				dragged.setAlpha(1f);

				int to = -1;
				// A cancelled drag only puts the cell back; only a release over another cell can
				// move it.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					View target = cellAt(event.getRawX(), event.getRawY());
					// Resolved while draggedView is still set, so cellAt skips the dragged cell
					// and getChildren gives adapter positions.
					to = target == null ? -1 : grid.getChildren().indexOf(target);
				}
				draggedView = null;
				draggedIndex = -1;
				// The item moves only onto a different cell whose item may also move; a drop on
				// empty space or on its own slot changes nothing.
				if (to >= 0 && to != from && adapter.shouldMoveItemAtIndex(to)) {
					adapter.setItemPosition(from, to);
				}
				notifyDataSetChanged();
				break;
		}
	}

	private View cellAt(float rawX, float rawY) {
		Rect rect = new Rect();
		int[] location = new int[2];
		for (View cell : grid.getChildren()) {
			// The dragged cell lies under the finger and must not be found as its own target.
			if (cell == draggedView) {
				continue;
			}
			cell.getLocationOnScreen(location);
			// Screen bounds of the cell, to compare with the raw touch coordinates.
			rect.set(location[0], location[1], location[0] + cell.getWidth(), location[1] + cell.getHeight());
			if (rect.contains((int) rawX, (int) rawY)) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Lays its cells out in rows of equal width columns.
	 */
	public class Grid extends ViewGroup {
		int columns = 1;

		public Grid(Context context) {
			super(context);
			// Lets the translated dragged cell draw outside its own bounds.
			setClipChildren(false);
		}

		public List<View> getChildren() {
			List<View> children = new ArrayList<View>();
			for (int i = 0; i < getChildCount(); i++) {
				children.add(getChildAt(i));
			}
			// bringToFront reorders children: keep adapter order
			if (draggedView != null && draggedIndex >= 0 && children.remove(draggedView)) {
				children.add(draggedIndex, draggedView);
			}
			return children;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Integer division: a width of 301 with 3 columns gives cells of 100 and leaves 1
			// pixel unused.
			int cellWidth = width / columns;
			int height = 0, rowHeight = 0;
			List<View> children = getChildren();
			for (int i = 0; i < children.size(); i++) {
				View child = children.get(i);
				child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
				// A row ends at its last column or at the last child: 3 columns and 7 children
				// give rows 0–2, 3–5 and 6, and the height is the sum of their tallest cells.
				if (i % columns == columns - 1 || i == children.size() - 1) {
					height += rowHeight;
					rowHeight = 0;
				}
			}
			setMeasuredDimension(width, Math.max(height, getHeightForGrid()));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int cellWidth = (r - l) / columns;
			int top = 0, rowHeight = 0;
			List<View> children = getChildren();
			for (int i = 0; i < children.size(); i++) {
				View child = children.get(i);
				int left = (i % columns) * cellWidth;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
				// Only a full row moves top down; the last partial row needs no advance.
				if (i % columns == columns - 1) {
					top += rowHeight;
					rowHeight = 0;
				}
			}
		}
	}
}
