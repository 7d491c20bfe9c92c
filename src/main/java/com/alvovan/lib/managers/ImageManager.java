/*
 * Wraps the shared Universal Image Loader to load images from URLs into ImageViews, configuring
 * the loader with defaults the first time an instance is made. Each preset method builds its own
 * display options: disc caching is on in all of them, memory caching only in the methods that name
 * it, and every preset clears the view before loading. The progress-bar variants attach a listener
 * that shows the bar while loading and hides it on every outcome.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * Loads images into views
 *
 */
public class ImageManager {

    private static ImageManager msInstance = null;
    private Context mContext;

    private ImageManager(Context context) {
        this.mContext = context;
        // Initialises the global loader only if nothing has done so yet, so a configuration set up
        // elsewhere stays in place.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    /**
     * Only the first call builds the instance, which also runs the loader setup above; later
     * contexts are ignored.
     */
    public static ImageManager init(Context context) {
        if (msInstance == null) {
            msInstance = new ImageManager(context);
            return msInstance;
        } else {
            return msInstance;
        }
    }

    public static ImageManager getInstance() {
        return msInstance;
    }

    public void loadImage(String url, ImageView imageView,
                          DisplayImageOptions options) {
        // Uses the caller's options unchanged, for cases the presets below don't cover.
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public void loadImage(String url, ImageView imageView) {
        // Clearing the view first stops an old picture from showing while the new URL loads, which
        // matters when the same ImageView is reused; images loaded this way are kept only on disc,
        // so a repeat display reads them back from disc.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisc(true)
                .resetViewBeforeLoading(true).build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public void loadImageWithMemoryCache(String url, ImageView imageView) {
        // Same as loadImage, but it also keeps the bitmap in memory, so repeat displays of the URL
        // skip the disc.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .resetViewBeforeLoading(true).build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public void loadImageWithProgressbar(String url, ImageView imageView,
                                         final ProgressBar progressBar) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisc(true)
                .resetViewBeforeLoading(true).build();
        // The bar turns visible when loading starts and is hidden on failure, completion and
        // cancellation alike, so it does not stay on screen after any outcome.
        ImageLoader.getInstance().displayImage(url, imageView, options,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    public void loadImageWithMemoryCacheAndProgressbar(String url,
                                                       ImageView imageView, final ProgressBar progressBar) {
        // Memory-cached variant of loadImageWithProgressbar, with the same show and hide rules for
        // the bar.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .resetViewBeforeLoading(true).build();
        ImageLoader.getInstance().displayImage(url, imageView, options,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}
