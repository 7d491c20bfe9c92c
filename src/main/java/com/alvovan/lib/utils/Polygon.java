/*
 * Keeps a private copy of the first npoints vertices and answers two queries on it: point inside
 * or not, and nearest vertex.
 */
package com.alvovan.lib.utils;

import com.alvovan.lib.repository.model.Point;

/** integer polygon (android has no java.awt.Polygon); an empty polygon contains nothing */
public class Polygon {

	private final int npoints;
	private final int[] xpoints;
	private final int[] ypoints;

	public Polygon(int[] xpoints, int[] ypoints, int npoints) {
		// The count is clamped to both array lengths and to zero, so copying never runs past the
		// arrays; e.g. npoints 5 with arrays of 4 and 3 keeps 3 vertices.
		this.npoints = Math.max(0, Math.min(npoints, Math.min(xpoints.length, ypoints.length)));
		this.xpoints = new int[this.npoints];
		this.ypoints = new int[this.npoints];
		System.arraycopy(xpoints, 0, this.xpoints, 0, this.npoints);
		System.arraycopy(ypoints, 0, this.ypoints, 0, this.npoints);
	}

	/** even-odd rule, as java.awt.Polygon */
	public boolean contains(int x, int y) {
		// Fewer than three vertices enclose no area.
		if (npoints < 3) {
			return false;
		}
		boolean inside = false;
		// j trails i, so each pass tests the edge from vertex j to vertex i, starting with the
		// closing edge from last to first.
		for (int i = 0, j = npoints - 1; i < npoints; j = i++) {
			int xi = xpoints[i], yi = ypoints[i];
			int xj = xpoints[j], yj = ypoints[j];
			// Only edges straddling the horizontal line through y count, which also keeps yj - yi
			// nonzero in the division.
			if ((yi > y) != (yj > y)) {
				// This is where the edge meets that line; e.g. edge (0,0)-(10,10) at y 5 crosses
				// at x 5, so a point at x 2 toggles.
				double crossX = xi + (double) (y - yi) * (xj - xi) / (yj - yi);
				if (x < crossX) {
					inside = !inside;
				}
			}
		}
		return inside;
	}

	/** the vertex nearest to (x, y); null for an empty polygon */
	public Point nearestPointTo(float x, float y) {
		Point nearest = null;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < npoints; i++) {
			float dx = xpoints[i] - x;
			float dy = ypoints[i] - y;
			// Squared distance orders vertices the same as true distance without a square root.
			float distance = dx * dx + dy * dy;
			if (distance < best) {
				best = distance;
				nearest = new Point(Point.POINT_LINE_TO, xpoints[i], ypoints[i]);
			}
		}
		return nearest;
	}
}
