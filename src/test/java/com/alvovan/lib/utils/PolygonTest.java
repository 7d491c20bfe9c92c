package com.alvovan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Hit testing of shapes: polygons as GraphicsHelper builds them from a page's path. */
@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

	private static Polygon polygonFrom(List<Point> path, float scale) {
		return GraphicsHelper.createPolygonFrom(path, new Point(-1, 0f, 0f), new Point(-1, 0f, 0f), scale);
	}

	/** An L-shaped path (closing point repeated, as plists store it), scaled by 2. */
	private static List<Point> lShape() {
		// Scaled by 2 the L covers 0-100 by 0-40 and 0-40 by 0-100; its notch is the square from
		// 40,40 to 100,100.
		return Arrays.asList(new Point(0, 0, 0), new Point(1, 50, 0), new Point(1, 50, 20), new Point(1, 20, 20),
				new Point(1, 20, 50), new Point(1, 0, 50), new Point(1, 0, 0));
	}

	@Test
	public void concaveShapeContainsOnlyItsArea() {
		// Points are in scaled pixels: 10,10 is in the corner, 90,20 in the top arm, 20,90 in the
		// left arm.
		Polygon polygon = polygonFrom(lShape(), 2f);
		assertTrue(polygon.contains(10, 10));
		assertTrue(polygon.contains(90, 20));
		assertTrue(polygon.contains(20, 90));
		assertFalse("notch of the L", polygon.contains(80, 80));
		// Just outside the left and right edges of the scaled L.
		assertFalse(polygon.contains(-5, 10));
		assertFalse(polygon.contains(110, 10));
	}

	@Test
	public void emptyPathGivesPolygonThatContainsNothing() {
		// every activity page has an empty answer path: npoints becomes -1
		Polygon polygon = polygonFrom(new ArrayList<Point>(), 1f);
		assertFalse(polygon.contains(0, 0));
		// With no vertices there is no nearest point: null, not an exception.
		assertNull(polygon.nearestPointTo(0, 0));
	}

	@Test
	public void nearestPointIsTheClosestVertex() {
		Polygon polygon = polygonFrom(lShape(), 2f);
		// the creator's top-right handle: bottom-right x, top-left y
		Point p = polygon.nearestPointTo(100, 0);
		// The path's corner 50,0 scaled by 2.
		assertEquals(100, p.getIntX());
		assertEquals(0, p.getIntY());
		// 45,45 lies in the notch; the nearest vertex is the inner corner 20,20, scaled to 40,40.
		p = polygon.nearestPointTo(45, 45);
		assertEquals(40, p.getIntX());
		assertEquals(40, p.getIntY());
	}
}
