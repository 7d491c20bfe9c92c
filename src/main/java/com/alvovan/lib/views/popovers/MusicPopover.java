/*
 * Shows a popover listing background music tracks, where the user picks one track and can preview
 * any track through one static audio player. showPopover builds and shows the popover, fills a
 * list adapter from the caller's list, and assigns the player last. Dismissing the popover
 * finalizes the player and clears the static field. Selection and playback state live on the
 * MusicFile objects themselves, so the adapter and cell wrappers change the caller's list directly
 * and then ask the adapter to redraw.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.audio.DefaultAudioPlayer;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class MusicPopover {

	/**
	 * Shared by the item-click handler, the cell play buttons and the dismiss callback. It is null
	 * before showPopover assigns it and after dismissal, and each user checks for null first.
	 */
	public static AudioPlayer player;
	/**
	 * Title that marks the "no music" entry, which loadMusics selects when no other track is
	 * selected.
	 */
	public static final String DEFAULT_MUSIC_TITLE = "No Music";

	public static PopoverView showPopover(final BaseActivity activity, ViewGroup popoverParent,
			View parentView, final List<BackgroundMusic.MusicFile> music) {

		final PopoverView popoverView = new PopoverView(activity,
				R.layout.choose_music_popover_layout);
		// Content area is 350 by 250 dp, converted to pixels for the current screen density.
		popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(350, activity),
				(int) Utils.convertDpToPixel(250, activity)));
		popoverView.showPopoverFromRectInViewGroup(popoverParent, PopoverView.getFrameForView(parentView, -1, -1),
				15, true, -1, -1);
		popoverView.setDissmissOnTouch(true);

		popoverView.findViewById(R.id.done_text_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popoverView.dissmissPopover(true);
			}
		});

		popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
			@Override
			public void popoverViewWillShow(PopoverView view) {

			}

			@Override
			public void popoverViewDidShow(PopoverView view) {

			}

			@Override
			public void popoverViewWillDismiss(PopoverView view) {

			}

			@Override
			public void popoverViewDidDismiss(PopoverView view) {
				// After this, taps on play buttons do nothing, because their handler checks player
				// for null.
				player.finilize();
				player = null;
			}
		});

		ListView listView = (ListView) popoverView.findViewById(R.id.music_list_view);
		final MusicListAdapter adapter = new MusicListAdapter(activity,
				R.layout.music_list_view_cell, music);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Pausing first keeps playback in step with the flags, since resetAudioPlaying
				// clears every playing flag.
				if (player != null) {
					player.pause();
				}
				// Clearing all entries and then marking the tapped one leaves exactly one entry
				// selected.
				adapter.resetAudioPlaying();
				music.get(position).setSelected(true);
				adapter.notifyDataSetChanged();
			}
		});

		// Scrolls the list to the first selected entry, if there is one.
		for (BackgroundMusic.MusicFile musicFile : music) {
			if (musicFile.isSelected()) {
				listView.setSelection(music.indexOf(musicFile));
				break;
			}
		}

		// When playback ends or fails, every playing flag is cleared so that all cells show the
		// play icon again.
		player = DefaultAudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
			@Override
			public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
				adapter.stopAudioPlaying();
			}

			@Override
			public void onMediaPlayerError(AudioPlayer mediaPlayer, Exception what) {
				adapter.stopAudioPlaying();
				what.printStackTrace();
			}
		});

		return popoverView;
	}

	private static class MusicListAdapter extends ArrayAdapter<BackgroundMusic.MusicFile> {

		List<BackgroundMusic.MusicFile> music;

		public MusicListAdapter(Context context, int resource, List<BackgroundMusic.MusicFile> music) {
			// The list is not passed to super, so loadMusics adds the items one by one. The
			// adapter and the music field then hold the same objects.
			super(context, resource);
			this.music = music;
			loadMusics(music);
		}

		/**
		 * With entries [No Music, A selected], the default entry is deselected. With no track
		 * selected, the default entry is selected. The check gives the same answer on every pass,
		 * because only the default entry is changed and the check ignores it.
		 */
		private void loadMusics(final List<BackgroundMusic.MusicFile> music) {
			for (BackgroundMusic.MusicFile musicFile : music) {
				if (noDefaultMusicSelected()) {
					if (musicFile.getTitle().equals(DEFAULT_MUSIC_TITLE)) {
						musicFile.setSelected(true);
					}
				} else {
					if (musicFile.getTitle().equals(DEFAULT_MUSIC_TITLE)) {
						musicFile.setSelected(false);
					}
				}
				add(musicFile);
			}
		}

		/**
		 * Returns true when no entry other than the default is selected, and also for an empty
		 * list.
		 */
		private boolean noDefaultMusicSelected() {
			for (BackgroundMusic.MusicFile musicFile : music) {
				if (!musicFile.getTitle().equals(DEFAULT_MUSIC_TITLE)) {
					if (musicFile.isSelected()) {
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;

			// With a null parent, no cell is built and null is returned.
			if (parent != null) {
				MusicCellWrapper musicCellWrapper;
				// A new cell gets a wrapper stored in its tag, and a recycled cell reuses that
				// wrapper.
				if (convertView == null) {
					LayoutInflater mInflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = mInflater.inflate(R.layout.music_list_view_cell, null);
					musicCellWrapper = new MusicCellWrapper(convertView, this);
					convertView.setTag(musicCellWrapper);
				} else {
					musicCellWrapper = (MusicCellWrapper) convertView.getTag();
				}
				musicCellWrapper.updateWithMusicFile(getItem(position));
				view = convertView;
			}

			return view;
		}

		public void stopAudioPlaying() {
			for (BackgroundMusic.MusicFile musicFile : music) {
				musicFile.setPlaying(false);
			}
			notifyDataSetChanged();
		}

		public void resetAudioPlaying() {
			for (BackgroundMusic.MusicFile musicFile : music) {
				musicFile.setSelected(false);
				musicFile.setPlaying(false);
			}
			notifyDataSetChanged();
		}
	}

	private static class MusicCellWrapper {

		BackgroundMusic.MusicFile file;
		ImageView playImageView;
		TextView textView;

		MusicCellWrapper(View convertView, final MusicListAdapter adapter) {
			playImageView = (ImageView) convertView.findViewById(R.id.music_play_image);
			textView = (TextView) convertView.findViewById(R.id.music_title_text_view);
			// Uses the file field, which updateWithMusicFile rebinds whenever the cell is
			// recycled. Starting a track first clears all playing flags, so only the track just
			// started is marked as playing, and only if playBackgroundMusic reports success.
			playImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player != null) {
						if (file.isPlaying()) {
							player.pause();
							file.setPlaying(false);
						} else {
							adapter.stopAudioPlaying();

							boolean result = MediaLibrary.playBackgroundMusic(player,
									file.getPath(), v.getContext());

							file.setPlaying(result);
						}

						adapter.notifyDataSetChanged();
					}
				}
			});
		}

		public void updateWithMusicFile(BackgroundMusic.MusicFile musicFile) {
			file = musicFile;
			textView.setText(musicFile.getTitle());
			// A selected entry shows the add_music icon on the left. The value 0 means no
			// drawable.
			textView.setCompoundDrawablesWithIntrinsicBounds(musicFile.isSelected() ? R.drawable.add_music : 0, 0, 0, 0);
			playImageView.setImageResource(musicFile.isPlaying() ?
					R.drawable.stop_small : R.drawable.play_small);
		}
	}
}
