/*
 * Request callbacks, plus answers for login or logout calls that need no request.
 */
package com.alvovan.lib.listeners;

import com.alvovan.lib.server.listeners.RequestListener;

public interface LoginListener extends RequestListener {

    void alreadyLoggedOut();

    void alreadyLoggedIn();
}
