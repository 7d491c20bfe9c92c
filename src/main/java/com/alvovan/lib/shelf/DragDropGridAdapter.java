package com.alvovan.lib.shelf;

import android.view.View;

/**
 * Source of cells for the drag and drop grid; cell indices run from 0 to itemCount() - 1.
 */
public interface DragDropGridAdapter {

	/**
	 * automatic size when size not known at compile time
	 */
	public static final int AUTOMATIC = -1;

	/**
	 * the number of cells to be drawn in the grid
	 */
	int itemCount();

	/**
	 * the number of columns in the grid
	 */
	int columnCount();

	/**
	 * a view for the cell at the given index
	 * 
	 * @param index
	 * @param listener
	 */
	View view(int index, View.OnLongClickListener listener);

	/**
	 * the number of rows your adapter will present
	 */
	int rowCount();

	/**
	 * called once a move animation has finished. Your chance to update the model
	 * 
	 * @param oldIndex
	 * @param newIndex
	 */
	void setItemPosition(int oldIndex, int newIndex);

	/**
	 * whether the cell at the given index may be moved
	 */
	boolean shouldMoveItemAtIndex(int index);


}
