/*
 * Supplies the cells of the game-editing grid: one per photo in the game's album, followed by a
 * single add-photo cell. view() inflates each cell, wraps its subviews in a PhotoViewWrapper and
 * styles the cell from its photo. The wrapper turns taps into Observable notifications carrying
 * the cell's tag. addBitmap appends a photo and flags the next build of the last photo cell to
 * animate and then report itself as selected. Moves go to the game, and the add cell is never
 * movable.
 */
package com.alvovan.lib.shelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

import java.util.Observable;

/**
 * Platform: Android Description: This class includes all the grid data of a
 * game
 */
@SuppressLint("NewApi")
public class GameCreatorGridAdapter implements DragDropGridAdapter {
	/**
	 * Static, so every adapter shares it; a larger-than-normal screen raises it to 4, and nothing
	 * here sets it back to 3.
	 */
	public static int COLUMNS_COUNT = 3;
	/**
	 * Tag marking the add-photo cell; isAddPhotoView compares with equals, so any Integer 0 tag
	 * matches.
	 */
	public static Integer ADD_PHOTO_TAG = 0;

	private Context context;
	Typeface typeface;
	private MutableGame game;
	/**
	 * Set by addBitmap and cleared once the animation starts, so only one build of the new cell
	 * animates.
	 */
	private boolean animateLastView = false;

	public enum State {
		NORMAL, DELETE, SELECTED
	}

	public GameCreatorGridAdapter(Context aContext) {
		context = aContext;

		typeface = Typeface.createFromAsset(context.getAssets(),
				"font-medium.ttf");

		if (Utils.isScreenLargerThanNormal(aContext)) {
			COLUMNS_COUNT = 4;
		}

		// Creating a new game
		game = MutableGame.createNewGame();
	}

	public GameCreatorGridAdapter(Context aContext, MutableGame mGame) {
		context = aContext;

		typeface = Typeface.createFromAsset(context.getAssets(),
				"font-medium.ttf");

		if (Utils.isScreenLargerThanNormal(aContext)) {
			COLUMNS_COUNT = 4;
		}

		this.game = mGame;
	}

	/**
	 * Holds a cell's subviews and is the Observable that GameCreatorGrid watches; tag is the
	 * cell's Photo or ADD_PHOTO_TAG.
	 */
	public class PhotoViewWrapper extends Observable {
		public Object tag;
		public ImageView imageView;
		public ImageView deleteView;
		public ImageView frameImageView;
		public TextView textView;
		public ImageView iconImageView;
		public ImageView linkImageView;
		public State currentState;

