/*
 * Shows a web page in a popup that becomes visible only after the page has loaded. showWithURL
 * stores the caller's context and, 500 ms later, registers this popup as the web view's
 * NewsPopupListener and loads the URL. When the page finishes, the web client reveals the web
 * view, hides the progress bar and notifies the web view; OnNewsFinishLoading, the listener
 * callback, runs the base show(), while the public show() throws. The dim area and done button
 * behave as in a tap-to-flicker popup, and a link handled by DeepLinksManager hides the popup.
 */
package com.alvovan.lib.views.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.NewsPopupListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.RoundedWebView;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class NewsPopup extends BasePopup implements NewsPopupListener {

	private boolean animationStarted = false;
	private Animation animation;
	private View dimView;
	private View doneButton;
	private RoundedWebView webView;
	private View view;
	private View newsProgressBar;
	// Set only by showWithURL and cast to FragmentActivity in parseDeepLinks, so it must be a
	// FragmentActivity and is null before the first showWithURL call.
	private Context context;

	public NewsPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getViewForPopup() {
		LayoutInflater  mLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		view = mLayoutInflater.inflate(R.layout.news_popup, null);
		setupDoneButton(view);
		setupDimView(view);
		setupProgressBar(view);
		setupWebView(view);
		

		return view;
	}

	public void setHeading(String headingText) {
		TextView heading = (TextView) NewsPopup.this.findViewById(R.id.newsTextView);
		heading.setText(headingText);
	}
	// Each lookup goes through this popup's view tree, so the layout must already be inflated and
	// attached or the setVisibility calls throw.
	public void hideHeader() {
		ImageView header = (ImageView) NewsPopup.this.findViewById(R.id.clouds);
		TextView heading = (TextView) NewsPopup.this.findViewById(R.id.newsTextView);
		Button done = (Button) NewsPopup.this.findViewById(R.id.doneButton);
		heading.setVisibility(View.GONE);
		header.setVisibility(View.GONE);
		done.setVisibility(View.GONE);
	}
	@Override
	protected void willBeShown()
	{
		super.willBeShown();
		Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		dimView.startAnimation(fadein);
	}
	
	@Override
	protected void willBeHidden()
	{
		super.willBeHidden();
		Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		dimView.startAnimation(fadeout);
	}

	@Override
	protected View viewToAnimate() {
		return popupView.findViewById(R.id.animated_part);
	}

	private void setupProgressBar(View view) {
		newsProgressBar = view.findViewById(R.id.webLoadProgressBar);
	}

	private void setupWebView(View view)
	{
		webView = (RoundedWebView) view.findViewById(R.id.news_web_view);
		webView.roundCornerFix = true;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Colour 0 is fully transparent ARGB, so the popup's own background shows behind the page.
		webView.setBackgroundColor(0);
		webView.setHorizontalScrollBarEnabled(false);
		
		// Together with overview mode, the wide viewport zooms the page out to fit its content to
		// the view width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient());
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Stays invisible until pageFinished, while the progress bar is shown in its place.
		webView.setVisibility(View.INVISIBLE);
		
		RoundedWebView.WebClient client = webView.new WebClient() 
		{
			@Override
			protected void pageFinished()
			{
				webView.setVisibility(View.VISIBLE);
				newsProgressBar.setVisibility(View.GONE);
				webView.onNewsFinishLoading();
			}

			@Override
			protected boolean parseDeepLinks(String url) {
				// A link the manager handles closes the popup; the boolean goes back to the web
				// client to report whether the link was consumed.
				boolean deepLinkHandled = DeepLinksManager.getInstance().handleLink((FragmentActivity)context, url);
				if (deepLinkHandled)
				{
					hide();
				}
				return deepLinkHandled;
			}
		};
		
		// Keep touches at the x position where they started, so the page scrolls only vertically
		 webView.setOnTouchListener(new OnTouchListener() {
			// X coordinate of the most recent ACTION_DOWN.
			float m_downX = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			      m_downX = event.getX();
			      break;
			    case MotionEvent.ACTION_CANCEL:
			    case MotionEvent.ACTION_UP:
			    case MotionEvent.ACTION_MOVE:
			      // Moving each later event back to the down x removes all horizontal motion, e.g.
			      // a drag from (120, 300) to (180, 250) reaches the page as (120, 250).
			      event.setLocation(m_downX, event.getY());
			      break;
			    }
			    // Returning false lets the web view process the adjusted event itself.
			    return false;
			}
		});
				
		webView.setWebViewClient(client);

		
		// The software layer is set only on Ice Cream Sandwich (API 14) and later; older devices
		// keep the default layer type.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.requestLayout();

	}


	private void setupDoneButton(View view)
	{
		final View button = view.findViewById(R.id.doneButton);
		UiUtils.makeButtonSelectable(button);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				hide();
			}
		});
		doneButton = button;
	}


	private void setupDimView(View view)
	{
		dimView = view.findViewById(R.id.dim_view);
		dimView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					flickrDoneButton();
				}
				return true;
			}
		});
	}

	private void flickrDoneButton()
	{
		// Same guard as the dim-area flicker: only one fade of the done button runs at a time.
		if (animationStarted) return; // We do not need to flick twice
		animationStarted = true;
		if (animation == null)
		{
			animation = AnimationUtils.loadAnimation(getContext(), R.anim.news_done_fadeout);
			animation.setAnimationListener(new Animation.AnimationListener(){

				public void onAnimationEnd(Animation animation) 
				{
					animationStarted = false;
				}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationStart(Animation animation) {}	
			});
		}
		
		// now start the animation
		doneButton.startAnimation(animation);
	}
	
	@Override
	public void show() {
		// Plain show() is blocked, so callers go through showWithURL and the popup appears only
		// after the page has loaded.
		throw new NoSuchMethodError("Please use show with URL method");
		
	}
	
	public void showWithURL(final String url, Context context) {
		this.context = context;
		Log.d("NewsPopup", "showWithURL "+ url);
		final NewsPopup popup = this;
		// new Handler() binds to the calling thread's Looper, so showWithURL must be called on a
		// thread that has one, such as the main thread.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{

				// The listener is set before loadUrl so the finish notification for this load
				// reaches this popup.
				webView.setNewsPopupListener(popup);
				webView.loadUrl(url);
			}
		}, 500);
		
		
		
	}

	@Override
	public void OnNewsFinishLoading() {
		// Calls the base show() directly, since this class's own show() throws.
		super.show();
		
	}
	
}
