/*
 * Turns a Volley response into an object of the class given at construction and hands it to the
 * listener. The public constructor fixes GET. The protected one lets a subclass pick another
 * method while keeping the same parsing. Volley runs parseNetworkResponse on a worker thread and
 * deliverResponse on the main thread, so the listener runs on the UI thread.
 */
package com.alvovan.lib.server.common;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

/**
 * Volley GET request whose JSON answer is parsed by Gson into an object of the given class.
 */
public class AlvovanGsonObjectGetRequest<T> extends Request<T> {

    /**
     * Each request holds its own Gson instance.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Response.Listener<T> mListener;

    public AlvovanGsonObjectGetRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                                       Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, listener, errorListener);
    }

    protected AlvovanGsonObjectGetRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mListener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and defaults to UTF-8 when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = mGson.fromJson(json, mClazz);
            // Gson returns null for an empty body or a bare null, which becomes a ParseError
            // instead of a null result for the listener.
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            // Cache headers are parsed so Volley's cache can keep and reuse the answer.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
