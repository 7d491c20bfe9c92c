/*
 * Checks the sample size ImageUtils.calculateInSampleSize picks for a requested size, and that it
 * also returns the image's original size as a Point.
 */
package com.alvovan.lib.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;
import android.util.Pair;

import com.alvovan.lib.repository.model.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	/**
	 * Only outWidth and outHeight are filled, as a bounds-only decode would leave them.
	 */
	private static Pair<Integer, Point> sample(int width, int height, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	@Test
	public void sampleSizeKeepsImageAtLeastRequestedAndReportsOriginalSize() {
		Pair<Integer, Point> result = sample(2048, 1536, 640, 480);
		// 2048x1536 for 640x480 gives 2, since 2048/2 = 1024 is still at least 640 but 2048/4 =
		// 512 is not.
		assertEquals(2, result.first.intValue());
		// shapes are in original-image pixels: the play view scales by the original size
		assertEquals(2048, result.second.getIntX());
		assertEquals(1536, result.second.getIntY());

		// 4000/4 = 1000 is still at least 640, but 4000/8 = 500 is too small, so the result is 4;
		// an image already smaller than requested gives 1.
		assertEquals(4, sample(4000, 3000, 640, 480).first.intValue());
		assertEquals(1, sample(600, 400, 640, 480).first.intValue());
	}
}
