/*
 * Shows one sticker pack in a grid and turns a tap into a StickerImage for the hosting activity.
 * setStickerPack must run before onCreateView, which reads the pack's thumbnail and sticker list.
 * A tap starts an asynchronous image load with the progress bar visible. Either callback hides the
 * bar again, and only the success path builds the sticker and passes it to the activity.
 */
package com.alvovan.lib.artist;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.adapters.StickerPackGridAdapter;
import com.alvovan.lib.common.ServerParams;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.server.entities.Sticker;
import com.alvovan.lib.server.entities.StickerPack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * The grid of the stickers of one pack. A tap loads the sticker's image and hands it to the artist screen.
 */
public class StickerGridFragment extends StickerFragment implements AdapterView.OnItemClickListener {

	private StickerPack mStickerPack;
	private GridView mStickerGridView;

	public void setStickerPack(StickerPack stickerPack) {
		mStickerPack = stickerPack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.sticker_pack_grid_fragment_layout, container, false);
		mStickerGridView = (GridView) mRootView.findViewById(R.id.stickerPackGridView);
		mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.stickerPackProgressBar);
		ImageView packImageView = (ImageView) mRootView.findViewById(R.id.stickerPackGridImageView);
		setFragmentWidth();

		// The pack thumbnail is shown above the grid and loaded through the memory-cached path.
		ImageManager.getInstance().loadImageWithMemoryCache(mStickerPack.getThumbnail(), packImageView);
		mStickerGridView.setAdapter(new StickerPackGridAdapter(getActivity(), R.layout.sticker_pack_grid_item_layout,
				mStickerPack.getStickers()));
		mStickerGridView.setOnItemClickListener(this);
		mProgressBarLayout.setVisibility(View.GONE);
		return mRootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid's adapter holds this same list, so a grid position indexes it directly.
		final Sticker sticker = mStickerPack.getStickers().get(position);
		mProgressBarLayout.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().loadImage(sticker.getImage(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The bar is hidden before the activity check, so it never stays visible after a
				// load ends.
				mProgressBarLayout.setVisibility(View.GONE);
				// The load can finish after the fragment has been detached, when getActivity() is
				// null.
				if (getActivity() == null) {
					return;
				}
				// The hosting activity must implement OnStickerAddedListener, or the cast throws.
				StickerImage stickerImage = new StickerImage(getActivity(), toStickerImageType(sticker.getType()));
				stickerImage.setImageBitmap(loadedImage);
				((OnStickerAddedListener) getActivity()).onStickerImageAdded(stickerImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgressBarLayout.setVisibility(View.GONE);
				if (getActivity() != null) {
					// The toast is skipped when the fragment has been detached, when getActivity()
					// is null.
					Toast.makeText(getActivity(), getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/** The server's sticker types differ from StickerImage's for the foreground */
	private static int toStickerImageType(int serverType) {
		// For example, a sticker of type ServerParams.STICKER_FOREGROUND becomes
		// StickerImage.TYPE_FOREGROUND.
		if (serverType == ServerParams.STICKER_FOREGROUND) {
			return StickerImage.TYPE_FOREGROUND;
		}
		if (serverType == ServerParams.STICKER_BACKGROUND) {
			return StickerImage.TYPE_BACKGROUND;
		}
		// Any server type other than foreground or background becomes a sprite.
		return StickerImage.TYPE_SPRITE;
	}
}
