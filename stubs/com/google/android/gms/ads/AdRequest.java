// Stand-in for Google Play Services' AdRequest: a request for an ad, made with AdRequest.Builder.
// The stand-in ads ask no ad server, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
