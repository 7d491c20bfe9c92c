package com.alvovan.lib.newplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvovan.lib.R;

/**
 * Pager of NUM_PAGES pages. Each page plays the game named by this activity's GAME_PATH extra, and
 * the drawer list jumps to a page.
 */
public class PlayerActivity extends FragmentActivity {
	private static final String LOG_TAG = PlayerActivity.class.getSimpleName();
	private static final int NUM_PAGES = 9;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private LinearLayout mDrawerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_activity_layout);

		setDrawerIssues();
		setViewPagerIssues();
	}

	/* *************
	 * Initialization
	 * ***********
	 */
	private void setDrawerIssues() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawerList);
		mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
		findViewById(R.id.openDrawerBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		mDrawerList.setAdapter(new PlayerListAdapter(this, R.layout.list_item_layout));
		mDrawerList.setDividerHeight(40);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}

	private void setViewPagerIssues() {
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setPageMargin(getDynamicMargin());
		// Keeps two pages alive on each side of the current one. Each page builds and runs its own
		// GamePlayer.
		mPager.setOffscreenPageLimit(2);
	}

	/**
	 * Pages are treated as 4:3 of the screen height, and the negative margin pulls neighbours in
	 * to 50 px apart. For example, width 1280 and height 720 give pageWidth 720/3*4 = 960 and
	 * margin -(1280-960)+50 = -270. The division comes first, so height 721 also gives 960.
	 */
	private int getDynamicMargin() {
		final int spaceBetweenPages = 50;
		DeviceInfo deviceInfo = DeviceUtils.getDeviceInfo(this);
		int pageWidth = deviceInfo.getHeight() / 3 * 4;
		int margin = -(deviceInfo.getWidth() - pageWidth) + spaceBetweenPages;
		return margin;
	}


	@Override
	public void onBackPressed() {
		if (mPager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the
			// system to handle the
			// Back button. This calls finish() on this activity and pops the
			// back stack.
			super.onBackPressed();
		} else {
			// Otherwise, select the previous step.
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}




	/* *********************************
	 * Drawer Menu Function
	 * *********************************
	 */
	private Runnable openDrawerRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		};
	}


	/**
	 * This is the {@link ListView.OnItemClickListener} when click is selected.
	 * this is perform the request to create the visual setting for the correct
	 * page number selected.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}

		/**
		 * Request viewPager to switch to selected page, change state of the
		 * drawer to check and close it
		 *
		 * @param position
		 */
		private void selectItem(int position) {
			// The pager switches first, then the list item is checked and the drawer closes.
			mPager.setCurrentItem(position);
			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerView);
		}
	}




	/* *******************************************************
	 * Private Inner Classes
	 * ********************************************************
	 */
	/**
	 * Pager adapter that creates a page fragment for each position.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter destroys pages outside the offscreen limit and calls
			// getItem again to rebuild them. Everything a page needs must therefore travel in its
			// arguments.
			PlayerPageFragment pageFragment = new PlayerPageFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("Position", position);
			// Forwards the activity's extra as-is; it is null if the intent has none.
			bundle.putString(PlayerPageFragment.GAME_PATH, getIntent().getStringExtra(PlayerPageFragment.GAME_PATH));
			pageFragment.setArguments(bundle);
			return pageFragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

	}




}
