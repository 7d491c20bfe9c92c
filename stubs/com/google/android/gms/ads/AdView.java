/*
 * Stand-in for AdMob's AdView (com.google.android.gms.ads): a plain empty view, no network;
 * loadAd only records the request (isLoaded() tells tests whether an ad was asked for).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest adRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		this.adRequest = adRequest;
	}

	public boolean isLoaded() {
		return adRequest != null;
	}
}
