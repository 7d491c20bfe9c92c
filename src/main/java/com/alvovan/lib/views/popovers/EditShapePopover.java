/*
 * A popover for one shape that lets the user record or play the shape's audio, delete the shape
 * and, outside puzzle mode, link it to a photo chosen in LinksPopover. The static showPopover
 * builds the popover, stores the shape state, listener and photo list in its fields and wires up
 * the buttons. Those fields must be set before updatePlayButtonState or updateLinkView run,
 * because both use them. Recording and playback happen in the listener. The caller reports their
 * progress back through recordingAnimationStarted, recordingAnimationStopped and playStopped,
 * which re-sync the buttons and whether a touch outside dismisses the popover.
 */
package com.alvovan.lib.views.popovers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.Utils;

import java.util.List;

@SuppressLint("ViewConstructor")
public class EditShapePopover extends PopoverView {

	/**
	 * Assigned by showPopover rather than by the constructor, so it is null until showPopover sets
	 * it.
	 */
	private MutableShapeState shapeState;
	private EditShapeListener listener;
	private ImageView recordIconButton;
	private ImageView playButton, recordButton;
	private TextView recordTimerTextView;
	private TextView recordTextView;
	private ImageView linkImageView;
	private View recordView;
	/**
	 * The photos the shape can link to; a linked index from getLinkedPhoto indexes into this list.
	 */
	private List<MutablePhoto> links;

	/**
	 * The listener owns the recording and playback state; the popover only queries it through
	 * isRecording and isPlaying and never tracks it itself.
	 */
	public static interface EditShapeListener {
		public void startRecording(MutableShapeState shapeState);
		public void startPlaying(MutableShapeState shapeState);
		public void stop(MutableShapeState shapeState);
		public void shapeDeleted();
		public void shapeLinked();
		public boolean isRecording();
		public boolean isPlaying();
	}

