/*
 * Stand-in for AdMob's AdListener (com.google.android.gms.ads): callbacks of the local ads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
