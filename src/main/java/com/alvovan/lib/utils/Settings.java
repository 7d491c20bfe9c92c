/*
 * Picks an image file extension and Bitmap compress format: JPEG by default, PNG for images that
 * need transparency.
 */
package com.alvovan.lib.utils;

import android.graphics.Bitmap;

import com.alvovan.lib.enums.ImageExtensionsEnum;

public class Settings {

	public static String getImageExtension() {
		return ImageExtensionsEnum.JPG.getValue();
	}

	public static Bitmap.CompressFormat getCompressFormat() {
		return Bitmap.CompressFormat.JPEG;
	}

	public static Bitmap.CompressFormat getCompressFormat(ImageExtensionsEnum extension) {
		// A null extension or one without alpha falls back to JPEG; only alpha-enabled extensions
		// get PNG, which keeps transparent pixels.
		if (extension != null && extension.isAlphaEnabled()) {
			return getOpacityCompressFormat();
		}
		return getCompressFormat();
	}

	public static String getOpacityImageExtension() {
		return ImageExtensionsEnum.PNG.getValue();
	}

	public static Bitmap.CompressFormat getOpacityCompressFormat() {
		return Bitmap.CompressFormat.PNG;
	}
}
