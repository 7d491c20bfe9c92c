/*
 * End-of-game popup showing the current score, the best score and a rating of one to three stars.
 * Its share, like, next and exit buttons forward to a GameFinishedPopupListener. getViewForPopup
 * inflates the edit layout or the normal layout depending on isPreviewMode and also checks the
 * game's like state. So setPreviewMode and setGame must be called before prepare or show builds
 * the view, and setup needs that view already built. On show the dim view fades in and the
 * animated part slides in. Once it lands, the stars above the earned rating partly fade.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

public class GameFinishedPopup extends BasePopup {

	private TextView bestResultTextView;
	private TextView resultTextView;
	private View star2View;
	private View star3View;
	
	/**
	 * This listener is separate from BasePopup's PopupListener; the setListener overload picks it
	 * by argument type.
	 */
	private GameFinishedPopupListener listener;
	/**
	 * Starts at 3, so no star fades unless setup computes a lower rating.
	 */
	private int resultInStars = 3;
	Typeface normaltypeface;
	private boolean isPreviewMode = false;
	private Game mGame;
	
	public  interface GameFinishedPopupListener {
		void onGameShare(View v, ViewGroup popup);
		void onGameLike(View v,ViewGroup popup);
		void onGameNext();
		void onGameExit();
	}

	public GameFinishedPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getViewForPopup() {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is chosen only at build time. Calling setPreviewMode after the popup is
		// initialized changes nothing.
		View v = vi.inflate(isPreviewMode ? R.layout.game_finished_edit_popup : R.layout.game_finished_popup, null);
		setupShareButton(v);
		setupLikeButton(v);
		setupNextButton(v);
		setupResultTextView(v);
		setupExitButton(v);
		star2View = v.findViewById(R.id.star2ImageView);
		star3View = v.findViewById(R.id.star3ImageView);
		normaltypeface = Typeface.createFromAsset(getContext().getAssets(), "font-medium.ttf");
		
		// Only this sub-view, not the inflated root, is returned and added to the frame.
		return v.findViewById(R.id.game_finished_popover);
	}
	
	
	
	
	@Override
	protected void onViewInitialized() {
		super.onViewInitialized();
	}

	private void setupShareButton(View v){
		View button = v.findViewById(R.id.shareButton);
		UiUtils.makeButtonSelectable(button);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onGameShare(v,GameFinishedPopup.this);
			}
		});
	}

	private void setupLikeButton(View v){
		final ImageView likeButton = (ImageView)v.findViewById(R.id.likeButton);
		
		setImageButton(likeButton);
		UiUtils.getDimmedImageView(likeButton);
		
		likeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onGameLike(v,GameFinishedPopup.this);
			}
		});
	}

	/**
	 * When the user is logged in and the cached profile lists the album for mGame's store key,
	 * this swaps in the liked drawable. Without a cached profile it fetches one from the server
	 * and checks again in the success callback. On failure, or when logged out, the button keeps
	 * its default image. mGame must be set before this runs.
	 */
	private void setImageButton(final ImageView likeButton) {
		
		if (LoginManager.getInstance().isLoggedIn()){
			
			Profile profile = ContentManager.getInstance().getProfile();
			if (profile!=null) {
				if (profile.isAlbumLiked(mGame.metaInfo.storePk)) {
					likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_score_post));
				}
			}
			else { //Try to get profile from server
				ContentManager.getInstance().getProfileFromServer(new RequestListener() {
					
					@Override
					public void onRequestSucceed(Object result) {
						Profile profile = ContentManager.getInstance().getProfile();
						if (profile.isAlbumLiked(mGame.metaInfo.storePk)) {
							likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_score_post));
						}
					}
					@Override
					public void onRequestGetsVolleyError(VolleyError error) {
					}
					
					@Override
					public void onRequestFailed(String error) {
					}
				});
			}
			
		}
	}

	private void setupNextButton(View v){
		View buttonView =  v.findViewById(R.id.nextButton);
		
		// The next button can be missing from the inflated layout, so it is null-checked; the
		// other buttons are not.
		if (buttonView != null) {
			UiUtils.makeButtonSelectable(buttonView);
			buttonView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onGameNext();
				}
			});
		}
	}

	private void setupExitButton(View v){
		View button = v.findViewById(R.id.exitButton);
		UiUtils.makeButtonSelectable(button);
		
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onGameExit();
			}
		});
	}

	private void setupResultTextView(View v){
		resultTextView = (TextView) v.findViewById(R.id.resultTextView);
		bestResultTextView = (TextView) v.findViewById(R.id.bestTextView);
	}
	/**
	 * When pefectResult is 0 the result area is hidden and both texts are cleared. Otherwise stars
	 * are rated against pefectResult. For example, with pefectResult 10: a score of 10 gives 3
	 * stars, 5 to 9 give 2 (5*2 = 10 >= 10), and 0 to 4 give 1. currentResultBest.second marks a
	 * new best score and triggers the best-ever text.
	 */
	public void setup(int bestResult,int pefectResult,Pair<Integer, Boolean> currentResultBest) {
		if (pefectResult == 0) {
			findViewById(R.id.result_layout).setVisibility(View.INVISIBLE);
			bestResultTextView.setText("");
			resultTextView.setText("");
		}
		else {
			String perfectScoreText = "";
			if (Utils.isScreenLargerThanNormal(getContext())){
				// On larger screens this gives, for example, "Best: 7 Perfect: 10"; on others,
				// only "Best: 7".
				perfectScoreText = " Perfect: "+ pefectResult;
			}
			
			bestResultTextView.setText("Best: "+ bestResult + perfectScoreText );
			resultTextView.setText(""+String.valueOf(currentResultBest.first));
			
			if (currentResultBest.first == pefectResult) {
				resultInStars = 3;
			} else if (currentResultBest.first *2 >= pefectResult){
				resultInStars = 2;
			} else {
				resultInStars = 1;
			}
			
			if (currentResultBest.second) {
				Animation anim =  AnimationUtils.loadAnimation(getContext(),R.anim.best_score_ever_fadeout);
				TextView textView = (TextView)findViewById(R.id.wellDoneTextView);
				textView.setText(R.string.best_score_ever);
				
				// The text is shrunk by 1.5 on normal or smaller screens and on large screens, and
				// scaled by 0.8 on extra large ones. Any other larger-than-normal screen keeps its
				// size. For example, 30 px becomes 20 px. The pixel value is converted to sp
				// because setTextSize(float) takes sp.
				float textSize = textView.getTextSize();
				if (!Utils.isScreenLargerThanNormal(getContext())) {
					textSize = textSize / 1.5f;
				}
				else if(Utils.isLargeScreen(getContext()))
					{
					textSize = textSize / 1.5f;
					}
                else if(Utils.isExtraLargeScreen(getContext()))
				{
					textSize = textSize *0.8f;
				}
				float spSize = Utils.pixelsToSp(getContext(), textSize);
				Log.d("setup", "setup textView.getTextSize()"+textView.getTextSize()+" textSizeInSp" + spSize);
				textView.setTextSize(spSize);
				textView.startAnimation(anim);
			}
		}
		
	}
	
	
	@Override
	public void show() {
		
		
		// The typeface is applied on every show, just before BasePopup runs its show sequence.
		UiUtils.setTypefaceToAllObject(this.bestResultTextView, normaltypeface);
		
		super.show();
	}



	public void setListener(GameFinishedPopupListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void willBeShown() {
		super.willBeShown();
		
		Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		
		// The dim view fades on its own because viewToAnimate returns only the animated part, so
		// the dim layer does not slide.
		popupView.findViewById(R.id.dim_view).startAnimation(fadeAnimation);
		
	}
	
	@Override
	protected void onShown() {
		super.onShown();
		// A rating of 2 fades star 3 only. A rating of 1 fades both star 2 and star 3.
		if (resultInStars < 3) {
			Animation starFadeout = AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout);
			this.star3View.startAnimation(starFadeout);
		}
		if (resultInStars < 2) {
			Animation starFadeout = AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout);
			this.star2View.startAnimation(starFadeout);
		}
	}
	
	@Override
	protected View viewToAnimate() {
		// Only animated_part slides in and out, leaving the rest of the content, including the dim
		// view, in place.
		return popupView.findViewById(R.id.animated_part);
	}
	
	public boolean isPreviewMode() {
		return isPreviewMode;
	}

	public void setPreviewMode(boolean isPreviewMode) {
		this.isPreviewMode = isPreviewMode;
	}

	public void setGame(Game game) {
		mGame = game;		
	}
	
}
