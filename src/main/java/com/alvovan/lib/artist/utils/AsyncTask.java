package com.alvovan.lib.artist.utils;

/**
 * The library's AsyncTask: runs on the platform AsyncTask (executeOnExecutor and SERIAL_EXECUTOR come from it).
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
