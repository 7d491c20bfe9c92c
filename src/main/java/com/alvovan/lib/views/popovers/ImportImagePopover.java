/*
 * Shows a menu popover anchored to a view that offers the camera, the photo gallery or the web as
 * the source of an image. Each choice closes the popover without animation and starts an activity
 * for result, tagged with a request code so the host activity can tell the sources apart. The
 * camera writes its picture to a fixed file on external storage. That file is deleted each time
 * the menu opens, so an older capture is not read back.
 */
package com.alvovan.lib.views.popovers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.ImageFromWebActivity;
import com.alvovan.lib.utils.Utils;

import java.io.File;

public class ImportImagePopover {
	/**
	 * The request codes must stay distinct from each other so the result handler can tell which
	 * source replied.
	 */
	public static final int CAMERA_REQUEST = 1888;
	public static final int GALLERY_REQUEST = 1889;
	public static final int WEB_REQUEST = 1890;

	public static PopoverView showPopover(final BaseActivity activity, final ViewGroup parentView, View origin, int offsetX, int offsetY) {
		PackageManager pm = activity.getPackageManager();

		File f = getCameraOutputFile();
		if (f.exists()) {
			f.delete();
		}

		// Either a back camera or a front camera counts as having a camera.
		boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

		final PopoverView popoverView = new PopoverView(activity, R.layout.import_image_popover_layout);
		// The height is in dp; without a camera, the 56 dp camera row and its separator are
		// removed, giving 152 dp.
		int height = 208;

		if (!hasCamera) {
			height -= 56;
		}

		popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(180, activity), (int) Utils.convertDpToPixel(height, activity)));
		popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(origin, offsetX, offsetY), 15, true, -1, -1);

		if (!hasCamera) {
			popoverView.findViewById(R.id.camera_text_view).setVisibility(View.GONE);
			popoverView.findViewById(R.id.camera_separator_view).setVisibility(View.GONE);
		}

		popoverView.findViewById(R.id.camera_text_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popoverView.dissmissPopover(false);
				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				Uri outputFileUri = Uri.fromFile(getCameraOutputFile());
				cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
				activity.startActivityForResult(cameraIntent, CAMERA_REQUEST);
			}
		});

		popoverView.findViewById(R.id.album_text_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popoverView.dissmissPopover(false);
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				activity.startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
			}
		});

		popoverView.findViewById(R.id.web_text_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popoverView.dissmissPopover(false);
				Intent webPickerIntent = new Intent(activity, ImageFromWebActivity.class);
				activity.startActivityForResult(webPickerIntent, WEB_REQUEST);
			}
		});

		return popoverView;
	}

	/**
	 * The same path is used both for the deletion above and for the capture's EXTRA_OUTPUT, so the
	 * CAMERA_REQUEST result should be read from here.
	 */
	public static File getCameraOutputFile() {
		return new File(Environment.getExternalStorageDirectory(), "alvovan.jpg");	
	}
}
