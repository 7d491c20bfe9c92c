/*
 * Caches scaled and rotated copies of bitmaps so a render is reused rather than redrawn on every
 * frame. One static instance maps each source bitmap, keyed by its toString, to a storage that
 * holds renders keyed by scale and angle rounded to two decimals. scaledBitmapFrom finds or
 * creates the storage and asks it for a render. When a render runs out of memory, every cached
 * render is dropped and the render is tried once more.
 */
package com.alvovan.lib.particle;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.util.HashMap;

public class ScaledImageCache {

	private static ScaledImageCache cache = new ScaledImageCache();

	private HashMap<String, ScaledImageStorage> scaledImages = new HashMap<String, ScaledImageStorage>();

	private ScaledImageCache() { }

	private class ScaledImageStorage {
		private Bitmap originalBitmap;

		private HashMap<String, Bitmap> scaledBitmaps = new HashMap<String, Bitmap>();

		private ScaledImageStorage(Bitmap originalBitmap) {
			this.originalBitmap = originalBitmap;
		}

		@SuppressLint("DefaultLocale")
		private Bitmap scaledBitmap(float scale, float angle) {
			// Rounding lets nearby values share one render, e.g. scale 0.1234 and angle -1.004
			// both map to key 0.12:-1.00.
			String key = String.format("%.2f", scale) + ":"
					+ String.format("%.2f", angle);
			Bitmap bmp = scaledBitmaps.get(key);

			if (bmp == null) {
				try {
					bmp = drawScaledBitmap(scale, angle);
				} catch (OutOfMemoryError e) {
					// This storage is still used after purgeCache empties the outer map, so its
					// own renders are cleared as well; a second OutOfMemoryError on the retry
					// propagates to the caller.
					scaledBitmaps.clear();
					purgeCache();
					bmp = drawScaledBitmap(scale, angle);
				}
				scaledBitmaps.put(key, bmp);
				Log.d("ScaledImageStorage", "scaledBitmaps count " + scaledBitmaps.size());
			}
			return bmp;

		}

		private Bitmap drawScaledBitmap(float scale, float angle) {
			float scaleWidth = originalBitmap.getWidth() * scale;
			float scaleHeight = originalBitmap.getHeight() * scale;
			RectF rect = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
			RectF newRect = new RectF();
			Matrix matrix = new Matrix();
			if (scale != 1) {
				matrix.preScale(scale, scale);
			}
			// The rotation pivot is the centre of the scaled image, and mapRect gives the bounding
			// box of the transformed original rectangle.
			matrix.preRotate(angle, scaleWidth / 2, scaleHeight / 2);
			matrix.mapRect(newRect, rect);
			Log.d("Bitmap", "Bitmap scaled and rotated image");
			// The bitmap is sized to that bounding box, so rotation enlarges it: a 100x100 image
			// at scale 1 and 45 degrees becomes about 141x141.
			Bitmap bmp = Bitmap.createBitmap((int) (newRect.right - newRect.left),
					(int) (newRect.bottom - newRect.top),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.save();
			// Rotation can map corners to negative coordinates, so the box's top-left corner is
			// moved to the origin before drawing.
			canvas.translate(-newRect.left, -newRect.top);
			canvas.drawBitmap(originalBitmap, matrix, paint);
			canvas.restore();			
			return bmp;
		}
	}
	
	/**
	 * Shared by every render made in drawScaledBitmap, with anti-aliasing, bitmap filtering and
	 * dithering enabled.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	public static Bitmap scaledBitmapFrom(Bitmap bitmap, float scale,
			float angle) {
		ScaledImageStorage img = cache.scaledImages.get(bitmap.toString());
		if (img == null) {
			img = cache.new ScaledImageStorage(bitmap);
			cache.scaledImages.put(bitmap.toString(), img);
		}
		return img.scaledBitmap(scale, angle);

	}

	public static void purgeCache() {
		cache.scaledImages.clear();
	}

}
