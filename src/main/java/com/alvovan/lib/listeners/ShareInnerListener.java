/*
 * Callbacks for a share update and for handing off to system sharing.
 */
package com.alvovan.lib.listeners;

public interface ShareInnerListener {
	void onUpdate();
	void onSystemShare();
}
