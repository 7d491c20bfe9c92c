/*
 * Callbacks reporting a request's outcome: a response object, a failure message, or a VolleyError.
 */
package com.alvovan.lib.server.listeners;

import com.android.volley.VolleyError;

public interface RequestListener {

	void onRequestSucceed(Object baseResponse);

	void onRequestFailed(String e);

    void onRequestGetsVolleyError(VolleyError volleyError);
}
