// Stand-in for Google Play services (com.google.android.gms), which is not served here.
// Only what the app calls: new AdRequest.Builder().build().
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
