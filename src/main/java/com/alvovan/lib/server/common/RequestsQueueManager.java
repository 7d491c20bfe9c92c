/*
 * Builds one started Volley queue and hands it out through a static instance. The queue uses a
 * disk cache in the "volley" folder of the app cache and an HttpURLConnection network stack. init
 * must run before getInstance, which returns null until then. Later init calls return the first
 * instance and ignore their context.
 */
package com.alvovan.lib.server.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue of the application.
 */
public class RequestsQueueManager {

    private static final String CACHE_DIR = "volley";

    private static RequestsQueueManager msInstance;
    private final RequestQueue mRequestQueue;

    private RequestsQueueManager(Context context) {
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        // start launches the queue's dispatcher threads; without it, added requests would never be
        // sent.
        mRequestQueue.start();
    }

    public static RequestsQueueManager init(Context context) {
        if (msInstance == null) {
            msInstance = new RequestsQueueManager(context.getApplicationContext());
        }
        return msInstance;
    }

    public static RequestsQueueManager getInstance() {
        return msInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
