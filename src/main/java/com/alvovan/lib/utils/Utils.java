/*
 * Static helpers: unit and screen-size checks, values kept in a private preferences file, bitmap
 * scaling, deleting and copying files, reading assets, finding an image extension and turning a
 * file or content Uri into a file path. Copies go through copyToFile, which closes both streams.
 * getRealPathFromURI tries the Uri's own path, then the media store, then a copy into the cache.
 */
package com.alvovan.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.ImageExtensionsEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Utils {

	private static final String LOG_TAG = "Utils";
	private static final String PREFERENCES_NAME = "AlvovanUtils";
	private static final String GOOD_GRAPHICS_QUALITY_KEY = "good_graphics_quality";
	private static final String BEST_RESULT_KEY_PREFIX = "best_result_";
	private static final String SHARE_TEMP_FILE_NAME = "temporary_file.png";

	public enum SelectableMode {
		CENTER, LEFT_BOTTOM
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Scales by densityDpi over the 160 dpi baseline: on a 480 dpi screen 10 dp gives 30 px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float pixelsToSp(Context context, float px) {
		// scaledDensity includes the user's font size setting.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	private static int screenSize(Context context) {
		// Keeps only the size bits of screenLayout.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isLargeScreen(Context context) {
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isExtraLargeScreen(Context context) {
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isScreenLargerThanNormal(Context context) {
		// True for large and extra large, whose constants are above normal.
		return screenSize(context) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isGoodGraphicsQualitySelected(Context context) {
		// True when never set.
		return preferences(context).getBoolean(GOOD_GRAPHICS_QUALITY_KEY, true);
	}

	public static void setGoodGraphicsQualitySelected(Context context, boolean goodQuality) {
		// commit writes synchronously.
		preferences(context).edit().putBoolean(GOOD_GRAPHICS_QUALITY_KEY, goodQuality).commit();
	}

	public static int bestResultForGame(Context context, String gamePath) {
		// 0 when the game has no stored result; the key is the prefix plus the game path.
		return preferences(context).getInt(BEST_RESULT_KEY_PREFIX + gamePath, 0);
	}

	public static void setBestResultForGame(Context context, String gamePath, int result) {
		preferences(context).edit().putInt(BEST_RESULT_KEY_PREFIX + gamePath, result).commit();
	}

	public static float QuadraticEaseIn(float t, float b, float c) {
		// With t going from 0 to 1 the value goes from b to b + c, slowly at first: t 0.5, b 10, c
		// 20 gives 15.
		return c * t * t + b;
	}

	public static Bitmap resizedBitmapToScale(Bitmap bitmap, float scale) {
		// Rounded and at least 1 pixel: 20 px at scale 0.01 gives 1 rather than 0, which
		// createScaledBitmap would reject.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			// Children go first, since a directory with entries left is not deleted; listFiles is
			// null when the directory cannot be read, and delete results are not checked.
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		fileOrDirectory.delete();
	}

	public static void deleteCoverImage(Context context) {
		File cover = new File(Environment.getExternalStorageDirectory(), SHARE_TEMP_FILE_NAME);
		if (cover.exists()) {
			cover.delete();
		}
	}

	public static void deleteGameDataFolder(Context context) {
		deleteRecursive(new File(Environment.getExternalStorageDirectory(), Params.ALVOVAN_FOLDER_NAME));
	}

	public static String getUniqueTtbFileName(String directory) {
		String dir = directory.endsWith(File.separator) ? directory : directory + File.separator;
		File file;
		do {
			// Draws random names until one does not exist; the file is not created, only its
			// absolute path returned.
			file = new File(dir + UUID.randomUUID().toString() + ".ttb");
		} while (file.exists());
		return file.getAbsolutePath();
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// Reads until the stream reports end with -1.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static void copyToFile(InputStream in, File dst) throws IOException {
		// Takes ownership of in: both streams are closed even when copying fails, and the error
		// then goes to the caller.
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyFile(File src, File dst) {
		try {
			copyToFile(new FileInputStream(src), dst);
		} catch (IOException e) {
			// Failures are only logged, so the caller cannot tell whether dst was written.
			Log.e(LOG_TAG, "copyFile " + src + " -> " + dst, e);
		}
	}

	public static String copyFileFromAssets(Context context, String assetPath, String destPath) {
		try {
			File dst = new File(destPath);
			if (dst.getParentFile() != null) {
				// Missing parent directories are created before copying.
				dst.getParentFile().mkdirs();
			}
			copyToFile(context.getAssets().open(assetPath), dst);
			return destPath;
		} catch (IOException e) {
			Log.e(LOG_TAG, "copyFileFromAssets " + assetPath, e);
			// Null tells the caller the copy failed.
			return null;
		}
	}

	public static String loadFileFromAssets(Context context, String assetPath) throws IOException {
		InputStream in = context.getAssets().open(assetPath);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			// The whole asset is held in memory and decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static ImageExtensionsEnum getImageFileExtension(String url) {
		String name = url == null ? "" : url;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			// The query is dropped, so "photo.JPEG?w=10" gives "jpeg".
			name = name.substring(0, cut);
		}
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 && dot > name.lastIndexOf('/') ? name.substring(dot + 1).toLowerCase() : "";
		if (extension.equals("jpeg")) {
			extension = ImageExtensionsEnum.JPG.getValue();
		}
		return ImageExtensionsEnum.fromString(extension);
	}

	public static String getRealPathFromURI(Uri uri, Context context) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			// A file Uri already holds the path.
			return uri.getPath();
		}
		return getFilePathFromMediaURI(uri, context);
	}

	public static String getFilePathFromMediaURI(Uri uri, Context context) {
		String path = null;
		Cursor cursor = null;
		try {
			// getColumnIndexOrThrow throws when the provider lacks the DATA column; that and other
			// runtime errors are logged and the cache copy below is tried.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "getFilePathFromMediaURI " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (path == null) {
			// not a media store entry: copy the content into the cache
			try {
				InputStream in = context.getContentResolver().openInputStream(uri);
				if (in != null) {
					// Each call makes a new file with a random name in the cache, not deleted
					// here.
					File file = new File(context.getCacheDir(), "media_" + UUID.randomUUID().toString());
					copyToFile(in, file);
					path = file.getAbsolutePath();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "getFilePathFromMediaURI " + uri, e);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "getFilePathFromMediaURI " + uri, e);
			}
		}
		// Null when neither the lookup nor the copy gave a path.
		return path;
	}
}