	public EditShapePopover(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * Rebuilds the play button from the listener's state on every call and replaces its click
	 * handler. When nothing is running, it becomes play, enabled only if the shape has audio;
	 * otherwise it becomes stop for whichever of recording or playing is active. The record area
	 * is dimmed to half opacity during playback.
	 */
	private void updatePlayButtonState() {
		recordView.setAlpha(listener.isPlaying() ? 0.5f : 1);
		if (!listener.isPlaying() && !listener.isRecording()) {
			boolean canPlay = shapeState.hasAudio();
			playButton.setEnabled(canPlay);
			playButton.setImageResource(canPlay ? R.drawable.play_small : R.drawable.play_small_);
			playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					listener.startPlaying(shapeState);

					// The state is read again 500 ms later, so the button reflects whatever
					// playing state the listener reports by then.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							updatePlayButtonState();							
						}
					}, 500);
				}
			});
		} else {
			playButton.setEnabled(true);
			playButton.setImageResource(R.drawable.stop_small);
			playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					listener.stop(shapeState);
					updatePlayButtonState();
				}
			});
		}
	}

	/**
	 * While recording, a touch outside no longer dismisses the popover. One fade animation drives
	 * both the timer text and the record icon.
	 */
	public void recordingAnimationStarted() {
		setDissmissOnTouch(false);
		updatePlayButtonState();

		Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.record_button);
		recordTimerTextView.startAnimation(fadeAnimation);
		recordIconButton.startAnimation(fadeAnimation);

		recordTextView.setVisibility(INVISIBLE);
		recordTimerTextView.setVisibility(VISIBLE);
	}

	/**
	 * Undoes recordingAnimationStarted: it turns touch dismissal back on, swaps the timer back to
	 * the record label and clears both animations.
	 */
	public void recordingAnimationStopped() {
		setDissmissOnTouch(true);

		updatePlayButtonState();

		recordTextView.setVisibility(VISIBLE);
		recordTimerTextView.setVisibility(INVISIBLE);

		recordTimerTextView.clearAnimation();
		recordIconButton.clearAnimation();
	}

	public void playStopped() {
		setDissmissOnTouch(true);
		updatePlayButtonState();
	}

	/**
	 * Hands out the timer label so the caller can update its text.
	 */
	public TextView getRecordingTextView() {
		return recordTimerTextView;
	}

	/**
	 * A negative linked index means no link and hides the thumbnail. Otherwise the index must be
	 * within links, or get throws. The thumbnail is fetched for the screen's density in dpi.
	 */
	private void updateLinkView() {
		if (shapeState.getLinkedPhoto() >= 0) {
			linkImageView.setVisibility(View.VISIBLE);
			int density = getContext().getResources().getDisplayMetrics().densityDpi;
			final Bitmap bmp = links.get(shapeState.getLinkedPhoto()).getThumbImage(density);
			linkImageView.setImageBitmap(bmp);
		} else {
			linkImageView.setVisibility(View.INVISIBLE);
		}
	}

	public static EditShapePopover showPopover(final BaseActivity activity, final ViewGroup parentView, final Rect frame, final EditShapeListener listener, final MutableShapeState shapeState, final MutableActivityType activityType, final List<MutablePhoto> links) {
		final EditShapePopover popoverView = new EditShapePopover(activity, R.layout.edit_shape_popover_layout);

		// Heights are in dp: 115 without the link row and 190 with it, or 95 and 165 on screens no
		// larger than normal. Puzzle mode hides the link row, so it uses the shorter height. For
		// example, a normal-size screen outside puzzle mode gets 165 dp.
		int normalHeight, linkHeight;

		normalHeight = 115;
		linkHeight= 190;
		if (!Utils.isScreenLargerThanNormal(activity)) {
			normalHeight = 95;
			linkHeight = 165;
		}
		
		int height = activityType.isPuzzleMode() ? normalHeight : linkHeight;

		popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(300, activity), (int) Utils.convertDpToPixel(height, activity)));
		popoverView.showPopoverFromRectInViewGroup(parentView, frame, 3, true, -1, -1);

		popoverView.setDissmissOnTouch(true);

		// These fields must be assigned before updateLinkView and updatePlayButtonState run below.
		popoverView.shapeState = shapeState;
		popoverView.listener = listener;
		popoverView.links = links;

		popoverView.findViewById(R.id.delete_shape_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Delete taps are ignored while recording. If audio is playing, it is stopped
				// before the shape is removed from the activity type's shape list.
				if (!listener.isRecording()) {
					AlertDialog alertDialog = new AlertDialog.Builder(activity)
					.setCancelable(true)
					.setTitle("Delete shape")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener.isPlaying()) {
								listener.stop(shapeState);
							}
							activityType.getShapes().remove(shapeState.getShape());
							listener.shapeDeleted();
							popoverView.dissmissPopover(true);
						}
					}).create();

					alertDialog.show();
				}
			}
		});

		popoverView.playButton = (ImageView) popoverView.findViewById(R.id.play_button);
		popoverView.recordButton = (ImageView) popoverView.findViewById(R.id.record_button);
		popoverView.recordIconButton = (ImageView) popoverView.findViewById(R.id.record_image_view);
		popoverView.linkImageView = (ImageView) popoverView.findViewById(R.id.jump_to_page_image_view);
		popoverView.recordTimerTextView = (TextView) popoverView.findViewById(R.id.record_timer_text_view);
		popoverView.recordView = popoverView.findViewById(R.id.record_layout);
		popoverView.recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Taps are ignored while playing; otherwise the record button toggles between
				// starting and stopping a recording.
				if (!listener.isPlaying()) {
					if (listener.isRecording()) {
						listener.stop(shapeState);
					} else {
						listener.startRecording(shapeState);
					}

					popoverView.updatePlayButtonState();
				}
			}
		});

		popoverView.recordTextView = (TextView) popoverView.findViewById(R.id.record_text_view);

		popoverView.updateLinkView();

		View jumpView = popoverView.findViewById(R.id.jump_to_page_layout);
		jumpView.setVisibility(activityType.isPuzzleMode() ? View.GONE : View.VISIBLE);

		jumpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Opens the chooser on the current link. Once it is dismissed, its
				// selectedPhotoIndex holds the chosen index, or -1 if the link was cleared.
				final LinksPopover popover = LinksPopover.showPopover(activity, parentView, v, links, shapeState.getLinkedPhoto());
				popover.setDelegate(new PopoverView.PopoverViewDelegate() {

					@Override
					public void popoverViewWillShow(PopoverView view) {
					}

					@Override
					public void popoverViewWillDismiss(PopoverView view) {
					}

					@Override
					public void popoverViewDidShow(PopoverView view) {
					}

					@Override
					public void popoverViewDidDismiss(PopoverView view) {
						// The new index is always stored, but shapeLinked fires only when it
						// differs from the old one. For example, if the old link is 2 and the user
						// taps photo 2 again, LinksPopover toggles it to -1; that differs from 2,
						// so the listener is told.
						int oldLink = shapeState.getShape().getLinkedPhoto();

						shapeState.getShape().setLinkedPhoto(popover.selectedPhotoIndex);

						if (oldLink != popover.selectedPhotoIndex) {
							listener.shapeLinked();
						}

						popoverView.updateLinkView();
					}
				});

			}
		});

		popoverView.updatePlayButtonState();

		popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {

			@Override
			public void popoverViewWillShow(PopoverView view) {
			}

			@Override
			public void popoverViewWillDismiss(PopoverView view) {
				// Every dismissal asks the listener to stop, even when nothing is recording or
				// playing.
				if (listener != null) {
					listener.stop(shapeState);
				}
			}

			@Override
			public void popoverViewDidShow(PopoverView view) {
			}

			@Override
			public void popoverViewDidDismiss(PopoverView view) {
			}
		});

		return popoverView;
	}

}
