/*
 * Hosts the picture editor: a 4:3 drawing area holding a background view and a layer of movable
 * stickers, plus buttons that add stickers from packs, camera, gallery, web search or text. Images
 * coming back from other activities are decoded to bitmaps and added as sprite stickers, while
 * sticker-pack panels are shown as fragments in one frame and closed on outside touches.
 * mIsActionClicked records whether the user has edited anything, and it decides whether Done saves
 * and whether Back asks to discard. Saving captures the frame's drawing cache, writes it to a file
 * and either starts the game creator or returns the file URI to the caller.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.ArtistView;
import com.alvovan.lib.artist.OnStartAnimationListener;
import com.alvovan.lib.artist.OnStickerAddedListener;
import com.alvovan.lib.artist.OnStickerImageLoading;
import com.alvovan.lib.artist.StickerGridFragment;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.artist.StickerLayout;
import com.alvovan.lib.artist.StickerListFragment;
import com.alvovan.lib.artist.utils.ArtistUtils;
import com.alvovan.lib.artist.utils.ArtistUtils.SaveImageType;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.dialogs.QuestionDialog.OnDialogSelectionListener;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.viewpagerindicator.GuideActivity.GuideType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public abstract class ArtistActivity extends BaseActivity implements OnStickerAddedListener,
		OnTouchListener, OnStartAnimationListener, OnClickListener, OnStickerImageLoading {

	/**
	 * Boolean intent extra; when true, saving starts the game creator activity instead of
	 * returning a result, and discarding just finishes.
	 */
	public static final String EXTRA_NEW_GAME = "newGame";
	/**
	 * Parcelable DeepLink intent extra read once in handleDeepLinks.
	 */
	public static final String EXTRA_DEEP_LINK = "deeplink";
	private static final String TAG = "ArtistActivity";
	private static final String LOG_TAG = ArtistActivity.class.getSimpleName();

	private ViewGroup parentView;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	protected static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	protected static final int GALLERY_CAPTURE_IMAGE_REQUEST_CODE = 200;
	protected static final int WEB_CAPTURE_IMAGE_REQUEST_CODE = 300;

	public RelativeLayout mPicFrame;

	public StickerLayout mStickerView;
	public ArtistView mArtistView;
	/**
	 * Camera target file URI, kept between launching the camera and onActivityResult because the
	 * camera result is read from this file, not from the returned intent.
	 */
	private Uri mOutputFileUri;

	private boolean isNewGame = false;

	private LinearLayout mDrawingAreaLayout;
	public ImageButton mDoneButton;
	private ImageView mStickersBtn;
	private ImageView mCameraBtn;
	private ImageView mGalleryBtn;
	private ImageView mTextBtn;
	private ImageView mShareArtistPictureBtn;
	private ImageView mWebSearch;
	private ImageView mHelpBtn;

	private Context mContext;
	/**
	 * Saved pictures are scaled to this size, which has the same 4:3 shape as WIDTH_RATIO by
	 * HEIGHT_RATIO.
	 */
	public static final int desiredWidth = 2048;
	public static final int desiredHeight = 1536;

	public static final int WIDTH_RATIO = 4;
	public static final int HEIGHT_RATIO = 3;

	private LayoutParams mDrawingAreaLayoutParams;
	private StickerGridFragment mStickerGridFragment;
	private StickerListFragment mStickerListFragment;
	/**
	 * Set by any editing button; while false, Done finishes without saving and Back skips the
	 * discard dialog.
	 */
	private boolean mIsActionClicked;
	protected LinearLayout mProgressCoverLayout;
	private DeepLink mDeepLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view is set before initViews and setBtns because both look views up by id,
		// and handleDeepLinks runs last because it uses mProgressCoverLayout.
		super.onCreate(savedInstanceState);
		mContext = this;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		parentView = (ViewGroup) inflater.inflate(R.layout.artist_activity_layout,null,false);
		setContentView(parentView);
		isNewGame = getIntent().getBooleanExtra(EXTRA_NEW_GAME, false);
		initViews();
		setBtns();
		handleDeepLinks();
	}

	/**
	 * Deep links cover the drawing area with the progress layout; a creation-pack link keeps it up
	 * until the pack list request returns, while a web-search link hides it at once and opens the
	 * web picker.
	 */
	private void handleDeepLinks() {
		mDeepLink = getIntent().getParcelableExtra(EXTRA_DEEP_LINK);
		if (mDeepLink != null) {
			mProgressCoverLayout.setVisibility(View.VISIBLE);
			switch (mDeepLink.getAction()) {

				case CREATION_PACK:
					mProgressCoverLayout.setVisibility(View.VISIBLE);
					// The last path segment must be a decimal integer, which Integer.parseInt
					// enforces by throwing otherwise; it is compared with each pack's pk.
					int stickerPackPublicKey = Integer.parseInt(mDeepLink.getUri().getLastPathSegment());
					showStickerPack(stickerPackPublicKey);
					break;

				case WEB_SEARCH:
					mProgressCoverLayout.setVisibility(View.GONE);
					String searchKey = mDeepLink.getUri().getLastPathSegment();
					webSearch(searchKey);
					break;
			}
		}
	}

	/**
	 * Exposes the inflated root layout to BaseActivity.
	 */
	@Override
	public ViewGroup parentView(){
		return parentView;
	}

	/**
	 * Sizes the drawing area to full screen height and a 4:3 width, for example a height of 1080
	 * gives 1080 / 3 * 4 = 1440. Integer division runs first, so a height of 1000 gives 333 * 4 =
	 * 1332.
	 */
	private void setLayoutParams() {
		// ---------------------------------//
		// --- Artist Drawing Dimensions---//
		// -------------------------------//
		int height = UiUtils.getDeviceMetrics(this).getHeight();

		int width = (height / HEIGHT_RATIO) * WIDTH_RATIO;

		mDrawingAreaLayoutParams = new LayoutParams(width, height);

		mDrawingAreaLayout = (LinearLayout) findViewById(R.id.artistDrawingArea);
		mDrawingAreaLayout.setLayoutParams(mDrawingAreaLayoutParams);

	}

	/**
	 * setLayoutParams must come first because it assigns mDrawingAreaLayout, which gets the touch
	 * listener below.
	 */
	private void initViews() {

		setLayoutParams();
		mArtistView = (ArtistView) findViewById(R.id.artistView);
		mStickerView = (StickerLayout) findViewById(R.id.stickerView);
		mDoneButton = (ImageButton) findViewById(R.id.artist_done);
		mPicFrame = (RelativeLayout) findViewById(R.id.artist_pic_frame);
		mProgressCoverLayout = (LinearLayout) findViewById(R.id.artistProgressCoverLayout);
		mStickerView.setOnStartAnimationListener(this);
		mDrawingAreaLayout.setOnTouchListener(this);
		// Shows the artist guide with false, while the help button passes true.
		UiManager.getInstance().showGuide(this, GuideType.TYPE_ARTIST, false);
	}

	/**
	 * Clears the background drawable's callback and removes all children; a view that is not a
	 * ViewGroup makes the cast throw, and that is caught and printed.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		try {
			((ViewGroup) view).removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Runnable is passed to runOnUiThread, so it runs on the UI thread, where the view, Toast
	 * and finish calls below are allowed.
	 */
	private void addActivity() {
		mProgressCoverLayout.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			public void run() {

				Bitmap bigScreenShot;
				Bitmap screenShot;
				try {
					System.gc();

					// Enabling Drawing Cache
					mPicFrame.setDrawingCacheEnabled(true);

					// Getting The Drawing Cache
					bigScreenShot = mPicFrame.getDrawingCache();

					System.gc();

					// Scales the captured frame to 2048 x 1536; any exception while capturing or
					// scaling shows a toast, logs to Crashlytics and hides the progress cover.
					screenShot = Bitmap.createScaledBitmap(bigScreenShot,
							desiredWidth, desiredHeight, false);
				} catch (Exception e) {
					Toast.makeText(ArtistActivity.this,
							getResources().getString(R.string.addActivityError),
							Toast.LENGTH_LONG).show();
					Crashlytics.logException(e);
					mProgressCoverLayout.setVisibility(View.GONE);
					return;
				}

				// The full-size capture is recycled only after the scaled copy exists, and the
				// cache is turned off once the capture is no longer needed.
				bigScreenShot.recycle();

				mPicFrame.setDrawingCacheEnabled(false);

				File savedFile = null;
				try {
					savedFile = ArtistUtils.saveBitmapToFile(ArtistActivity.this, screenShot,
							SaveImageType.OTHER);
				} catch (Exception e) {
					e.printStackTrace();
					mProgressCoverLayout.setVisibility(View.GONE);
					Toast.makeText(ArtistActivity.this, "Can't save image on your device",
							Toast.LENGTH_LONG).show();
					return;
				}
				// A null file and a thrown exception are handled the same way: hide the cover and
				// show a toast.
				if (savedFile == null) {
					mProgressCoverLayout.setVisibility(View.GONE);
					Toast.makeText(ArtistActivity.this, "Can't save image on your device",
							Toast.LENGTH_LONG).show();
				} else {
					// Children are removed from the frame only after a successful save, just
					// before the activity finishes.
					unbindDrawables(mPicFrame);

					if (isNewGame) {
						Intent startGame = new Intent(ArtistActivity.this,
								getGameCreatorActivityClass());
						startGame.setData(Uri.fromFile(savedFile));
						startActivity(startGame);
						finish();
					}

					else {
						// Reuses the launching intent as the result, with the saved file URI as
						// its data.
						Intent resultIntent = getIntent();
						resultIntent.setData(Uri.fromFile(savedFile));
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}

			}
		});
		runOnUiThread(thread);
	}

	/**
	 * Every button shares this activity as its click listener, and onClick tells them apart by
	 * view id.
	 */
	private void setBtns() {

		mStickersBtn = (ImageView) findViewById(R.id.artist_stickers);
		mCameraBtn = (ImageView) findViewById(R.id.artist_camera);
		mGalleryBtn = (ImageView) findViewById(R.id.artist_gallery);
		mWebSearch = (ImageView) findViewById(R.id.artist_search);
		mTextBtn = (ImageView) findViewById(R.id.artist_text);
		mShareArtistPictureBtn = (ImageView) findViewById(R.id.artist_share_picture);
		mHelpBtn = (ImageView) findViewById(R.id.artist_help);

		UiUtils.makeButtonSelectable(mShareArtistPictureBtn);

		mStickersBtn.setOnClickListener(this);
		mCameraBtn.setOnClickListener(this);
		mTextBtn.setOnClickListener(this);
		mGalleryBtn.setOnClickListener(this);
		mWebSearch.setOnClickListener(this);
		mShareArtistPictureBtn.setOnClickListener(this);
		mHelpBtn.setOnClickListener(this);
		mDoneButton.setOnClickListener(this);
	}

	/**
	 * A positive answer finishes the activity, setting RESULT_CANCELED unless this is a new game;
	 * a negative answer leaves the editor open.
	 */
	private void showDiscardDialog() {
		final QuestionDialog questionDialog = new QuestionDialog();
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.discard));
		args.putString("question", getString(R.string.discard_artist_text));
		questionDialog.setArguments(args);
		questionDialog.setSelectionListener(new OnDialogSelectionListener() {
			@Override
			public void onPositiveSelection() {
				if (isNewGame) {
					finish();
				} else {
					Intent resultIntent = getIntent();
					setResult(RESULT_CANCELED, resultIntent);
					finish();
				}
			}

			@Override
			public void onNegativeSelection() {
			}
		});
		questionDialog.show(getSupportFragmentManager(), "QuestionDialog");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, such as the user cancelling a picker, is ignored.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			// The camera writes to the file chosen in takePhotoFromCamera, so the stored URI is
			// used instead of the returned intent.
			addStickerFromUri(mOutputFileUri);
		}

		else if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE) {
			// Gallery images are first resolved to a file path and decoded; if that gives null,
			// MediaStore decodes the content URI directly.
			Uri chosenImageUri = data.getData();
			Bitmap bitmap = getBitmapFromUri(chosenImageUri);
			if (bitmap == null) {
				bitmap = getBitmapFromMediaUri(chosenImageUri);
			}
			addStickerFromBitmap(bitmap);

		} else if (requestCode == WEB_CAPTURE_IMAGE_REQUEST_CODE) {
			// The web picker returns the chosen image URI as a String under the "data" extra.
			Uri selectedImage = Uri.parse((String) data.getExtras().get("data"));
			addStickerFromUri(selectedImage);
		}
	}

	private void addStickerFromUri(Uri uri) {
		Bitmap bitmap = getBitmapFromUri(uri);
		addStickerFromBitmap(bitmap);
	}

	/**
	 * Resolves the URI to a filesystem path: an existing file at uri.getPath() is used directly,
	 * otherwise "file" URIs and media URIs each go through their own Utils lookup. The image is
	 * decoded to fit the frame's current width and height; a null URI or null path returns null.
	 */
	private Bitmap getBitmapFromUri(Uri uri) {
		Bitmap rotatedBitmapFromFile = null;
		if (uri != null && uri.getPath() != null) {
			Log.e("AtristActivity", "getting file path from uri " + uri.toString());
			File file = new File(uri.getPath());
			String path;
			if (file.exists()) {
				path = file.getAbsolutePath();
			} else {
				if (uri.toString().startsWith("file")) {
					path = Utils.getRealPathFromURI(uri, this);
				} else {
					path = Utils.getFilePathFromMediaURI(uri, this);
				}
			}
			Log.e("AtristActivity", "real path " + path);
			rotatedBitmapFromFile = ImageUtils.getRotatedBitmapFromFile(path, mPicFrame.getWidth(),
					mPicFrame.getHeight());
		}
		return rotatedBitmapFromFile;
	}

	/**
	 * Returns null when the stream is missing, unreadable or too big to fit in memory, so the
	 * caller reports the failure with a toast.
	 */
	private Bitmap getBitmapFromMediaUri(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * A null bitmap from any source shows the load error toast instead of adding a sticker.
	 */
	private void addStickerFromBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			showBitmapLoadErrorToast();
		} else {
			StickerImage image = new StickerImage(this, StickerImage.TYPE_SPRITE);
			image.setImageBitmap(bitmap);
			mStickerView.addView(image);
		}
	}

	private void showBitmapLoadErrorToast() {
		Toast.makeText(ArtistActivity.this, "Some error was occurred while loading image",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sprite stickers go onto the sticker layer; any other type is passed to the artist view as
	 * its background.
	 */
	@Override
	public void onStickerImageAdded(StickerImage sticker) {
		if (sticker.getStickerType() == StickerImage.TYPE_SPRITE) {
			mStickerView.addView(sticker);
		} else {
			mArtistView.setAsyncBackgroundSticker(sticker);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeOpenFragments();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Touches on the drawing area are forwarded to the sticker layer, which decides whether they
	 * are consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mStickerView.onTouch(v, event);
	}

	/**
	 * With a sticker panel open, Back pops it, and from the grid it also clears the selected pack
	 * by setting it to -1. With no panel visible, Back asks to discard only if the user has edited
	 * something; otherwise it behaves normally.
	 */
	@Override
	public void onBackPressed() {

		if (mStickerListFragment != null) {
			if (mStickerGridFragment != null && mStickerGridFragment.isVisible()) {
				ContentManager.getInstance().setSelectedStickerPack(-1);
				super.onBackPressed();
			} else if (mStickerListFragment.isVisible()) {
				super.onBackPressed();
			} else if (mIsActionClicked) {
				showDiscardDialog();
			} else {
				super.onBackPressed();
			}
		} else if (mIsActionClicked) {
			showDiscardDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onUserTouchEvent(int eventAction) {
		if (eventAction == MotionEvent.ACTION_DOWN) {
			closeOpenFragments();
		}
	}

	/**
	 * Closes the grid panel first if it is showing, otherwise the list panel, and at most one of
	 * them per call. The panel's child back stack is popped right away before the fragment is
	 * removed.
	 */
	private void closeOpenFragments() {
		if (mStickerGridFragment != null && mStickerGridFragment.isAdded()
				&& mStickerGridFragment.isVisible()) {
			mStickerGridFragment.getChildFragmentManager().popBackStackImmediate();
			getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commit();
		} else if (mStickerListFragment != null && mStickerListFragment.isAdded()
				&& mStickerListFragment.isVisible()) {
			mStickerListFragment.getChildFragmentManager().popBackStackImmediate();
			getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commit();
		}
	}

	/**
	 * Center of the drawing area in its own pixels, for example a 1440 x 1080 area gives (720,
	 * 540).
	 */
	public Point getScreenMidPoint() {
		int x = mDrawingAreaLayout.getWidth() / 2;
		int y = mDrawingAreaLayout.getHeight() / 2;
		Point point = new Point(x, y);
		return point;
	}

	private int counter = 0;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Library resource ids are not constant, so no switch here
		if (id == R.id.artist_stickers) {
			// The sticker button toggles the panel and returns early, so the closeOpenFragments
			// call at the end does not close the panel it just opened.
			mIsActionClicked = true;
			if (stickerPanelsClosed()) {
				showStickers(new StickerLoaderListener() {
					@Override
					public void onLoadingError() {
						closeOpenFragments();
					}
				});
			} else {
				closeOpenFragments();
			}
			return;
		}

		if (id == R.id.artist_camera) {
			mIsActionClicked = true;
			takePhotoFromCamera();
		} else if (id == R.id.artist_text) {
			mIsActionClicked = true;
			addText();
		} else if (id == R.id.artist_gallery) {
			mIsActionClicked = true;
			takePhotoFromGallery();
		} else if (id == R.id.artist_search) {
			mIsActionClicked = true;
			// An empty key opens the web picker without a preset search term.
			webSearch("");
		} else if (id == R.id.artist_share_picture) {
			// Sharing and help do not set mIsActionClicked, so they alone do not make Done save or
			// Back ask to discard.
			shareArtistPicture();
		} else if (id == R.id.artist_help) {
			UiManager.getInstance().showGuide(this, GuideType.TYPE_ARTIST, true);
		} else if (id == R.id.artist_done) {
			// Done asks for confirmation and saves only after an editing action; otherwise it
			// finishes with no result set.
			if (mIsActionClicked) {
				startAddActivityProcess();
			} else {
				finish();
			}
		}

		// Every button except the sticker button closes any open panel after its action.
		closeOpenFragments();
	}

	/**
	 * Only a positive answer starts addActivity; a negative answer leaves the editor as it is.
	 */
	private void startAddActivityProcess() {

		final QuestionDialog questionDialog = new QuestionDialog();
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.add_activity));
		args.putString("question", getString(R.string.ready_to_add__an_activity));
		questionDialog.setArguments(args);
		questionDialog.setSelectionListener(new OnDialogSelectionListener() {
			@Override
			public void onPositiveSelection() {
				addActivity();
			}

			@Override
			public void onNegativeSelection() {
			}
		});
		questionDialog.show(getSupportFragmentManager(), "QuestionDialog");

	}

	/**
	 * Returns true only when neither the grid nor the list panel is visible.
	 */
	private boolean stickerPanelsClosed() {
		boolean result = true;
		if (mStickerGridFragment != null && mStickerGridFragment.isVisible()) {
			result = false;
		}
		if (mStickerListFragment != null && mStickerListFragment.isVisible()) {
			result = false;
		}
		return result;
	}

	/**
	 * Needs a network connection, otherwise it only shows a toast. Each call builds a new list
	 * fragment, sets the listener that closes panels on a loading error, and puts it into
	 * frame_stickerList with a back-stack entry and a slide animation.
	 */
	private void showStickers(StickerLoaderListener stickerLoaderListener) {
		if (ConnectionManager.isConnectedToInternet(this)) {
			mStickerListFragment = new StickerListFragment();
			mStickerListFragment.setStickerLoaderListener(stickerLoaderListener);
			if (mStickerListFragment.isAdded()) {
				if (mStickerListFragment.isVisible()) {
					getSupportFragmentManager().beginTransaction().remove(mStickerListFragment)
							.commit();
				} else {
					getSupportFragmentManager()
							.beginTransaction()
							.addToBackStack(null)
							.setCustomAnimations(R.anim.card_slide_in, R.anim.card_slide_out)
							.replace(R.id.frame_stickerList, mStickerListFragment).commit();
				}
			} else {
				getSupportFragmentManager().beginTransaction().addToBackStack(null)
						.setCustomAnimations(R.anim.card_slide_in, R.anim.card_slide_out)
						.add(R.id.frame_stickerList, mStickerListFragment).commit();
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_network_connection_toast),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces the content of frame_stickerList with the grid and adds a back-stack entry, or
	 * removes the grid when it is already added and visible. The field is set first so that Back
	 * and closeOpenFragments can find this grid.
	 */
	public void showStickerGridFragment(StickerGridFragment stickerGridFragment) {
		mStickerGridFragment = stickerGridFragment;
		if (mStickerGridFragment.isAdded()) {
			if (mStickerGridFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment)
						.commit();
			} else {
				getSupportFragmentManager().beginTransaction().addToBackStack(null)
						.setCustomAnimations(R.anim.fadein, R.anim.fadeout)
						.replace(R.id.frame_stickerList, mStickerGridFragment).commit();
			}
		} else {
			getSupportFragmentManager().beginTransaction().addToBackStack(null)
					.setCustomAnimations(R.anim.fadein, R.anim.fadeout)
					.replace(R.id.frame_stickerList, mStickerGridFragment).commit();
		}
	}

	/**
	 * The search key is passed as the "ARTIST_SEARCH_KEY" extra, and the picked image comes back
	 * through onActivityResult.
	 */
	private void webSearch(final String searchKey) {
		if (ConnectionManager.isConnectedToInternet(this)) {
			Intent webPickerIntent = new Intent(this, ImageFromWebActivity.class);
			webPickerIntent.putExtra("ARTIST_SEARCH_KEY", searchKey);
			startActivityForResult(webPickerIntent, WEB_CAPTURE_IMAGE_REQUEST_CODE);
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_network_connection_toast),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Plays the camera sound and shows the cover, then captures the frame 1000 ms later on this
	 * thread. A save error or a null file hides the cover and shows a toast; success opens the
	 * system share dialog for the saved file.
	 */
	private void shareArtistPicture() {
		final MediaPlayer player = MediaPlayer.create(this, R.raw.camera_click);
		player.start();

		mProgressCoverLayout.setVisibility(View.VISIBLE);

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPicFrame.setDrawingCacheEnabled(true);
				Bitmap screenShot = Bitmap.createBitmap(mPicFrame.getDrawingCache());
				mPicFrame.setDrawingCacheEnabled(false);
				File savedFile = null;
				try {
					savedFile = ArtistUtils.saveBitmapToFile(mContext, screenShot,
							SaveImageType.SHARING);
				} catch (Exception e) {
					e.printStackTrace();
					mProgressCoverLayout.setVisibility(View.INVISIBLE);
					Toast.makeText(ArtistActivity.this,
							getResources().getString(R.string.creatingScreenshotFileError),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (savedFile != null) {
					ShareUtils.showSystemShareDialogForImageUri(mContext, Uri.fromFile(savedFile));
					mProgressCoverLayout.setVisibility(View.INVISIBLE);
				} else {
					mProgressCoverLayout.setVisibility(View.INVISIBLE);
					Toast.makeText(ArtistActivity.this,
							getResources().getString(R.string.creatingScreenshotFileError),
							Toast.LENGTH_LONG).show();
				}

			}
		}, 1000);

	}

	/**
	 * Adds a text sticker whose initial text cycles through defaultStrings by counter; with its
	 * one entry every index is 0, for example 5 % 1 = 0.
	 */
	private void addText() {

		String[] defaultStrings = { getResources().getString(R.string.tap_to_type) };
		StickerImage image = new StickerImage(this, defaultStrings[counter++ % defaultStrings.length]);
		mStickerView.addView(image);
	}

	private void takePhotoFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, GALLERY_CAPTURE_IMAGE_REQUEST_CODE);
	}

	// Captures an image

	private void takePhotoFromCamera() {
		// The output file URI is stored before launching, because the camera result is read from
		// that file.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mOutputFileUri = Uri.fromFile(ArtistUtils.getCameraOutputFile());
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
		startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
	}

	/**
	 * Fetches all sticker packs and opens a grid for each one whose pk equals the deep link key;
	 * the cover is hidden after the loop whether or not one matched. Both failure callbacks log
	 * the error, show a toast and hide the cover.
	 */
	private void showStickerPack(final int stickerPackPublicKey) {
		ContentManager.getInstance().getStickerPackList(new RequestListener() {

			@Override
			public void onRequestSucceed(Object listOfSampleStickerPacks) {
				ArrayList<StickerPack> stickerPackArrayList = (ArrayList<StickerPack>) listOfSampleStickerPacks;
				for (StickerPack stickerPack : stickerPackArrayList){
					if (stickerPack.getPk() == stickerPackPublicKey) {
						StickerGridFragment stickerGridFragment = new StickerGridFragment();
						stickerGridFragment.setStickerPack(stickerPack);
						showStickerGridFragment(stickerGridFragment);
						mProgressCoverLayout.setVisibility(View.GONE);
					}

				}
				mProgressCoverLayout.setVisibility(View.GONE);
			}

			@Override
			public void onRequestFailed(String failMessage) {
				Log.e(LOG_TAG, getString(R.string.serverError) + " : " + failMessage);
				Toast.makeText(getApplicationContext(), getString(R.string.serverError),
						Toast.LENGTH_LONG).show();
				mProgressCoverLayout.setVisibility(View.GONE);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError volleyError) {
				Log.e(LOG_TAG,
						getString(R.string.connectionLayerError) + " : "
								+ volleyError.getMessage());
				Toast.makeText(getApplicationContext(), getString(R.string.connectionError),
						Toast.LENGTH_LONG).show();
				mProgressCoverLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Subclasses supply the activity started with the saved picture URI when this editor was
	 * opened for a new game.
	 */
	protected abstract Class<? extends BaseActivity> getGameCreatorActivityClass();

}
