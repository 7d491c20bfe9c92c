package com.alvovan.lib.server.common;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley POST request sending form parameters; the JSON answer is parsed by Gson into the given class.
 */
public class AlvovanGsonObjectPostRequest<T> extends AlvovanGsonObjectGetRequest<T> {

    private final HashMap<String, String> mParams;

    public AlvovanGsonObjectPostRequest(String url, HashMap<String, String> params, Class<T> clazz,
                                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, clazz, listener, errorListener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }
}
