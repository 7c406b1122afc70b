/*
 * Stand-in for the ad SDK's full-screen ad (see README): there is no ad server here, so every
 * load ends, on the main thread after the caller returns, in onAdFailedToLoad with no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			@Override
			public void run() {
				listener.onAdFailedToLoad( AdRequest.ERROR_CODE_NO_FILL );
			}
		} );
	}

	/** Nothing has loaded here, so there is nothing to show. */
	public void show() {
	}
}
