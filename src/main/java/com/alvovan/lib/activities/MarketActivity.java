/*
 * Hosts a full-screen WebView that loads the URL passed in the launching intent and acts as a
 * store page. JavaScript, DOM storage and an app cache are turned on, and a subclass can expose a
 * bridge object to the page under the name "Android". After each page finishes loading, the ids of
 * installed games from Repository are pushed into the page. Link clicks go first to
 * DeepLinksManager. Back steps through the WebView history before leaving for the main activity,
 * and onDestroy tears the WebView down.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.WebViewPopup;

public abstract class MarketActivity extends NewsActivity
{
	/**
	 * Created in onCreate and set to null in onDestroy; of the client callbacks, only
	 * onPageFinished checks it for null.
	 */
	protected WebView webView;

	private ViewGroup parentView;
	/**
	 * Boxed, so it stays null until setupScreenOrientation() has run.
	 */
	private Boolean largeDevice;
	public BasePopup visiblePopup = null;

	public static final String LOG_TAG = MarketActivity.class.getSimpleName();
	public static final String URL_KEY = "URL";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Inflated with no root, so the layout's own root becomes the content view and the parent
		// of the WebView and of every popup.
		parentView = (ViewGroup) getLayoutInflater().inflate(R.layout.market_layout, null);
		setContentView(parentView);

		// Built from the application context; the progress dialog and deep links instead get the
		// activity through MarketWebClient(this).
		webView = new WebView(getApplicationContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		parentView.addView(webView, params);

		// The page starts loading before the orientation is requested.
		loadPage();

		setupScreenOrientation();
	}

	protected void setupScreenOrientation()
	{
		// Large and extra-large screens are locked to landscape and all others to portrait.
		if (Utils.isLargeScreen(this) || Utils.isExtraLargeScreen(this))
		{
			largeDevice = true;
			setupScreenOrientation(true);
		}
		else
		{
			largeDevice = false;
			setupScreenOrientation(false);
		}
	}

	@SuppressLint("InlinedApi")
	protected void setupScreenOrientation(boolean lanscape)
	{
		if (lanscape)
		{
			// SENSOR_LANDSCAPE exists from API 9 and allows either landscape direction; older
			// devices get fixed landscape.
			if (Build.VERSION.SDK_INT >= 9)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public ViewGroup parentView()
	{
		return parentView;
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadPage()
	{
		super.onPostResume();

		// The launching intent must carry a String extra under URL_KEY.
		final String url = (String) getIntent().getExtras().get(URL_KEY);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		// Set before loadUrl, so the first page start already shows the progress dialog and the
		// first finish already sends the game ids.
		webView.setWebViewClient(new MarketWebClient(this));

		// Cached copies are used even when stale, and the network is used only on a cache miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Exposed to page scripts as the global object Android; subclasses supply it by overriding
		// getWebInterface().
		webView.addJavascriptInterface(getWebInterface(this), "Android");

		webView.loadUrl(url);

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{

				// Forwards page console output to logcat; returning true marks the message as
				// handled.
				Log.d("Market WebView ", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
			{
				// Grants twice the space asked for each time the limit is hit, e.g. 3 MB needed
				// gives a 6 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});

		// 1024 * 1024 * 8 = 8,388,608 bytes, kept in the app's cache directory.
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);

	}

	protected Object getWebInterface(Context context)
	{
		return null;
	}

	/**
	 * Shows one progress dialog while a page loads and sends deep links to DeepLinksManager.
	 */
	private class MarketWebClient extends WebViewClient
	{

		final Context mContext;
		/**
		 * One dialog per client, reused for every page load.
		 */
		final ProgressDialog progress;

		public MarketWebClient(Context context)
		{
			super();
			mContext = context;
			progress = new ProgressDialog(mContext);
			progress.setMessage(mContext.getResources().getText(R.string.loading_label));
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			progress.cancel();

			Log.d("MarketActivity", "onPageFinished");

			if (Repository.getInstance() != null)
			{
				// The ids are placed inside a single-quoted JavaScript string, and the page must
				// define setInstalledGamesIds.
				String gameIds = Repository.getInstance().getInstalledGamesStoreIds();

				if (webView != null)
				{
					webView.loadUrl("javascript:setInstalledGamesIds('" + gameIds + "')");
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Any exception from show() is caught, so a page start never throws here.
			try
			{
				progress.show();
			}
			catch (Exception e)
			{
				e.toString();
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{

			DeepLinksManager dlm = DeepLinksManager.getInstance();

			boolean flag = false;

			// Returning true means DeepLinksManager took the URL and the WebView does not load it;
			// false lets the WebView load it. mContext must be a FragmentActivity, and this
			// activity passes itself.
			if (dlm.handleLink((FragmentActivity) mContext, url))
			{
				flag = true;
			}

			return flag;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// On a load error the page is replaced by a short HTML notice and a toast is shown.
			String summary = "<html><body>Could not connect to the server.</body></html>";
			webView.loadData(summary, "text/html", null);

			Toast.makeText(MarketActivity.this, "Connection problem", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed()
	{
		Log.d("MarketActivity", "onBackPressed" + webView.getUrl());

		// Back first walks the WebView history; only when none is left does the activity close and
		// launch the main activity.
		if (webView.canGoBack())
		{
			webView.goBack();
			Log.d("MarketActivity", "canGoBack" + webView.getUrl());
		}
		else
		{
			super.onBackPressed();
			launchMainActivity();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Detaches the WebView before stopping and destroying it; the field is then nulled so the
		// null check in onPageFinished can see it.
		parentView.removeAllViews();

		webView.stopLoading();
		webView.freeMemory();
		webView.destroy();
		webView = null;
	}

	@Override
	public  boolean showWebViewPopup(String url, Context context, String heading)
	{
		boolean flag = false;

		// When offline it returns false and shows nothing.
		if (ConnectionManager.isConnectedToInternet(this))
		{
			flag = true;

			WebViewPopup webViewPopup = setupWebViewPopup();
			visiblePopup = webViewPopup;
			webViewPopup.showWithURL(url, context);
		} 			 

		return flag; 
	}

	@Override
	protected WebViewPopup setupWebViewPopup()
	{ 
		// A new popup is built on each call; it fills parentView and removes itself when it
		// disappears.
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


	/**
	 * Hook for subclasses to act on a parsed deep link.
	 */
	protected abstract void downloadOrPlay(DeepLink link);

}
