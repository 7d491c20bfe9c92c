/*
 * Shows a swipeable set of full-page guide pictures with a button that closes the activity. The
 * set is chosen once in onCreate from the serializable "guideType" extra, and the inner adapter
 * reads it through mSlides to build one ImageView per page.
 */
package com.viewpagerindicator;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.lib.R;

/**
 * Guide pages shown over the app: a pager of pictures and a done button
 */
public class GuideActivity extends Activity {

	public static enum GuideType {
		TYPE_WELCOME, TYPE_ARTIST
	}

	private int[] mSlides;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page_layout);

		// A missing extra gives null, which selects the four welcome slides just as TYPE_WELCOME
		// does.
		GuideType guideType = (GuideType) getIntent().getSerializableExtra("guideType");
		if (guideType == GuideType.TYPE_ARTIST) {
			mSlides = new int[] { R.drawable.artist_guide_1, R.drawable.artist_guide_2, R.drawable.artist_guide_3 };
			// Only the artist guide changes the background color.
			findViewById(R.id.guideBackground).setBackgroundColor(getResources().getColor(R.color.blueLightForArtistIntro));
		} else {
			mSlides = new int[] { R.drawable.welcome_guide_1, R.drawable.welcome_guide_2, R.drawable.welcome_guide_3,
					R.drawable.welcome_guide_4 };
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new GuidePagerAdapter());

		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count follows the chosen set: 3 or 4.
			return mSlides.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Creates a new image view per page, adds it to the pager's container as the adapter
			// contract requires, and returns it as the page key.
			ImageView slide = new ImageView(GuideActivity.this);
			slide.setImageResource(mSlides[position]);
			container.addView(slide);
			return slide;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key is the view itself, so it can be removed directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity works because instantiateItem returns the view itself as its key.
			return view == object;
		}
	}
}
