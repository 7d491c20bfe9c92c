package com.alvovan.lib.server.common;

import com.android.volley.Response;
import com.alvovan.lib.server.requests.BaseRequest;
import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * Volley POST request whose body is the request object as JSON; the JSON answer is parsed by Gson into the given class.
 */
public class AlvovanGsonClassicObjectPostRequest<Q extends BaseRequest, T> extends AlvovanGsonObjectGetRequest<T> {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final Q mBody;

    public AlvovanGsonClassicObjectPostRequest(String url, Q body, Class<T> clazz,
                                               Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, clazz, listener, errorListener);
        mBody = body;
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return new Gson().toJson(mBody).getBytes(Charset.forName("UTF-8"));
    }
}
