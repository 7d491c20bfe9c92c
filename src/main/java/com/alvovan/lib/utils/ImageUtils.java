/*
 * Bitmap helpers: decoding resources and files, the latter sampled down and turned upright by
 * their EXIF orientation, choosing play button drawables, and drawing an album cover from a photo
 * and a name. getRotatedBitmapFromFile does a two-pass decode, using calculateInSampleSize between
 * the passes.
 */
package com.alvovan.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;

import java.io.IOException;

public class ImageUtils {

	private static final String LOG_TAG = "ImageUtils";
	/**
	 * Default limits for getRotatedBitmapFromFile(String).
	 */
	private static final int MAX_IMAGE_WIDTH = 2048;
	private static final int MAX_IMAGE_HEIGHT = 1536;
	private static final int COVER_WIDTH = 480;
	private static final int COVER_MARGIN = 24;
	private static final int COVER_TITLE_HEIGHT = 72;

	public static Bitmap decodeResource(Resources resources, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		if (bitmap == null) {
			// not an image file (an xml drawable): draw it
			Drawable drawable = resources.getDrawable(resId, null);
			// Drawables without an intrinsic size report -1; at least 1 pixel is used because
			// createBitmap throws on zero or negative sizes.
			int width = Math.max(1, drawable.getIntrinsicWidth());
			int height = Math.max(1, drawable.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * @return first - the power of 2 sample size that keeps the image at least as large as requested,
	 * second - the original image size
	 */
	public static Pair<Integer, Point> calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// The options must come from a bounds-only decode, which fills outWidth and outHeight.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Doubles while one more halving still meets both requested sizes: 4096x3072 asked for
			// 2048x1536 gives 2 and decodes to 2048x1536, while 4000x3000 stays at 1 since 1500 is
			// below 1536.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return new Pair<Integer, Point>(inSampleSize, new Point(-1, width, height));
	}

	public static Bitmap getRotatedBitmapFromFile(String path) {
		return getRotatedBitmapFromFile(path, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
	}

	/** decodes the file sampled down towards the requested size and turns it upright by its EXIF orientation */
	public static Bitmap getRotatedBitmapFromFile(String path, int reqWidth, int reqHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight).first;
		options.inJustDecodeBounds = false;
		// Null when the file is missing or not a decodable image.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotations are handled; mirrored orientations are drawn as stored.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			// Unreadable EXIF data leaves the image unrotated.
			Log.e(LOG_TAG, "no exif for " + path, e);
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return its source unchanged, so only a distinct source is recycled to
		// free its memory.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	public static int imageResourceForPlayButton(boolean isQuestion, boolean enabled) {
		if (isQuestion) {
			return enabled ? R.drawable.play_small : R.drawable.play_small_;
		}
		return enabled ? R.drawable.play : R.drawable.play_small_;
	}

	public static int imageResourceForPlayButtonEmpty(boolean isQuestion, boolean hasRecord) {
		if (isQuestion) {
			return R.drawable.play_small;
		}
		// Question buttons always use play_small; the others show whether a recording exists.
		return hasRecord ? R.drawable.play_glyph : R.drawable.play_glyph_disabled;
	}

	/** the album cover: the photo on the colour of the cover type with the album name below */
	public static Bitmap generateCoverFromPhoto(Photo coverPhoto, Context context, String albumName, Integer coverType) {
		// With the margin of 24 the photo is 432 wide and 324 tall (4:3), and the cover is 480 x
		// 420: margin above and on the sides, title band below.
		final int photoWidth = COVER_WIDTH - 2 * COVER_MARGIN;
		final int photoHeight = photoWidth * 3 / 4;
		final int height = COVER_MARGIN + photoHeight + COVER_TITLE_HEIGHT;
		Bitmap cover = Bitmap.createBitmap(COVER_WIDTH, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cover);
		// A missing cover type is read as 0.
		BookCoverType.Type type = BookCoverType.typeWithInt(coverType == null ? 0 : coverType);
		canvas.drawColor(BookCoverType.colorForType(type));

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Rect photoRect = new Rect(COVER_MARGIN, COVER_MARGIN, COVER_MARGIN + photoWidth, COVER_MARGIN + photoHeight);
		if (coverPhoto != null && coverPhoto.getImagePath() != null) {
			Pair<Bitmap, Point> image = coverPhoto.getImage(photoWidth, photoHeight);
			if (image != null && image.first != null) {
				// With a null source rect the whole image is stretched into photoRect whatever its
				// aspect.
				canvas.drawBitmap(image.first, null, photoRect, paint);
				// The cover already holds the drawn pixels, so the photo bitmap is recycled.
				image.first.recycle();
			}
		}

		if (albumName != null) {
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(COVER_TITLE_HEIGHT / 2f);
			try {
				// If the asset font cannot be loaded, createFromAsset throws and the default bold
				// face is used.
				paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "font.ttf"));
			} catch (RuntimeException e) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
			}
			String title = albumName;
			// Drops one character at a time until the title fits the photo width, keeping at least
			// one character.
			while (title.length() > 1 && paint.measureText(title) > photoWidth) {
				title = title.substring(0, title.length() - 1);
			}
			// Centres the glyphs on the title band's middle line at 24 + 324 + 36 = 384: ascent is
			// negative and descent positive, so subtracting their average puts the baseline below
			// that line by half the text height.
			float baseline = COVER_MARGIN + photoHeight + COVER_TITLE_HEIGHT / 2f - (paint.ascent() + paint.descent()) / 2f;
			canvas.drawText(title, COVER_WIDTH / 2f, baseline, paint);
		}
		return cover;
	}
}
