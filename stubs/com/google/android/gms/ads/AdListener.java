/*
 * Stand-in for the ad SDK's listener (see README): there is no ad server here, so loads end in
 * onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
