package com.alvovan.lib.artist.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.alvovan.lib.common.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the artist screen: the pictures it saves and the camera's output
 */
public class ArtistUtils {

	private static final String LOG_TAG = ArtistUtils.class.getSimpleName();

	public static enum SaveImageType {
		OTHER, SHARING
	}

	/** Saves the picture as a JPEG: shared pictures in the public pictures folder, others in the temp folder */
	public static File saveBitmapToFile(Context context, Bitmap bitmap, SaveImageType type) throws IOException {
		File dir;
		String name;
		if (type == SaveImageType.SHARING) {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			name = "artist_" + System.currentTimeMillis() + ".jpg";
		} else {
			dir = new File(Environment.getExternalStorageDirectory(), Params.ALVOVAN_TEMP_FOLDER_NAME);
			name = "artist.jpg";
		}
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		Log.d(LOG_TAG, "saved " + file.getAbsolutePath());
		return file;
	}

	/** The file the camera writes its photo to */
	public static File getCameraOutputFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), Params.ALVOVAN_TEMP_FOLDER_NAME);
		dir.mkdirs();
		return new File(dir, "camera.jpg");
	}
}
