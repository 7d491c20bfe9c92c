/*
 * Provides a WebView that can clip its drawing to a rounded rectangle when roundCornerFix is set.
 * It keeps the clip rectangle in step with the view's size and scroll offset. The constructor
 * forces a software layer, picks corner radii by screen size and sets up an app cache in the cache
 * directory. URL navigation passes through the WebClient hooks, and a finished news load is
 * forwarded to an optional listener.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.NewsPopupListener;
import com.alvovan.lib.utils.Utils;

@SuppressLint("NewApi")
public class RoundedWebView extends WebView {
	private RectF rect = new RectF();
	/**
	 * Off by default, so onDraw clips only after a caller sets it to true.
	 */
	public boolean roundCornerFix = false;
	/**
	 * Radii are 13 by 10 dp on screens larger than normal and 5 by 4 dp otherwise, converted to
	 * pixels.
	 */
	private float cornerRadiusX;
	private float cornerRadiusY;
	private boolean scaled = false;
	private Path clipPath = new Path();
	GestureDetector gestureDetector;
	private NewsPopupListener mNewsPopupListener;

	@SuppressLint("InlinedApi")
	public RoundedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT > 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		Log.d("RoundedWebView", "RoundedWebView init");
		cornerRadiusX = Utils.convertDpToPixel(13, getContext());
		cornerRadiusY = Utils.convertDpToPixel(10, getContext());
		if (!Utils.isScreenLargerThanNormal(getContext())) {
			cornerRadiusX = Utils.convertDpToPixel(5, getContext());
			cornerRadiusY = Utils.convertDpToPixel(4, getContext());
		}
		gestureDetector = new GestureDetector(getContext(), sogl);
		setWebViewClient(new WebClient());

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.RoundedWebView, 0, 0);
		ta.recycle();

		// Up to 8 MiB of app cache in the app's cache directory. LOAD_CACHE_ELSE_NETWORK serves
		// any cached copy and goes to the network only when nothing is cached.
		getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		String path = getContext().getCacheDir().getAbsolutePath();
		getSettings().setAppCachePath(path);
		getSettings().setAllowFileAccess(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

	}

	@Override
	public void invalidate() {
		super.invalidate();
		if (getContentHeight() > 0) {
		}
	}

	/**
	 * Only right and bottom are set here; left and top keep the values from the last scroll
	 * update.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		rect.right = w;
		rect.bottom = h;
		Log.d("RoundedWebView", "RoundedWebView onSizeChanged");
		recreateRect();
	}

	/**
	 * Skipped while the view has no size. A fresh Path is built each time so the previous
	 * rectangle is not added onto.
	 */
	private void recreateRect() {
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		clipPath = new Path();
		clipPath.addRoundRect(rect, cornerRadiusX, cornerRadiusY,
				Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (roundCornerFix) {
			// The clip is applied before the WebView draws, so its content is cut to the rounded
			// shape.
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}

	/**
	 * The view canvas is translated by the scroll offset, so the rectangle follows the visible
	 * area. Example: t 300 with height 800 gives top 300 and bottom 1100.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		Log.d("WebView scroll", String.valueOf(t));
		super.onScrollChanged(l, t, oldl, oldt);
		if (roundCornerFix) {
			rect.left = l;
			rect.top = t;
			rect.right = getWidth() + l;
			rect.bottom = getHeight() + t;
			recreateRect();
		}

	}

	public class WebClient extends WebViewClient {
		int attemtps = 0;
		public final int MAX_ATTEMPS_COUNT = 5;

		/**
		 * Returns whatever parseDeepLinks decides; true stops the WebView from loading the URL
		 * itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("WebClient", "WebClient shouldOverrideUrlLoading " + url);
			Log.d("WebClient", "WebClient shouldOverrideUrlLoading2 " + url);

			boolean result = parseDeepLinks(url);
			if (result) {
				return true;
			} else {
				Log.d("WebClient", "WebClient shouldOverrideUrlLoading3 " + url);
				return false;
			}
		}

		/**
		 * The default returns true for every URL, so loads are blocked unless a subclass overrides
		 * this to return false.
		 */
		protected boolean parseDeepLinks(String url) {
			Log.d("RoundedWebView", "parseDeepLinks " + url);
			return true;
		}

		/**
		 * Scale changes are forwarded to pageScaled, which does nothing unless overridden.
		 */
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			pageScaled();
		}

		protected void pageScaled() {
		}

		/**
		 * Rebuilds the clip path once the page is done, then calls the pageFinished hook, which is
		 * empty by default.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("WebClient", "WebClient onPageFinished scaled:" + scaled
					+ " " + url);

			Log.d("WebClient", "WebClient  " + view.getWidth() + " x "
					+ view.getHeight() + " : " + view.getMeasuredWidth()
					+ " x " + view.getMeasuredHeight());

			recreateRect();

			pageFinished();
		}

		protected void pageFinished() {
		}
	}

	public void loadUrl(String movieUrl) {
		Log.d("WebClient", "WebClient loadUrl " + movieUrl);
		super.loadUrl(movieUrl);
	}

	/**
	 * Loads through the WebView directly, without the log line that loadUrl adds.
	 */
	public void loadUrlInternal(String url) {
		super.loadUrl(url);
	}

	public void setNewsPopupListener(NewsPopupListener newsPopupListener) {
		this.mNewsPopupListener = newsPopupListener;
	}

	boolean doubleTap = false;

	/**
	 * Records a double tap in doubleTap; returning false leaves the event unconsumed.
	 */
	GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {

		public boolean onDoubleTap(MotionEvent e) {
			doubleTap = true;
			return false;
		}

	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	public void onNewsFinishLoading() {
		if (mNewsPopupListener != null) {
			mNewsPopupListener.OnNewsFinishLoading();
		}
	}
}
