/*
 * A sticker view placed in a StickerLayout that the user drags, pinch-zooms, rotates, flings away
 * or edits. Touch events drive two matrices: `matrix` is the full transform shown on screen, and
 * `matrix1` receives only the scale and translate operations, so its scale entry reads as the zoom
 * factor with no rotation mixed in. getRect combines both matrices into an axis-aligned screen
 * box, which is then used for hit tests, animation pivots and dialog placement. The
 * GestureDetector sends gestures back to this object: a fling removes the sticker, a confirmed tap
 * raises it, a double tap opens the sprite menu and a tap on a text sticker opens the text editor.
 * Text stickers draw their text into a bitmap in writeOnBitmap and draw it again after each text,
 * colour or font change.
 */
package com.alvovan.lib.artist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.ArtistActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StickerImage extends BaseStickerView implements View.OnClickListener {

	/**
	 * Tag for the touch and gesture log lines.
	 */
	private static String LOG_TAG = StickerImage.class.getSimpleName();

	/**
	 * DEFAULT_SCALE is the starting scale of a text sticker. MIN_SCALE is the lower limit for the
	 * zoom read from matrix1. MAX_SCALE is the upper limit when makeScaleRestrictions is set (text
	 * stickers) and MAX_SCALE_IMAGE is the upper limit otherwise.
	 */
	public static final float DEFAULT_SCALE = 0.8f;
	public static final float MAX_SCALE = 2.0f;
	public static final float MIN_SCALE = 0.2f;
	public static final float MAX_SCALE_IMAGE = 10.0f;

	// Implement D&D touch Events
	private static final int NONE = 0;
	/**
	 * DRAG follows one finger; ZOOM starts only once a second finger lands more than 10px from the
	 * first.
	 */
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// Image Types
	public static final int TYPE_SPRITE = 0;
	/**
	 * Background and foreground stickers consume touches in onTouchEvent and do nothing with them;
	 * sprites and text are interactive.
	 */
	public static final int TYPE_BACKGROUND = 1;
	public static final int TYPE_FOREGROUND = 2;
	public static final int TYPE_TEXT = 3;

	// Text Limitations
	private static final int MAX_CHARS_WITH_MAX_SIZE = 20;
	/**
	 * Text of up to 20 characters keeps the default size. The size falls linearly over the next 14
	 * characters to the minimum, and rows wrap at 34 characters.
	 */
	private static final int MAX_CHARS_DIFF = 14;
	private static final int MAX_CHARS_IN_ROW = 34;

	private Context context;
	/**
	 * Screen-sized snapshot of the drawing cache, refreshed on touch up and when the text dialog
	 * closes.
	 */
	private Bitmap mBitmapFullScreen;
	/**
	 * savedMatrix holds `matrix` as it was when the gesture began, and each move rebuilds `matrix`
	 * from it.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	/**
	 * matrix1 never receives a rotation, so entry 0 of its values is the pure zoom factor that the
	 * clamps compare against.
	 */
	private Matrix savedMatrix1 = new Matrix();
	private Matrix matrix1 = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing at the second finger's down; the pinch scale is the current spacing divided
	 * by this.
	 */
	private float oldDist = 1f;
	/**
	 * Finger angle in degrees at the second finger's down; the rotation applied on move is
	 * measured from it.
	 */
	private float d = 0f;
	private float newRot = 0f;
	/**
	 * Non-null only between a second finger going down and a finger lifting; rotation is applied
	 * only while it is set.
	 */
	private float[] lastEvent = null;
	/**
	 * Rotation in whole degrees, rewritten by each getRect call and read on touch up to decide
	 * whether to snap the sticker level.
	 */
	float rAngleD = 0f;
	private Bitmap mBitmap = null;
	private int mTextsizeDef;
	private int mTextsizeMin;
	private int mTextColor = Color.BLACK;
	private ArtistActivity mActivity;
	private RectF mRectF;
	private Typeface mTypeFace;
	private Matrix flipMatrix = new Matrix();
	/**
	 * Set once the sticker has been taken out of its parent, so later downs keep the old mParent
	 * and touch up skips the position report.
	 */
	private boolean remove = false;
	/**
	 * Toggled by the flip button; getRect mirrors the angle while it is set.
	 */
	private boolean isFlip = false;
	public Dialog mColorDialog = null;
	public Dialog mFontDialog = null;
	public Dialog mTextDialog = null;
	private int mStickerType;
	/**
	 * rAngleD in radians, also written by getRect; the flip button uses it to place the mirrored
	 * image.
	 */
	private double mRadians = 0.0;
	private StickerLayout mParent;

	private GestureDetector mDetector;

	/**
	 * False until the first touch up. While false, setImageBitmap centres the sticker with a
	 * random tilt; after that it restores savedMatrix so a redrawn text stays where the user left
	 * it.
	 */
	boolean isAdded = false;
	/**
	 * Set by writeOnBitmap, so only text stickers get the MAX_SCALE limit and the fit-to-frame
	 * limit from maxTextSize.
	 */
	boolean makeScaleRestrictions = false;
	private String mUserInputText;
	/**
	 * Row preselected in the font list; it is updated each time a font is picked.
	 */
	private int fontListIndex = 4;

	/**
	 * Called from setImageDrawable before the new drawable is measured and placed.
	 */
	public interface OnImageChangeListner {
		void onImageChanged(StickerImage img);
	}

	private OnImageChangeListner mImageChangeListener;

	/**
	 * The context must be an ArtistActivity because it is cast to one. Only sprites get a
	 * GestureDetector, which is safe because background and foreground stickers return from
	 * onTouchEvent before the detector is used.
	 */
	@SuppressLint("NewApi")
	public StickerImage(Context _context, int _type) {
		super(_context);
		context = _context;

		mTextsizeDef = context.getResources().getInteger(R.integer.artist_default_text_size);
		mTextsizeMin = context.getResources().getInteger(R.integer.artist_min_text_size);

		mActivity = (ArtistActivity) _context;
		mStickerType = _type;
		if (mStickerType == TYPE_SPRITE) {
			mDetector = new GestureDetector(_context, this);
			this.setClickable(true);
			this.setScaleType(ScaleType.MATRIX);
			this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			this.setClickable(false);
			this.setScaleType(ScaleType.CENTER);
			this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		this.setFocusableInTouchMode(false);
	}

	/**
	 * C'tor for created text stickers
	 * 
	 * @param _context
	 * @param _text
	 *            - the user input text
	 */
	@SuppressLint("NewApi")
	public StickerImage(Context _context, String _text) {
		super(_context);
		context = _context;
		mTextsizeDef = context.getResources().getInteger(R.integer.artist_default_text_size);
		mTextsizeMin = context.getResources().getInteger(R.integer.artist_min_text_size);
		mStickerType = TYPE_TEXT;
		// Starts from the asset font; the font dialog later replaces it with the typeface from the
		// chosen list row.
		mTypeFace = Typeface.createFromAsset(_context.getAssets(), "font.ttf");
		mTextColor = Color.BLACK;
		mUserInputText = _text;
		mActivity = (ArtistActivity) _context;
		mDetector = new GestureDetector(_context, this);
		this.setClickable(true);
		this.setScaleType(ScaleType.MATRIX);
		this.setImageMatrix(matrix);
		this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.setFocusableInTouchMode(false);
		mUserInputText = _text;
		Bitmap bMap = writeOnBitmap();
		this.setImageBitmap(bMap);
	}

	public int getStickerType() {
		return mStickerType;
	}

	/**
	 * sets the the bitmap of the image
	 * 
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {

		if (bm != null) {
			super.setImageBitmap(bm);
			mBitmap = bm;
			matrix.setTranslate(1f, 1f);

			// Midpoint of the screen, as reported by the activity, used as the centring target.
			Point midStartingPont = mActivity.getScreenMidPoint();

			float startingRoatation = new Random().nextFloat() * 30f;

			if (new Random().nextBoolean()) {
				startingRoatation *= -1;
			}

			if (!isAdded) {
				// Text is scaled before centring, so the offset uses the scaled size. For example,
				// a 200x100 bitmap at a midpoint of (540,960) is scaled to 160x80 and placed with
				// its origin near (460,920).
				if (mStickerType == TYPE_TEXT) {
					matrix.postScale(DEFAULT_SCALE, DEFAULT_SCALE);
					matrix1.postScale(DEFAULT_SCALE, DEFAULT_SCALE);
					matrix.postTranslate(midStartingPont.x - bm.getWidth() * DEFAULT_SCALE / 2, midStartingPont.y - bm.getHeight() * DEFAULT_SCALE / 2);

				} else {
					matrix.postTranslate(midStartingPont.x - bm.getWidth() / 2, midStartingPont.y - bm.getHeight() / 2);
				}
				matrix.postRotate(startingRoatation, midStartingPont.x, midStartingPont.y);
				// Saving both matrices here lets the next gesture and a later redraw start from
				// this placement.
				savedMatrix.set(matrix);
				savedMatrix1.set(matrix1);
				setImageMatrix(matrix);

			} else {
				// Re-rendered text, such as after a colour or font change, keeps the position and
				// rotation from the last gesture.
				matrix.set(savedMatrix);
				setImageMatrix(matrix);
			}
			// Refreshes the cached box that onTouchEvent and the flip button read.
			mRectF = getRect();
		}
	}

	
	public void setOnImageChangeListener(OnImageChangeListner _l) {
		mImageChangeListener = _l;
	}

	/**
	 * Unlike setImageBitmap, this path recentres and re-tilts the sticker on every call and does
	 * not touch matrix1, savedMatrix or isAdded.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mImageChangeListener != null)
			mImageChangeListener.onImageChanged(this);

		// Keeps a bitmap copy of the drawable so getRect can fall back to its size.
		mBitmap = drawableToBitmap(drawable);
		matrix.reset();
		Point midStartingPont = mActivity.getScreenMidPoint();
		matrix.postTranslate(midStartingPont.x - drawable.getBounds().width() / 2, midStartingPont.y - drawable.getBounds().height() / 2);

		float startingRoatation = new Random().nextFloat() * 30f;
		if (new Random().nextBoolean()) {
			startingRoatation *= -1;
		}
		matrix.postRotate(startingRoatation, midStartingPont.x, midStartingPont.y);
		setImageMatrix(matrix);
		mRectF = getRect();
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	/**
	 * Always returns true except when a pinch leaves the sticker's box, so the view keeps
	 * receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (mStickerType == TYPE_BACKGROUND || mStickerType == TYPE_FOREGROUND) {			
			return true;
		}		
		// The detector sees each event before the manual handling below, so tap and fling
		// callbacks run alongside drag and zoom. Those callbacks arrive on later events, by which
		// time the down case below has stored mParent.
		mDetector.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			Log.i(LOG_TAG, "ACTION_DOWN: " + event.toString());
			// The parent is read on each down and must be a StickerLayout, because it is cast to
			// one.
			if (!remove)
				mParent = (StickerLayout) this.getParent();

			// Focusable-in-touch-mode is used as an "in gesture" flag: it is set here and cleared
			// on up, so only the first down of a gesture snapshots the matrix and start point.
			if (!this.isFocusableInTouchMode()) {
				this.setFocusableInTouchMode(true);
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				lastEvent = null;
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			Log.i(LOG_TAG, "ACTION_POINTER_DOWN");
			// Start Distance

			oldDist = spacing(event);
			// Fingers 10px apart or closer do not start a zoom, but the rotation baseline below is
			// still recorded.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				savedMatrix1.set(matrix1);
				midPoint(mid, event);
				mode = ZOOM;

			}
			lastEvent = new float[4];
			lastEvent[0] = event.getX(0);
			lastEvent[1] = event.getX(1);
			lastEvent[2] = event.getY(0);
			lastEvent[3] = event.getY(1);
			// Baseline finger angle; on move, rotation is the current angle minus this.
			d = rotation(event);
			mRectF = getRect();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Log.i(LOG_TAG, "ACTION_POINTER_UP");
			// Lifting either finger ends the gesture, and the remaining finger does not drag until
			// a new down.
			mode = NONE;
			lastEvent = null;
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i(LOG_TAG, "ACTION_MOVE");
			// The drag rebuilds `matrix` from savedMatrix plus the total offset from the down
			// point, so the movement follows the finger since the gesture began.
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				savedMatrix1.set(matrix1);
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;	
				matrix.postTranslate(dx, dy);
				matrix1.postTranslate(dx, dy);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				
				// If either finger leaves the sticker's box, the zoom ends and false is returned,
				// so this event skips the setImageMatrix call at the end.
				mRectF = getRect();
				if (!(mRectF.contains(event.getX(), event.getY()) && mRectF.contains(event.getX(1), event.getY(1)))) {
					mode = NONE;
					return false;
				}
				
				// This resets both matrices to their snapshots before scaling, so the rotation
				// below is measured from the state at the second finger's down.
				updateScale(newDist);

				if (lastEvent != null && event.getPointerCount() == 2) {
					newRot = rotation(event);
					// For example, fingers at 30 degrees on the second down and 45 degrees now
					// give a rotation of 15 degrees, about the centre of the current box.
					float r = newRot - d;
					PointF rotationMidPoint = rotationMidPont();
					if (!mRectF.contains(event.getX(), event.getY()) || !mRectF.contains(event.getX(1), event.getY(1))) {
						r = 0;
					}
					matrix.postRotate(r, rotationMidPoint.x, rotationMidPoint.y);
				}

			}
			break;
		case MotionEvent.ACTION_UP:
			Log.i(LOG_TAG, "ACTION_UP");
			// From now on setImageBitmap keeps this placement instead of recentring.
			isAdded = true;
			if (this.isFocusableInTouchMode()) {
				this.setFocusableInTouchMode(false);
			}
			mRectF = getRect();

			// Reports the final position to the parent unless the sticker was flung or trashed
			// during this gesture.
			if (!remove)
				mParent.imagePositon(this);

			// rAngleD is the negated rotation of an unflipped sticker, so rotating by it levels
			// the sticker. A tilt of 7 degrees gives rAngleD of -7 and is snapped flat, while a
			// tilt of 15 degrees is left alone. This call also moves `mid` to the box centre,
			// which fixZoomIfNeeded then uses.
			if (rAngleD < 10 && rAngleD > -10)
				rotateFixAnim(rAngleD);
			
			fixZoomIfNeeded();
			
			System.gc();

			// The snapshot is taken while the cache is briefly enabled, and the cache is turned
			// off again right after.
			setDrawingCacheEnabled(true);
			mBitmapFullScreen = Bitmap.createBitmap(getDrawingCache());
			setDrawingCacheEnabled(false);

			break;
		}
		this.setImageMatrix(matrix);
		return true;
	}
	

	/**
	 * Moves with fingers 15px apart or closer leave the scale unchanged. For example, if matrix1
	 * reads 1.5 and the spacing grows from 100 to 200, scale is 2 and the target zoom is 3.0. An
	 * image sticker allows that (its limit is 10), while a text sticker is cut to 2.0 / 1.5, about
	 * 1.33.
	 */
	private void updateScale(float newDist) {
		if (newDist <= 15f) {
			return;
		}
		matrix.set(savedMatrix);
		matrix1.set(savedMatrix1);
		float scale = (newDist / oldDist);

		float maxScale;
		float[] v1 = new float[9];
		matrix1.getValues(v1);

		// Lower clamp. For example, a zoom of 0.3 pinched by 0.5 would reach 0.15, so scale
		// becomes 0.2 / 0.3, about 0.67.
		if (v1[0] * scale < MIN_SCALE) {
			scale = MIN_SCALE / v1[0];
		} else {
			if (makeScaleRestrictions) {
				maxScale = MAX_SCALE;
			} else {
				maxScale = MAX_SCALE_IMAGE;
			}

			// calculate maxTextSize only after first render.
			if (makeScaleRestrictions) {
				// Text zoom is also capped so the drawable's width times the zoom stays within
				// maxTextSize; whichever cap is smaller applies.
				float maxTextSize = maxTextSize();
				float currentTextSize = this.getDrawable().getBounds().width();
				float calculatedMaxScale = maxTextSize / currentTextSize;

				if (!(maxScale < calculatedMaxScale)) {
					maxScale = calculatedMaxScale;
				}
			}

			if (v1[0] * scale > maxScale) {
				scale = maxScale / v1[0];
			}
		}

		// Scaling happens about the pinch midpoint taken when the second finger went down.
		matrix.postScale(scale, scale, mid.x, mid.y);
		matrix1.postScale(scale, scale, mid.x, mid.y);
	}
	
	/**
	 * Called on touch up. If the zoom in matrix1 lies outside MIN_SCALE up to the active maximum,
	 * both matrices are set to that limit about `mid`.
	 */
	private void fixZoomIfNeeded() {
		float maxScale;
		if (makeScaleRestrictions) {
			maxScale = MAX_SCALE;
		} else {
			maxScale = MAX_SCALE_IMAGE;
		}
		
		float[] v1 = new float[9];
		matrix1.getValues(v1);
		
		if (v1[0] < MIN_SCALE) {
			matrix.setScale(MIN_SCALE, MIN_SCALE, mid.x, mid.y);
			matrix1.setScale(MIN_SCALE, MIN_SCALE, mid.x, mid.y);
		} else if (v1[0] > maxScale) {
			matrix.setScale(maxScale, maxScale, mid.x, mid.y);
			matrix1.setScale(maxScale, maxScale, mid.x, mid.y);
		}
	}

	public void setmBitmapFullScreen(Bitmap mBitmapFullScreen) {
		this.mBitmapFullScreen = mBitmapFullScreen;
	}

	public Bitmap getmBitmapFullScreen() {
		return mBitmapFullScreen;
	}

	//getRect.left is the actual X in the screen
	//getRect.top is the actual Y in the screen
	//getRect.bottom is the actual MaxY in the screen
	//use getWidth getHeight to get the actual X MaxX Y MaxY in the screen
	public RectF getRect() {
		RectF rect = new RectF();
		float[] v = new float[9];
		matrix.getValues(v);

		float[] v1 = new float[9];
		matrix1.getValues(v1);
		// Rotation read from the matrix entries, rounded to whole degrees.
		rAngleD = (float) Math.round(Math.atan2(v[Matrix.MSKEW_X], v[Matrix.MSCALE_X]) * (180 / Math.PI));
		mRadians = rAngleD * (Math.PI / 180);
		double radians = mRadians;

		float width = 0f;
		float height = 0f;
		Rect d_rect = getDrawable().getBounds();
		width = d_rect.width() * v1[Matrix.MSCALE_X];
		height = d_rect.height() * v1[Matrix.MSCALE_X];
		float widthB = 0f, heightB = 0f;
		if (mBitmap != null) {
			widthB = mBitmap.getWidth() * v1[Matrix.MSCALE_X];
			heightB = mBitmap.getHeight() * v1[Matrix.MSCALE_X];
		}
		width = width > 0 ? width : widthB;
		height = height > 0 ? height : heightB;

		float cX = v[2];
		float cY = v[5];

		rect.left = cX;
		rect.top = cY;
		rect.bottom = cY + height;
		rect.right = cX + width;

		if (isFlip) {
			radians = (Math.PI - radians);
		}

		// Maps negative angles into the range from 0 to 2π, so exactly one of the quadrant
		// branches below matches, or two when the angle lies on a quadrant edge.
		if (radians < 0) {
			radians = 2 * Math.PI + radians;
		}

		// Example: for a 100x50 sticker at rAngleD 30, the box runs from cY-50 at the top to
		// cY+43.3 at the bottom, and from cX on the left to cX+111.6 on the right.
		if (radians >= 0 && radians <= (Math.PI / 2)) {

			rect.top = (float) (cY - width * Math.sin(radians));
			rect.left = cX;
			rect.bottom = (float) (cY + height * Math.cos(radians));
			rect.right = (float) (cX + height * Math.sin(radians) + width * Math.cos(radians));

			if (isFlip) {
				rect.top = cY;
				rect.left = (float) (cX - width * Math.cos(radians));
				rect.bottom = (float) (cY + height * Math.cos(radians) + width * Math.sin(radians));
				rect.right = (float) (cX + height * Math.sin(radians));
			}

		}
		if (radians >= (Math.PI / 2) && radians <= Math.PI) {
			radians = radians - Math.PI / 2;

			rect.top = (float) (cY - height * Math.sin(radians) - width * Math.cos(radians));
			rect.left = (float) (cX - width * Math.sin(radians));
			rect.bottom = cY;
			rect.right = (float) (cX + height * Math.cos(radians));

			if (isFlip) {
				rect.top = (float) (cY - height * Math.sin(radians));
				rect.left = cX;
				rect.bottom = (float) (cY + width * Math.cos(radians));
				rect.right = (float) (cX + width * Math.sin(radians) + height * Math.cos(radians));
			}

		}
		if (radians >= Math.PI && radians <= Math.PI + (Math.PI / 2)) {
			radians = radians - Math.PI;
			rect.top = (float) (cY - height * Math.cos(radians));
			rect.left = (float) (cX - width * Math.cos(radians) - height * Math.sin(radians));
			rect.bottom = (float) (cY + width * Math.sin(radians));
			rect.right = cX;

			if (isFlip) {
				rect.top = (float) (cY - width * Math.sin(radians) - height * Math.cos(radians));
				rect.left = (float) (cX - height * Math.sin(radians));
				rect.bottom = cY;
				rect.right = (float) (cX + width * Math.cos(radians));
			}

		}
		if (radians >= Math.PI + (Math.PI / 2) && radians <= 2 * Math.PI) {
			radians = radians - (Math.PI + (Math.PI / 2));
			rect.top = cY;
			rect.left = (float) (cX - height * Math.cos(radians));
			rect.bottom = (float) (cY + width * Math.cos(radians) + height * Math.sin(radians));
			rect.right = (float) (cX + width * Math.sin(radians));

			if (isFlip) {
				rect.top = (float) (cY - width * Math.cos(radians));
				rect.left = (float) (cX - height * Math.cos(radians) - width * Math.sin(radians));
				rect.bottom = (float) (cY + height * Math.sin(radians));
				rect.right = cX;
			}
		}
		Log.d("ANGEL D", rAngleD + "");
		Log.d("ANGEL R", radians + "");
		Log.d("RECT", rect.toString());
		return rect;
	}

	// Rotation fix fired on touch up
	private void rotateFixAnim(float rAngle) {

		mid = rotationMidPont();

		matrix.postRotate(rAngle, mid.x, mid.y);
		savedMatrix.postRotate(rAngle, mid.x, mid.y);

		this.setImageMatrix(matrix);

	}

	/**
	 * Centre of the getRect box. Because it calls getRect, it also refreshes rAngleD and mRadians.
	 */
	private PointF rotationMidPont() {
		RectF rect = getRect();
		float x_dif = 0, y_dif = 0;
		x_dif = rect.width() / 2;
		y_dif = rect.height() / 2;
		PointF point = new PointF(rect.left, rect.top);
		point.x += x_dif;
		point.y += y_dif;
		return point;
	}

	/**
	 * Returning false here does not stop the detector from reporting later taps and flings.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Fling speed in pixels per second that, on either axis and in either direction, throws the
	 * sticker away.
	 */
	private static final int MAX_VELOCITY = 5000;

	/**
	 * A fling faster than MAX_VELOCITY, such as velocityX of 6000, spins the sticker 1000 degrees
	 * and shrinks it to 30%. It also slides the sticker five times the drag distance over one
	 * second, and removes it from the parent's list and view as the animation starts. Slower
	 * flings change nothing, but still return true.
	 */
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		Log.d(LOG_TAG, "onFling: " + event1.toString() + event2.toString());
		if (velocityX > MAX_VELOCITY || velocityX < -1 * MAX_VELOCITY || velocityY > MAX_VELOCITY || velocityY < -1 * MAX_VELOCITY) {
			Log.d("velocityX", velocityX + "");

			mid = rotationMidPont();
			RotateAnimation rotateAnimation = new RotateAnimation(0, 1000, mid.x, mid.y);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, mid.x, mid.y);
			float xDelta = event2.getX() - event1.getX();
			float yDelta = event2.getY() - event1.getY();
			float coef = 5f;

			TranslateAnimation translateAnimation = new TranslateAnimation(0, coef * xDelta, 0, coef * yDelta);

			AnimationSet animation = new AnimationSet(true);
			animation.setDuration(1000);

			animation.addAnimation(scaleAnimation);
			animation.addAnimation(rotateAnimation);
			animation.addAnimation(translateAnimation);
			this.startAnimation(animation);

			mParent.removeImageFromList(this);
			mParent.removeView(this);
			// Stops later downs from reassigning mParent and touch up from reporting a position.
			remove = true;
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		Log.d(LOG_TAG, "onLongPress: " + arg0.toString());
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		Log.d(LOG_TAG, "onShowPress: " + arg0.toString());

	}

	/**
	 * Acts only when this view is the parent's second-last child, and then only for text stickers,
	 * which open the text editor.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		Log.d(LOG_TAG, "onSingleTapUp: " + arg0.toString());
		
		if ((mParent.getChildAt(mParent.getChildCount() - 2)).equals(this)) {
			if (mStickerType == TYPE_TEXT) {
				showTextDialog();
				return true;
			}
			
		}
		
		return false;
	}

	/**
	 * Opens the sprite menu only when this view is the parent's second-last child and is a sprite;
	 * all double taps are reported as handled.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		Log.d(LOG_TAG, "onDoubleTap: " + arg0.toString());
		if ((mParent.getChildAt(mParent.getChildCount() - 2)).equals(this)) {
			if (mStickerType == TYPE_SPRITE)
				showTStikerDialog();
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		Log.d(LOG_TAG, "onDoubleTapEvent: " + arg0.toString());

		return true;
	}

	/**
	 * Runs only when the tap was not part of a double tap. It moves the sticker to the end of the
	 * parent's list and to the front of the view stack, then calls bringSensorToFront. It then
	 * pulses the sticker from 100% to 130% and back, over 300ms each way.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent mv) {
		Log.d(LOG_TAG, "onSingleTapConfirmed: " + mv.toString());

		mParent.removeImageFromList(this);
		mParent.addImageToList(this);
		this.bringToFront();
		mParent.bringSensorToFront();
		mid = rotationMidPont();
		final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, mid.x, mid.y);
		animation.setDuration(300);

		final ScaleAnimation animationShrink = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, mid.x, mid.y);
		animationShrink.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			// The shrink is chained from the grow's end, because starting both at once would let
			// the second replace the first.
			@Override
			public void onAnimationEnd(Animation arg0) {
				StickerImage.this.startAnimation(animationShrink);
			}
		});
		StickerImage.this.startAnimation(animation);
		return true;
	}

	public RectF getmRectF() {
		return mRectF;
	}

	/**
	 * Sprite menu with four actions. Background and Stick both take the sticker out of this layout
	 * and set its type to background, which makes it ignore touches; one hands it to
	 * setBackgroundSticker and the other to addView on the ArtistView. Flip mirrors it, and Remove
	 * spins and shrinks it away.
	 */
	private void showTStikerDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_imgae_menu);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		Button btnBackground = (Button) dialog.findViewById(R.id.dialog_image_menu_btnBackground);
		Button btnFlip = (Button) dialog.findViewById(R.id.dialog_image_menu_btnFlip);
		Button btnStick = (Button) dialog.findViewById(R.id.dialog_image_menu_btnStick);

		Button btnRemove = (Button) dialog.findViewById(R.id.dialog_image_menu_btnRemove);
		btnBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.removeImageFromList(StickerImage.this);
				mParent.removeView(StickerImage.this);
				mStickerType = TYPE_BACKGROUND;
				ArtistView mArtistView = mParent.getArtistView();
				mArtistView.setBackgroundSticker(StickerImage.this);

				dialog.dismiss();
			}
		});

		btnFlip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.d("PRE FLIP RECT", getRect().toString());
				// Keeps a copy of the matrix as it was before the flip.
				flipMatrix.set(matrix);

				float[] values = new float[9];
				matrix.getValues(values);
				float cX = values[2];
				float cY = values[5];

				// Mirrors the image in its own x axis, then shifts it by the box width along the
				// rotated x direction so it covers about the same area. At 0 degrees with a
				// 120px-wide box, the shift is (120, 0).
				if (!isFlip) {
					isFlip = true;
					matrix.preScale(-1, 1);
					matrix.postTranslate((float) (mRectF.width() * Math.cos(mRadians)), (float) (-(mRectF.width() * Math.sin(mRadians))));
					Log.d("b4 flip x y ", cX + " " + cY);
				} else {
					isFlip = false;
					mRadians = Math.PI - mRadians;

					matrix.postTranslate((float) -(mRectF.width() * Math.cos(mRadians)), (float) (mRectF.width() * Math.sin(mRadians)));
					matrix.preScale(1, 1);
					matrix.preScale(1, 1);
					matrix.preScale(-1, 1);
				}

				setImageMatrix(matrix);
				dialog.dismiss();
				// Clearing isAdded makes the next setImageBitmap call centre the sticker again,
				// until the next touch up sets the flag back.
				isAdded = false;
			}
		});

		btnStick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.removeImageFromList(StickerImage.this);
				mParent.removeView(StickerImage.this);
				mStickerType = TYPE_BACKGROUND;
				ArtistView mArtistView = mParent.getArtistView();
				mArtistView.addView(StickerImage.this);
				dialog.dismiss();
			}
		});

		btnRemove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mid = rotationMidPont();
				RotateAnimation rotateAnimation = new RotateAnimation(0, 1000, mid.x, mid.y);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, mid.x, mid.y);
				AnimationSet animation = new AnimationSet(true);
				animation.setDuration(2000);
				animation.addAnimation(scaleAnimation);
				animation.addAnimation(rotateAnimation);

				StickerImage.this.startAnimation(animation);
				// The sticker leaves the parent as soon as the two-second animation starts.
				mParent.removeImageFromList(StickerImage.this);
				mParent.removeView(StickerImage.this);
				remove = true;
			}
		});

		dialog.show();
		// The attributes are changed after show(). The menu is placed 200px right of the sticker's
		// box and no higher than 50px from the top edge.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		RectF rectF = getRect();
		params.y = Math.max((int) rectF.top, 50);
		params.x = (int) rectF.right + 200;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		dialog.getWindow().setAttributes(params);
	}

	/** Dialog for editing text */
	public void showTextDialog() {
		mTextDialog = new Dialog(context);
		mTextDialog.setOnDismissListener(new Dialog.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mUserInputText.length() == 0) {
					mUserInputText = getResources().getString(R.string.tap_to_type);
				}

				// setImageBitmap keeps the position because isAdded is already set by then, or
				// centres the sticker if no touch has ended yet.
				StickerImage.this.setImageBitmap(writeOnBitmap());

				setDrawingCacheEnabled(true);
				Bitmap tmp = Bitmap.createBitmap(getDrawingCache());
				setDrawingCacheEnabled(false);
				mBitmapFullScreen = tmp;

			}
		});
		mTextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTextDialog.setContentView(R.layout.dialog_artist_text);
		mTextDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		final EditText editText = (EditText) mTextDialog.findViewById(R.id.dialog_text_editText);
		final Button btnColor = (Button) mTextDialog.findViewById(R.id.dialog_text_btn_color);
		Button btnTrash = (Button) mTextDialog.findViewById(R.id.dialog_text_btn_trash);
		final Button btnFont = (Button) mTextDialog.findViewById(R.id.dialog_text_btn_font);
		// The trash button goes to onClick, which sends the sticker to the trash without changing
		// the colour.
		btnTrash.setOnClickListener(this);

		editText.setText(mUserInputText);

		// The placeholder text is cleared so the user types into an empty field rather than
		// editing the prompt.
		if (editText.getText().toString().equals(getResources().getString(R.string.tap_to_type))) {
			editText.setText("");
			mUserInputText = "";
		}

		editText.setSelection(0, mUserInputText.length());

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps mUserInputText in step with every keystroke, so the dismiss listener and
				// the pickers read the current text.
				mUserInputText = s.toString();
				setButtonEnabled(btnColor, mUserInputText.length() > 0);
				setButtonEnabled(btnFont, mUserInputText.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens before this dialog is dismissed; the dismissal then redraws the
				// text with its current settings.
				showFontDialog();
				mTextDialog.dismiss();
			}
		});

		btnColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorDialog();
				mTextDialog.dismiss();
			}
		});

		mTextDialog.show();
		// Sets the starting button state explicitly, because the watcher was added after the text
		// was set and only reacts to later edits.
		setButtonEnabled(btnColor, mUserInputText.length() > 0);
		setButtonEnabled(btnFont, mUserInputText.length() > 0);

	}

	/** Enables or Disables the Color or Font buttons in the text edit dialog */
	private void setButtonEnabled(Button bt, Boolean enabled) {
		bt.setAlpha(enabled ? 1.0f : 0.4f);
		bt.setEnabled(enabled);
	}

	/** Color picker dialog */
	public void showColorDialog() {
		mColorDialog = new Dialog(context);

		mColorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mColorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		mColorDialog.setContentView(R.layout.dialog_text_color);
		mColorDialog.setCancelable(true);
		mColorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showTextDialog();
			}
		});

		ImageView mCDblack = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_black);
		ImageView mCDblue = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_blue);
		ImageView mCDbluelight = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_bluelight);
		ImageView mCDbrown = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_brown);
		ImageView mCDgray = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_gray);
		ImageView mCDgreen = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_green);
		ImageView mCDorange = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_orange);
		ImageView mCDpink = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_pink);
		ImageView mCDpurple = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_purple);
		ImageView mCDpurplelight = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_purplelight);
		ImageView mCDred = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_red);
		ImageView mCDwhite = (ImageView) mColorDialog.findViewById(R.id.dialog_text_color_white);

		mCDblack.setOnClickListener(this);
		mCDblue.setOnClickListener(this);
		mCDbluelight.setOnClickListener(this);
		mCDbrown.setOnClickListener(this);
		mCDgray.setOnClickListener(this);
		mCDgreen.setOnClickListener(this);
		mCDorange.setOnClickListener(this);
		mCDpink.setOnClickListener(this);
		mCDpurple.setOnClickListener(this);
		mCDpurplelight.setOnClickListener(this);
		mCDred.setOnClickListener(this);
		mCDwhite.setOnClickListener(this);

		mColorDialog.show();
	}

	/**
	 * Font picker dialog
	 */
	private void showFontDialog() {
		mFontDialog = new Dialog(context);
		mFontDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mFontDialog.setContentView(R.layout.dialog_text_font);
		mFontDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mFontDialog.setCancelable(true);
		mFontDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showTextDialog();
			}
		});

		ListView fontlist = (ListView) mFontDialog.findViewById(R.id.dialog_text_font_list_view);
		// The adapter gets the current text, and its getItem returns the Typeface for a row.
		final FontListAdapter adapter = new FontListAdapter(context, mUserInputText);
		fontlist.setAdapter(adapter);
		fontlist.setSelection(fontListIndex);
		fontlist.smoothScrollToPosition(fontListIndex);
		fontlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				mTypeFace = adapter.getItem(position);
				setImageBitmap(writeOnBitmap());
				fontListIndex = position;
			}
		});
		fontlist.setItemChecked(fontListIndex, true);
		fontlist.setSelection(fontListIndex);

		mFontDialog.show();
	}

	// ZOOM - used only when pinching :

	/** Determine the space between the first two fingers */
	@SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		if (event.getPointerCount() < 2) {
			return x;
		} else {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

	}

	// Rotation

	/** Calculate the degree to be rotated by. */
	private float rotation(MotionEvent event) {

		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	// MID POINT
	private void midPoint(PointF point, MotionEvent event) {
		float x_mid = event.getX(0) + event.getX(1);
		float y_mid = event.getY(0) + event.getY(1);
		point.set(x_mid / 2, y_mid / 2);
	}

	// TEXT RELATED
	public Bitmap writeOnBitmap() {

		// Turning this on switches pinch zoom to the text limits from this point on.
		makeScaleRestrictions = true;

		// collect garbage to release memory
		System.gc();

		int leading = mTextsizeDef / 10;
		int textSize = mTextsizeDef;
		int mtextMaxSize = mTextsizeDef;
		int mtextMinSize = mTextsizeMin;
		int mTextSizeDiff = mtextMaxSize - mtextMinSize;

		// shrink the text size for longer texts
		if (mUserInputText.length() > MAX_CHARS_WITH_MAX_SIZE) {

			// Example: with a default size of 60, a minimum of 30 and 27 characters, the overflow
			// is 7 of 14, so the size is 60 - 30 × 0.5 = 45. At 34 characters or more, the size
			// reaches the minimum.
			float rateCharDiff = ((float) mUserInputText.length() - MAX_CHARS_WITH_MAX_SIZE) > (float) MAX_CHARS_DIFF ? MAX_CHARS_DIFF
					: ((float) mUserInputText.length() - MAX_CHARS_WITH_MAX_SIZE);
			rateCharDiff /= MAX_CHARS_DIFF;
			textSize = (int) (mtextMaxSize - (mTextSizeDiff * rateCharDiff));
		}
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(mTextColor);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(mTypeFace);

		List<String> rows = new ArrayList<String>();
		// Newlines become separate rows first, then each row longer than 34 characters is wrapped.
		List<String> rowsTmp = removeLineFeed(mUserInputText);
		for (String string : rowsTmp) {
			rows.addAll(breakLongRows(string));
		}

		int index = -1;
		int maxRowWidth = 0;
		int boundsWidth, boundsHeight;

		for (int i = 0; i < rows.size(); i++) {
			boundsWidth = (int) (textPaint.measureText(rows.get(i)) + 0.5f);
			if (boundsWidth > maxRowWidth) {
				index = i;
				maxRowWidth = boundsWidth;
			}
		}

		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Row pitch is the ascent plus half the descent; the total height adds one full descent
		// below the last row.
		boundsHeight = (int) ((Math.abs(fontMetrics.ascent) + +Math.abs(fontMetrics.descent / 2) + .5f));

		int X = maxRowWidth;
		int Y = (int) ((Math.abs(fontMetrics.descent) + rows.size() * boundsHeight + .5f));

		// When no row has a positive width, for example when the text is empty, the width comes
		// from the whole text plus 15px.
		if (index == -1) {
			boundsWidth = (int) (textPaint.measureText(mUserInputText) + 0.5f);
			X = boundsWidth + 15;
		}
		int width = X;
		int height = Y;
		Bitmap bm = null;

		if (width > 0 && height > 0) {
			// Pads the width by the font leading plus a tenth of the default size, the same amount
			// each row is indented by when drawn.
			width += Math.abs(fontMetrics.leading) + leading;

			// Clamp the bitmap size to 4096x4096 pixels
			if (width > 4096)
				width = 4096;
			if (height > 4096)
				height = 4096;

			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bm);
			bitmapCanvas.drawColor(99000000);
			for (int i = 0; i < rows.size(); i++) {

				// Row i has its baseline at (i + 1) times the row pitch.
				bitmapCanvas.drawText(rows.get(i), Math.abs(fontMetrics.leading) + leading, (i + 1) * boundsHeight, textPaint);
			}

		}
		return bm;
	}

	/**
	 * Widest text allowed at the current angle. It blends the frame's height and width by the
	 * absolute cosine of the rotation. For a 1000x800 frame at 60 degrees, that gives 800 + 200 ×
	 * 0.5 = 900. At 0 degrees it is the full width, and at 90 degrees the height.
	 */
	private float maxTextSize() {

		// without scale restrictions the limit is effectively unbounded
		if (getImageMatrix() == null || !makeScaleRestrictions) {
			return 8000f;
		}

		float[] values = new float[9];
		getImageMatrix().getValues(values);

		float angle = (float) Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));

		// Converts the rounded degrees back to radians; the sign drops out because only the
		// absolute cosine is used.
		angle = (float) (angle / (180 / Math.PI));

		ViewGroup parent = mActivity.mPicFrame;
		float parent_width = parent.getWidth();
		float parent_height = parent.getHeight();

		float width_diff = parent_width - parent_height;

		return (int) (parent_height + width_diff * Math.abs((Math.cos(angle))));
	}

	/**
	 * Recursively cuts rows longer than 34 characters. Each cut is at the last space within the
	 * first 34 characters, with the space kept on the first piece, or a hard cut at 34 when there
	 * is no space. Each call removes at least one character, so the recursion ends.
	 */
	private List<String> breakLongRows(String originalRow) {

		List<String> tempRowsArrayList = new ArrayList<String>();

		if (originalRow.length() > MAX_CHARS_IN_ROW) {

			int maxCharsInThisRow = getMaxCharsInThisSpecificRow(originalRow);

			String tempRow = originalRow.substring(0, maxCharsInThisRow);

			tempRowsArrayList.add(tempRow);

			if (originalRow.length() > tempRow.length()) {

				String rest = originalRow.substring(maxCharsInThisRow);

				tempRowsArrayList.addAll(breakLongRows(rest));

			}
		}

		else {
			tempRowsArrayList.add(originalRow);
		}

		return tempRowsArrayList;
	}

	/**
	 * Scans prefix lengths from 34 down to 1 and returns the first one that ends in a space. For
	 * example, a space at index 29 gives 30. With no space it returns 34. It is only called for
	 * rows longer than 34, so each substring fits.
	 */
	private int getMaxCharsInThisSpecificRow(String originalRowLoc) {
		int tempMax = MAX_CHARS_IN_ROW;

		try {

			for (int i = MAX_CHARS_IN_ROW; i != 0; i--) {

				String tempRow = originalRowLoc.substring(0, i);

				if (tempRow.charAt(tempRow.length() - 1) == ' ') {

					tempMax = i;

					break;

				}
			}
		} catch (Exception ex) {
			tempMax = MAX_CHARS_IN_ROW;
		}

		return tempMax;
	}

	/**
	 * Splits on newlines by deleting each newline after recording the text before it, so
	 * indexStart then points at the start of the next row. "ab\ncd\nef" gives "ab", "cd" and "ef".
	 * A trailing newline adds an empty last row.
	 */
	private List<String> removeLineFeed(String string) {

		List<String> tempRowsArrayList = new ArrayList<String>();

		int indexEnd;

		int indexStart = 0;

		while (string.contains("\n")) {

			indexEnd = string.indexOf("\n");

			tempRowsArrayList.add((String) string.subSequence(indexStart, indexEnd));

			indexStart = indexEnd;

			string = string.replaceFirst("\n", "");

		}

		tempRowsArrayList.add((String) string.subSequence(indexStart, string.length()));

		return tempRowsArrayList;

	}

	/**
	 * Returns the drawable's own bitmap for a BitmapDrawable. Otherwise it draws the drawable into
	 * a new ARGB_8888 bitmap at its intrinsic size, retrying once at half size after an
	 * OutOfMemoryError, which is reported to Crashlytics. The drawable's bounds are reset to the
	 * bitmap size as a side effect.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}
		System.gc();
		try {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

		} catch (OutOfMemoryError ex) {
			Crashlytics.logException(ex);
			System.gc();
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Handles the colour swatches and the trash button from the text editor. The trash button
	 * returns before the colour is touched; any other id falls back to black.
	 */
	@Override
	public void onClick(View v) {
		int color = Color.BLACK;
		int id = v.getId();
		if (id == R.id.dialog_text_color_black) {
			color = Color.BLACK;
		} else if (id == R.id.dialog_text_color_blue) {
			color = Color.BLUE;
		} else if (id == R.id.dialog_text_color_bluelight) {
			color = getResources().getColor(R.color.BlueViolet);
		} else if (id == R.id.dialog_text_color_brown) {
			color = getResources().getColor(R.color.Brown);
		} else if (id == R.id.dialog_text_color_gray) {
			color = getResources().getColor(R.color.Gray);
		} else if (id == R.id.dialog_text_color_green) {
			color = Color.GREEN;
		} else if (id == R.id.dialog_text_color_orange) {
			color = getResources().getColor(R.color.Orange);
		} else if (id == R.id.dialog_text_color_pink) {
			color = getResources().getColor(R.color.Pink);
		} else if (id == R.id.dialog_text_color_purple) {
			color = getResources().getColor(R.color.Purple);
		} else if (id == R.id.dialog_text_color_purplelight) {
			color = getResources().getColor(R.color.Plum);
		} else if (id == R.id.dialog_text_color_red) {
			color = getResources().getColor(R.color.Red);
		} else if (id == R.id.dialog_text_color_white) {
			color = getResources().getColor(R.color.White);
		} else if (id == R.id.dialog_text_btn_trash) {
			sendStickerToTrash();
			return;
		}

		mTextColor = color;
		// Redraws the text in the new colour at the saved position, then closes the picker without
		// reopening the text editor.
		setImageBitmap(writeOnBitmap());
		mColorDialog.dismiss();
	}

	/**
	 * Closes the text editor first, which runs its dismiss handler. It then spins and shrinks the
	 * sticker for two seconds while removing it from the parent at once.
	 */
	private void sendStickerToTrash() {
		mTextDialog.dismiss();
		mid = rotationMidPont();
		RotateAnimation rotateAnimation = new RotateAnimation(0, 1000, mid.x, mid.y);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, mid.x, mid.y);

		AnimationSet animation = new AnimationSet(true);
		animation.setDuration(2000);
		animation.addAnimation(scaleAnimation);
		animation.addAnimation(rotateAnimation);
		StickerImage.this.startAnimation(animation);
		mParent.removeImageFromList(StickerImage.this);
		mParent.removeView(StickerImage.this);
		remove = true;
	}

}
