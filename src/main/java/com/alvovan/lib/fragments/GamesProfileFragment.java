/*
 * Shows the games from the user's profile in a grid, with a progress overlay shown until the
 * server answers. onCreateView keeps references to the grid and overlay, and onViewCreated then
 * sends the profile request through ContentManager. Success sets an adapter over the profile's
 * games, and each of the three callbacks hides the overlay.
 */
package com.alvovan.lib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.adapters.ProfileGamesGridAdapter;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.views.BookCaseViewProfile;

public class GamesProfileFragment extends Fragment {

    public final static String LOG_TAG = GamesProfileFragment.class.getSimpleName();

    private BookCaseViewProfile mGridView;

    private LinearLayout mProgressBarLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profiel_games_layout, container, false);
        mGridView = (BookCaseViewProfile) rootView.findViewById(R.id.profileGamesGridView);
        mProgressBarLayout = (LinearLayout) rootView.findViewById(R.id.progressBarLayout);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has assigned both view fields that the callbacks use, and sends
        // a new request each time the view is recreated.
        getProfile();

    }
    private void getProfile(){
        final RequestListener requestListener = new RequestListener(){

            @Override
            public void onRequestSucceed(Object result) {
                // A reply can arrive after the fragment is detached, when getActivity() returns
                // null and no adapter can be built, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                // The listener's result is typed Object, so any other type here would throw
                // ClassCastException.
                Profile profile = (Profile) result;
                Log.d(LOG_TAG, "Got User Profile");
                mGridView.setAdapter(new ProfileGamesGridAdapter(getActivity(), R.layout.sticker_pack_grid_item_layout, profile.getGames()));
                mProgressBarLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRequestFailed(String result) {
                Log.e(LOG_TAG, "Profile request failed: " + result);
                // On failure the grid keeps no adapter and stays empty; only the overlay is
                // hidden.
                mProgressBarLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError volleyError) {
                Log.e(LOG_TAG, "Profile request network error", volleyError);
                mProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        };

        ContentManager.getInstance().getProfileFromServer(requestListener);
    }
}
