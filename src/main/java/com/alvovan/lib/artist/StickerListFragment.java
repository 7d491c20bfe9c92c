/*
 * Shows the sticker packs fetched through ContentManager and opens the chosen pack in a grid.
 * onCreateView inflates the layout, wires click handling and starts the request. On success the
 * returned ArrayList fills the list, the progress layout is hidden and the last saved selection is
 * replayed through onItemClick as if tapped. Each failure hides the list and progress layout,
 * shows a toast and notifies the loader listener if one is set.
 */
package com.alvovan.lib.artist;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.adapters.StickerPackListAdapter;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.ArrayList;

/**
 * The Class StickerListFragment.
 */
public class StickerListFragment extends StickerFragment implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = StickerListFragment.class.getSimpleName();

	/** The m sticker packs list view. */
	private ListView mStickerPacksListView;

	/** The m sticker pack list adapter. */
	private StickerPackListAdapter mStickerPackListAdapter;

	/** The m sticker loader listener. */
	private StickerLoaderListener mStickerLoaderListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.sticker_packs_fragment_layout, container, false);
		mStickerPacksListView = (ListView) mRootView.findViewById(R.id.stickerPackList);
		// The fragment must be the click listener before the request finishes, because replaying
		// the saved selection uses performItemClick, which only reaches onItemClick through this
		// listener.
		mStickerPacksListView.setOnItemClickListener(this);
		mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.stickerPackProgressBar);
		setFragmentWidth();
		// The views are found first because the request callbacks use mStickerPacksListView and
		// mProgressBarLayout directly.
		getStickerPack();

		return mRootView;
	}

	/**
	 * Gets the sticker pack from server.
	 */
	private void getStickerPack() {

			ContentManager.getInstance().getStickerPackList(new RequestListener() {

				@Override
				public void onRequestSucceed(Object object) {
					// A reply can arrive after the fragment is detached; getString and the view
					// updates would then fail, so the callback does nothing.
					if (getActivity() == null) {
						return;
					}
					if (object != null) {
						{	mStickerPackArrayList = (ArrayList) object;
							mStickerPackListAdapter = new StickerPackListAdapter(getActivity(), R.layout.sticker_pack_item_layout, mStickerPackArrayList);
							mStickerPackListAdapter.notifyDataSetChanged();
							mStickerPacksListView.setAdapter(mStickerPackListAdapter);
							mStickerPacksListView.setVisibility(View.VISIBLE);
							mProgressBarLayout.setVisibility(View.GONE);
							// Runs only after the adapter is set, because the replayed click
							// builds its row view and id from that adapter.
							loadLastSelectedStickerPackage();
						}
					} else {
						Log.e(LOG_TAG, getString(R.string.serverError) + " : " + "Object returns null");
						Toast.makeText(getActivity(), getString(R.string.serverError), Toast.LENGTH_LONG).show();
						mStickerPacksListView.setVisibility(View.GONE);
						mProgressBarLayout.setVisibility(View.GONE);
						if (mStickerLoaderListener != null) {
							mStickerLoaderListener.onLoadingError();
						}
					}

				}

				@Override
				public void onRequestFailed(String error) {
					if (getActivity() == null) {
						return;
					}
					Log.e(LOG_TAG, getString(R.string.serverError) + " : " + error);
					Toast.makeText(getActivity(), getString(R.string.serverError), Toast.LENGTH_LONG).show();
					mStickerPacksListView.setVisibility(View.GONE);
					mProgressBarLayout.setVisibility(View.GONE);
					if (mStickerLoaderListener != null) {
						mStickerLoaderListener.onLoadingError();
					}

				}

				@Override
				public void onRequestGetsVolleyError(VolleyError error) {
					if (getActivity() == null) {
						return;
					}
					// Transport-level failures show the connection message, while the other
					// failures show the server message.
					Log.e(LOG_TAG, getString(R.string.connectionLayerError) + " : " + error.getMessage());
					Toast.makeText(getActivity(), getString(R.string.connectionError),
							Toast.LENGTH_LONG).show();
					mStickerPacksListView.setVisibility(View.GONE);
					mProgressBarLayout.setVisibility(View.GONE);
					if (mStickerLoaderListener != null) {
						mStickerLoaderListener.onLoadingError();
					}
				}
			});


	}

	/**
	 * Load last selected sticker package.
	 */
	private void loadLastSelectedStickerPackage() {
		int lastStickerPack = ContentManager.getInstance().getSelectedStickerPack();
		// A negative stored value means no selection is replayed. For example, a stored 2 builds
		// row 2's view and clicks position 2, which saves 2 again and opens that pack's grid.
		if (lastStickerPack >= 0) {
			mStickerPacksListView.performItemClick(
					mStickerPacksListView.getAdapter().getView(lastStickerPack, null, null),
					lastStickerPack, mStickerPacksListView.getAdapter().getItemId(lastStickerPack));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Saving the position before opening the grid lets the next load reopen the same pack.
		ContentManager.getInstance().setSelectedStickerPack(position);
		StickerGridFragment stickerGridFragment = new StickerGridFragment();
		// The position indexes the list given to the adapter, so list rows and packs stay in the
		// same order.
		stickerGridFragment.setStickerPack(mStickerPackArrayList.get(position));
		((ArtistActivity) getActivity()).showStickerGridFragment(stickerGridFragment);
	}

	/**
	 * Sets the sticker loader listener.
	 *
	 * @param stickerLoaderListener the new sticker loader listener
	 */
	public void setStickerLoaderListener(StickerLoaderListener stickerLoaderListener) {
		// May stay null; every error path checks for null before calling it.
		mStickerLoaderListener = stickerLoaderListener;
	}
}
