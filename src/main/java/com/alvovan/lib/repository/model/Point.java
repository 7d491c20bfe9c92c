/*
 * Stores one coordinate with a type code and a second pair of extra coordinates, used either as a
 * path point or as a corner of a box grown around presses. The recalculate methods widen the box
 * by each press plus a fixed margin.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

public class Point {

    /**
     * Margin in pixels kept between a press and the box corner that encloses it.
     */
    public static final int ADDITIONAL_OFFSET = 10;

	public static int POINT_MOVE_TO = 0;
	public static int POINT_LINE_TO = 1;
	public static int POINT_QUAD_TO = 2;
	public static int POINT_CUBE_TO = 3;
	public static int POINT_CLOSE = 4;
	
	/*
	 * -1 for initial state. Will be overwritten
	 * */
	private int type =  -1;
    private float x;
	private float y;
	private float cp1x;
	private float cp1y;
	private float cp2x;
	private float cp2y;

	public Point() {

	}

	public Point(int type, float x, float y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public Point(int type, float x, float y, float cp1x, float cp1y, float cp2x, float cp2y) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.cp1x = cp1x;
        this.cp1y = cp1y;
        this.cp2x = cp2x;
        this.cp2y = cp2y;
	}

	public int getType() {
		return type;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	
	/**
	 * Rounds to the nearest integer, with halves going up: 2.5 gives 3 and -2.5 gives -2.
	 */
	public int getIntX() {
		return Math.round(x);
	}

	public int getIntY() {
		return Math.round(y);
	}
	
	public void printToLog() {
		Log.d("Point", "(" + x + ", " + y + ")");
	}
	
    /**
     * The first call, while type is still -1, places the corner 10 above and left of the press and
     * sets type to 0; later calls move it only further up or left. Presses at (50,80) then
     * (30,100) leave the corner at (20,70).
     */
    public void recalculateAsTopLeftPoint(int pressX, int pressY) {
        //if 1-st point
        if (type == -1) {
            type = 0;
            x = pressX - ADDITIONAL_OFFSET;
            y = pressY - ADDITIONAL_OFFSET;
        }
        
        if ((pressX - ADDITIONAL_OFFSET) <= x) {
            x = pressX - ADDITIONAL_OFFSET;
        }
        
        if ((pressY - ADDITIONAL_OFFSET) <= y) {
            y = pressY - ADDITIONAL_OFFSET;
        }
    }

    /**
     * Mirrors the top-left case: the corner starts 10 below and right of the first press and
     * afterwards only grows down or right.
     */
    public void recalculateAsBottomRightPoint(int pressX, int pressY) {
        //if 1-st point
        if (type == -1) {
            type = 0;
            x = pressX + ADDITIONAL_OFFSET;
            y = pressY + ADDITIONAL_OFFSET;
        }
        if ((pressX + ADDITIONAL_OFFSET) > x) {
            x = pressX + ADDITIONAL_OFFSET;
        }
        
        if ((pressY + ADDITIONAL_OFFSET) > y) {
            y = pressY + ADDITIONAL_OFFSET;
        }
    }

    public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setCP1X(float x) {
        this.cp1x = x;
    }

    public void setCP1Y(float y) {
        this.cp1y = y;
    }

    public void setCP2X(float x) {
        this.cp2x = x;
    }

    public void setCP2Y(float y) {
        this.cp2y = y;
    }
	
    public float getCP1X() {
        return this.cp1x;
    }

    public float getCP1Y() {
        return this.cp1y;
    }

    public float getCP2X() {
        return this.cp2x;
    }

    public float getCP2Y() {
        return this.cp2y;
    }

	public void setType(int type) {
		this.type = type;
	}

}
