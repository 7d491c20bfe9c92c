/*
 * Callbacks telling registered observers that the user logged in or out.
 */
package com.alvovan.lib.listeners;

public interface LoginStatusListener {
    public void onLogout();

    public void onLogin();
}
