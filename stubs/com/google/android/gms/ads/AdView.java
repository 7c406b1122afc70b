/*
 * Stand-in for the ad SDK's banner (see README): there is no ad server here, so it stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super( context );
	}

	public void loadAd(AdRequest request) {
	}
}
