/*
 * Callback fired when news content has finished loading.
 */
package com.alvovan.lib.listeners;

public interface NewsPopupListener {
	public void OnNewsFinishLoading();
}
