/*
 * Base for screens that show news popups fed by NewsCenter. The activity subscribes in onResume
 * and unsubscribes in onPause. Each notification carries one news item: urgent ones are shown
 * whenever notifications are allowed, and others at most once per activity instance. A shown item
 * is removed from NewsCenter. Popups are added full-size to parentView() and remove themselves
 * when they disappear, and visiblePopup keeps the latest one.
 */
package com.alvovan.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.NewsCenter;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.NewsResponse;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.NewsPopup;
import com.alvovan.lib.views.popups.WebViewPopup;

import java.util.Observable;
import java.util.Observer;

public abstract class NewsActivity extends BaseActivity implements Observer
{
	/**
	 * Set by the first shown item and never reset here; only non-urgent items check it.
	 */
	private boolean newsShown = false;

	/**
	 * Holds the last popup opened, and is not cleared when it disappears.
	 */
	public BasePopup visiblePopup = null;

	protected NewsPopup setupNewsPopup() 
	{
		NewsPopup newsPopup = new NewsPopup(this, null);
		newsPopup.prepare();
		UiUtils.setTypefaceToAllObject(newsPopup, boldTypeface);
		// Fills parentView; the listener below removes it from the view tree when it disappears,
		// so each popup is used once.
		parentView().addView(newsPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		newsPopup.setListener(new BasePopup.PopupListener()
		{
			@Override
			public void popupDidDisappear(BasePopup popup)
			{
				parentView().removeView(popup);
			}

			@Override
			public void popupDidAppear(BasePopup popup)
			{

			}
		});
		return newsPopup;
	}

	protected WebViewPopup setupWebViewPopup()
	{ 
		WebViewPopup webViewPopup = new WebViewPopup(this, null);
		webViewPopup.prepare();
		UiUtils.setTypefaceToAllObject(webViewPopup, boldTypeface);
		parentView().addView(webViewPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		webViewPopup.setListener(new BasePopup.PopupListener()
		{
			@Override
			public void popupDidDisappear(BasePopup popup)
			{
				parentView().removeView(popup);
			}

			@Override
			public void popupDidAppear(BasePopup popup)
			{

			}
		});

		return webViewPopup;
	}

	protected boolean showNewsWithURL(String url, Context context) 
	{
		if (!ConnectionManager.isConnectedToInternet(this))
		{
			return false;
		}

		// Only this path adds the extra parameters; showPopup and showWebViewPopup pass the URL
		// unchanged.
		url = ConnectionManager.addNecesaryParamsToURL(url);

		NewsPopup np = setupNewsPopup();

		np.showWithURL(url, context);
		visiblePopup = np;

		return true;
	}

	public  boolean showPopup(String url, Context context, String heading)
	{
		boolean flag = false;

		if (ConnectionManager.isConnectedToInternet(this))
		{
			flag = true;
			
			NewsPopup newsPopup = setupNewsPopup();
			newsPopup.setHeading(heading);
			visiblePopup = newsPopup;

			newsPopup.showWithURL(url, context);
		} 
		else
		{
			Toast.makeText(this, getResources().getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT).show();
		}

		return flag;
	}

	public  boolean showWebViewPopup(String url, Context context, String heading)
	{
		boolean flag = false;

		if (ConnectionManager.isConnectedToInternet(this))
		{
			flag = true;

			WebViewPopup webViewPopup = setupWebViewPopup();
			visiblePopup = webViewPopup;
			webViewPopup.showWithURL(url, context);
		} 
		else
		{
			Toast.makeText(this, getResources().getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT).show();
		}

		return flag;
	}

	protected void showTheNew(NewsResponse.New theNew)
	{
		// Removed only when actually shown, so an item received offline stays in NewsCenter.
		if (showNewsWithURL(theNew.url, this))
		{
			newsShown = true;
			NewsCenter.getInstance().removeNew(theNew);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Makes sure the center exists before subscribing; loadNewsIfNeeded may then notify
		// update().
		if(!NewsCenter.exists())
			NewsCenter.initWithContext(this);
		NewsCenter.staticAddObserver(this);
		NewsCenter.getInstance().loadNewsIfNeeded();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unsubscribes while paused, so no popups are added to a screen in the background.
		NewsCenter.staticDeleteObserver(this);
	}

	protected boolean shouldShowNews()
	{
		return true;
	}

	protected boolean shouldShowNotifications()
	{
		return true;
	}	

	@Override
	public void update(Observable observable, Object data)
	{
		Log.d("NewsActivity", "NewsActivity update "  + data);
		if(NewsCenter.class.isInstance(observable))
		{
			// Notifications must carry a NewsResponse.New or null; null is ignored below.
			NewsResponse.New theNew = (NewsResponse.New) data;
			showTheNewIfPossible(theNew);
		}
	}

	void showTheNewIfPossible(NewsResponse.New theNew)
	{
		if (theNew != null)
		{
			Log.d("NewsActivity", "NewsActivity showTheNewIfPossible "  + theNew);

			// Urgent items skip the once-only check; non-urgent ones need shouldShowNews() and no
			// item shown yet.
			if (theNew.urgent)
			{
				if (shouldShowNotifications()) 
				{
					showTheNew(theNew);
				}
			}
			else
			{
				if (shouldShowNews() && !newsShown)
				{
					showTheNew(theNew);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
