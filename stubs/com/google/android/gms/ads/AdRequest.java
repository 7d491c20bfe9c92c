/*
 * Stand-in for AdMob's AdRequest (com.google.android.gms.ads, part of Play Services): an empty request.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
