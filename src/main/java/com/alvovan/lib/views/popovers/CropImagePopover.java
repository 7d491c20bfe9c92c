package com.alvovan.lib.views.popovers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.ImageViewTouch;

/**
 * Shows a bitmap in a zoomable view and renders what is visible into a fixed 2048x1536 bitmap.
 */
@SuppressLint("NewApi")
public class CropImagePopover {
	public static interface CropImageListener {
		public void imageCropped(Bitmap croppedBitmap);
	}

	/**
	 * The output size is 4:3, and the load size is half of it on each axis.
	 */
	public static final int desiredWidth = 2048;
	public static final int desiredHeight = 1536;
	public static final int loadWidth = 1024;
	public static final int loadHeight = 768;

	public static PopoverView showPopover(final BaseActivity activity, final ViewGroup parentView, View origin, final Bitmap bitmap, final CropImageListener listener) {
		// A null bitmap shows an alert and returns null instead of a popover, so callers must
		// handle a null result.
		if (bitmap == null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setCancelable(true);
			dialog.setMessage("Unknown error while importing image. Please try again.");
			dialog.setPositiveButton("Ok", null);
			dialog.create().show();
			return null;
		}

		// Every size keeps a 4:3 image area: 270x202.5 dp, times 1.5 gives 405x303.75, and times 2
		// gives 540x405. The 41 dp margin is added to the height only.
		float width = 270, height = 202.5f, heightMargin = 41;

		if (Utils.isLargeScreen(activity)) {
			width = 405;
			height = 303.75f;		//1.5 factor
		}

		// This check runs after the large-screen check, so a screen that is both ends up with the
		// 540 dp size.
		if (Utils.isExtraLargeScreen(activity)) {
			width = 540;
			height = 405;
		}


		int widthInPX = (int) Utils.convertDpToPixel(width, activity);
		int heightInPX = (int) Utils.convertDpToPixel(height+heightMargin, activity);

		final PopoverView popoverView = new PopoverView(activity, R.layout.crop_resize_layout);
		popoverView.setContentSizeForViewInPopover(new Point(widthInPX, heightInPX));
		popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(origin, -1, -1), 15, true, -1, -1);
		// Touching outside does not dismiss, so the popover closes only through done or cancel.
		popoverView.setDissmissOnTouch(false);

		final ImageViewTouch imageView = (ImageViewTouch) popoverView.findViewById(R.id.image_view_touch);
		imageView.setImageBitmap(bitmap);

		popoverView.findViewById(R.id.done_text_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without a listener, done closes the popover and no image is produced.
				if (listener == null) {
					popoverView.dissmissPopover(true);
				} else {
					// The dialog cannot be cancelled, which blocks input while the crop renders
					// off the UI thread.
					final ProgressDialog progressDialog = new ProgressDialog(activity);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("Processing...");
					progressDialog.show();

					new AsyncTask<Object, String, Bitmap>() {

						@Override
						protected Bitmap doInBackground(Object... params) {
							Bitmap bitmap = processImage(imageView);

							return bitmap;
						}

						@Override
						protected void onPostExecute(Bitmap result) {

							progressDialog.dismiss();
							listener.imageCropped(result);
							// The popover stays up for 300 ms after the listener has received the
							// bitmap.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									popoverView.dissmissPopover(true);
								}
							}, 300);

						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
				}
			}
		});

		popoverView.findViewById(R.id.cancel_text_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popoverView.dissmissPopover(true);
			}
		});

		popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {

			@Override
			public void popoverViewWillShow(PopoverView view) {
			}

			@Override
			public void popoverViewWillDismiss(PopoverView view) {
			}

			@Override
			public void popoverViewDidShow(PopoverView view) {
				// Once the popover is on screen, this animates to the view's minimum scale over
				// 300 ms.
				imageView.zoomTo(imageView.getMinScale(), 300);

			}

			@Override
			public void popoverViewDidDismiss(PopoverView view) {
			}
		});

		return popoverView;
	}

	/**
	 * Runs on a background thread. Together with the canvas scale, it maps the view's visible
	 * content into the output bitmap.
	 */
	private static Bitmap processImage(ImageViewTouch imageView) {
		//get the displayed bitmap
		Bitmap bmp = imageView.getBitmap();

		//get params (from the ImageView)
		int w1 = imageView.getWidth();
		int h1 = imageView.getHeight();

		//desired width for the final image
		final float w2 = desiredWidth;

		//desired height for the final image
		final float h2 = desiredHeight;

		//scale factor relative to width
		final float scaleW = w1 / w2;

		//scale factor relative to height
		final float scaleH = h1 / h2;

		//this is how much we need to reduce the image so that it can fit in our final ImageView
		final float scaleF = Math.min(scaleH, scaleW);

		//get matrix values from the base matrix
		final Matrix m = imageView.getImageViewMatrix();
		// Only the X scale is read, so the image is treated as uniformly scaled.
		float[] mvalues = new float[9];
		m.getValues(mvalues);

		//we must consider the scale that the ImageView has
		final float sf = mvalues[Matrix.MSCALE_X];

		//we must consider the translation applied because of positioning
		final float tx = mvalues[Matrix.MTRANS_X],
				ty = mvalues[Matrix.MTRANS_Y];

		//pre-divide this factor here, we'll need it later
		final float sfInv = sf / scaleF;

		//create the new bitmap with the desired dimensions
		final Bitmap newBmp = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);

		//fill the bitmap with a white background
		newBmp.eraseColor(-1);

		//create the canvas and apply the scale which we computed
		//we apply it to be compatible with the ImageView settings
		final Canvas canvas = new Canvas(newBmp);

		// With the draw below, a point at p in the view lands at p / scaleF in the output.
		// Example: a 512x384 view gives scaleF 0.25, so its content is enlarged 4x to fill
		// 2048x1536. If the view is not 4:3, the smaller factor wins, so one axis fits exactly and
		// view content beyond the output edge on the other axis is cut off.
		canvas.scale(sfInv, sfInv);

		//now draw the bitmap on it at the ImageView's translation, in unscaled units
		canvas.drawBitmap(bmp, tx / sf, ty / sf, null);

		return newBmp;
	}
}
