/*
 * Stand-in for the ad SDK's request (see README): it carries nothing, as there is no ad server
 * here to send it to.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	/** The answer to a request when no ad comes back. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