		private PhotoViewWrapper(View view) {
			imageView = (ImageView) view.findViewById(R.id.photo_image_view);
			frameImageView = (ImageView) view.findViewById(R.id.frame_image_view);
			textView = (TextView) view.findViewById(R.id.activity_text_view);
			iconImageView = (ImageView) view.findViewById(R.id.activity_image_view);
			deleteView = (ImageView) view.findViewById(R.id.delete_button);
			linkImageView = (ImageView) view.findViewById(R.id.link_image_view);

			deleteView.setClickable(true);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAddPhotoView() == false) {
						currentState = State.DELETE;
						// setChanged is required, otherwise notifyObservers sends nothing; the
						// state is valid only during this synchronous call and then reverts to
						// NORMAL.
						setChanged();
						notifyObservers(tag);
						currentState = State.NORMAL;
					}
				}
			});

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifySelected();
				}
			});
		}

		public boolean isAddPhotoView() {
			return tag != null && tag.equals(ADD_PHOTO_TAG);
		}

		public void notifySelected() {
			currentState = State.SELECTED;
			setChanged();
			notifyObservers(tag);
			currentState = State.NORMAL;
		}
	}

	@Override
	public int itemCount() {
		// Photos plus one add cell, e.g. 5 photos give 6; with no album or photo list the count is
		// 1, just the add cell.
		return game != null && game.getAlbum() != null && game.getAlbum().getPhotos() != null ? game.getAlbum().getPhotos().size() + 1 : 1;
	}

	@Override
	public View view(int index, final View.OnLongClickListener listener) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.game_creator_photo, null);

		UiUtils.setTypefaceToAllObject(view, typeface);

		PhotoViewWrapper wrapper = new PhotoViewWrapper(view);
		wrapper.textView.setTextColor(Color.rgb(15, 166, 219));

		Bitmap bitmap = null;
		int iconResourceId = 0;

		Object tag = null;
		String text = "Add activity";
		int resourceID = R.drawable.photo_frame;
		// Only the "Add Photo" cell uses a drawable resource; photo cells use their bitmap.
		int drawableResource = 0;

		wrapper.linkImageView.setVisibility(View.INVISIBLE);

		boolean isPhotoAvailable = game.getAlbum() != null &&
				game.getAlbum().getPhotos() != null;

		// An index past the last photo, i.e. index == size, builds the add cell.
		if (isPhotoAvailable && index < game.getAlbum().getPhotos().size()) {
			// The user has uploaded a photo
			Photo photo = game.getAlbum().getPhotos().get(index);
			tag = photo;

			wrapper.linkImageView.setVisibility(photo.isLinkIconVisible() ? View.VISIBLE : View.INVISIBLE);

			bitmap = photo.getThumbImage(0);

			if (photo.getEngineType() != null) {
				iconResourceId = photo.getEngineBitmapResource();
				text = photo.getLongPhotoDescription();

				// setImageAlpha exists only from API 16, so older versions use the deprecated
				// setAlpha(int).
				if (Build.VERSION.SDK_INT < 16)
					wrapper.imageView.setAlpha(255);
				else
					wrapper.imageView.setImageAlpha(255);
			} else {
				// A photo with no engine type gets the red frame, white text and an image dimmed
				// to alpha 150 of 255.
				resourceID = R.drawable.photo_frame_red;
				wrapper.textView.setTextColor(Color.WHITE);
				if (Build.VERSION.SDK_INT < 16)
					wrapper.imageView.setAlpha(150);
				else
					wrapper.imageView.setImageAlpha(150);
			}

		} else {
			// The user has NOT uploaded a photo
			drawableResource = R.drawable.add_new_photo_image;
			tag = ADD_PHOTO_TAG;
			text = context.getResources().getString(R.string.add_slide);
			if (Build.VERSION.SDK_INT < 16)
				wrapper.imageView.setAlpha(255);
			else
				wrapper.imageView.setImageAlpha(255);
		}

		// The add cell shows its drawable; photo cells show the thumbnail bitmap.
		if (drawableResource != 0)
			wrapper.imageView.setImageResource(drawableResource);
		else
			wrapper.imageView.setImageBitmap(bitmap);

		wrapper.textView.setText(text);
		wrapper.textView.setGravity(iconResourceId != 0 ? Gravity.LEFT : Gravity.CENTER);

		if (iconResourceId == 0) {
			wrapper.iconImageView.setImageBitmap(null);
			// Without an icon, the left padding is reset to 0 so the centered text is not pushed
			// right.
			wrapper.textView.setPadding(0,
					wrapper.textView.getPaddingTop(),
					wrapper.textView.getPaddingRight(),
					wrapper.textView.getPaddingBottom());
			wrapper.textView.setGravity(Gravity.CENTER);
		} else {
			wrapper.iconImageView.setImageResource(iconResourceId);
			// Left padding clears the activity icon: 20 dp, or 30 dp on larger screens.
			int pixelOffset = 20;

			if (Utils.isScreenLargerThanNormal(context)) {
				pixelOffset = 30;
			}
			wrapper.textView.setPadding((int) Utils.convertDpToPixel(pixelOffset, context),
					wrapper.textView.getPaddingTop(),
					wrapper.textView.getPaddingRight(),
					wrapper.textView.getPaddingBottom());
			wrapper.textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}

		wrapper.frameImageView.setImageResource(resourceID);

		view.setClickable(true);

		wrapper.tag = tag;
		view.setTag(wrapper);

		// Only photo cells get a long-click handler; it passes the whole cell view, not the tapped
		// image, to the grid's listener.
		if (wrapper.isAddPhotoView() == false) {
			wrapper.imageView.setLongClickable(true);
			wrapper.imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return listener.onLongClick(view);
				}
			});
		}

		// itemCount() - 2 is the last photo, e.g. with 6 items it is index 4; when its animation
		// ends, the cell reports itself SELECTED to observers.
		if (animateLastView && index == itemCount() - 2) {
			// Animate last photo
			Animation animate = AnimationUtils.loadAnimation(context,
					R.anim.add_photo_anim);

			animate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					wrapper.notifySelected();
				}
			});
			view.startAnimation(animate);
			animateLastView = false;
		}

		return view;
	}

	@Override
	public int rowCount() {
		// Rounds up, e.g. 7 items in 3 columns need ceil(7/3) = 3 rows.
		double ceil = Math.ceil((double)itemCount() / (double)columnCount());
		return (int)ceil;

	}

	@Override
	public int columnCount() {
		return COLUMNS_COUNT;
	}

	@Override
	public void setItemPosition(int itemOldPosition, int itemNewPosition) {
		// Reorders the photos in the game model using the same indices the grid used.
		game.movePhoto(itemOldPosition, itemNewPosition);
	}

	@Override
	public boolean shouldMoveItemAtIndex(int index) {
		// The add cell sits at index size, so it is never movable; this assumes the game has an
		// album with a photo list.
		return index < game.getAlbum().getPhotos().size();
	}

	public void addBitmap(Bitmap photo) {
		// The new photo becomes the last photo cell, which the next view() call for that index
		// animates.
		game.getAlbum().addPhotoFromBitmap(photo);

		animateLastView = true;
	}

	public MutableGame getGame() {
		return game;
	}
}
