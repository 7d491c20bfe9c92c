/*
 * Plain holder for four integer sizes (width, full width, height and full height), each with a
 * getter and setter; PlayerActivity reads width and height to compute its pager's page margin.
 */
package com.alvovan.lib.newplayer;

public class DeviceInfo {
	int mWidth;
	int mFullWidth;
	int mHeight;
	int mFullHeight;

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public int getFullWidth() {
		return mFullWidth;
	}

	public void setFullWidth(int fullWidth) {
		this.mFullWidth = fullWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	public int getFullHeight() {
		return mFullHeight;
	}

	public void setFullHeight(int fullHeight) {
		this.mFullHeight = fullHeight;
	}


}
