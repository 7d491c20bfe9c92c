/*
 * Shows a web page inside a popup over a dimmed background. getViewForPopup builds the view, and
 * showWithURL stores the context, shows the popup and loads the URL half a second later. The web
 * view stays invisible behind a progress bar until the page finishes loading or is scaled. Links
 * that DeepLinksManager handles close the popup instead of being followed.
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
import android.webkit.WebSettings;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.views.RoundedWebView;

import java.util.Objects;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class WebViewPopup extends BasePopup {

    private View dimView;
    private RoundedWebView webView;
    private View newsProgressBar;
    // Set by showWithURL and cast to FragmentActivity whenever a link is checked, so it must be an
    // activity of that kind.
    private Context context;

    public WebViewPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.webview_popup, null);
        setupDimView(view);
        setupProgressBar(view);
        setupWebView(view);

        return view;
    }


    @Override
    protected void willBeShown() {
        super.willBeShown();
        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        dimView.startAnimation(fadein);
    }

    @Override
    protected void willBeHidden() {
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

    // Turns on JavaScript and DOM storage and disables the cache, so every load fetches fresh
    // content. The background is transparent, and wide view port with overview mode fits the page
    // to the view's width.
    private void setupWebView(View view) {
        webView = (RoundedWebView) view.findViewById(R.id.news_web_view);
        webView.roundCornerFix = true;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // pageFinished and pageScaled both reveal the page and hide the progress bar, whichever of
        // them comes first.
        RoundedWebView.WebClient webViewClient = Objects.requireNonNull(webView).new WebClient() {
            @Override
            protected void pageFinished() {
                webView.setVisibility(View.VISIBLE);
                newsProgressBar.setVisibility(View.GONE);
            }

            @Override
            protected void pageScaled() {
                webView.setVisibility(View.VISIBLE);
                newsProgressBar.setVisibility(View.GONE);
            }

            // Returns true only when DeepLinksManager handled the URL, and in that case the popup
            // is hidden as well.
            @Override
            protected boolean parseDeepLinks(String url) {
                boolean dl = DeepLinksManager.getInstance().handleLink((FragmentActivity) context, url);
                boolean parsed = false;
                if (dl) {
                    hide();
                    parsed = true;
                }
                return parsed;
            }
        };
        webView.setHorizontalScrollBarEnabled(false);
        // Move, up and cancel events are given the x position of the last down event, which
        // removes horizontal drag. Returning false still lets the web view process the adjusted
        // event.
        webView.setOnTouchListener(new OnTouchListener() {
            float m_downX = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_downX = event.getX();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        event.setLocation(m_downX, event.getY());
                        break;
                }

                return false;
            }
        });

        webView.setWebViewClient(webViewClient);
        if (Build.VERSION.SDK_INT >= 14) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.requestLayout();
    }

    private void setupDimView(View view) {
        dimView = view.findViewById(R.id.dim_view);
        // Every touch on the dim layer is consumed, and lifting the finger closes the popup.
        dimView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                }
                return true;
            }
        });
    }

    // Always throws; showWithURL must be used so that the context is set before any link is
    // checked.
    @Override
    public void show() {
        throw new NoSuchMethodError("Please use show with URL method");
    }

    // The context is stored before showing, so parseDeepLinks can use it. The page load is posted
    // on the calling thread's looper 500 ms after the popup starts showing.
    public void showWithURL(final String url, Context context) {
        this.context = context;
        Log.d("WebviewPopup", "showWithURL " + url);
        super.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        }, 500);
    }
}
