package com.teltafen.hexfig;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Whether adverts may be shown, and starting the advert view.
 */
public class Privacy {

	public static boolean allowAds = true;

	public static void ShowAdvert(AdView adView) {
		adView.loadAd(new AdRequest.Builder().build());
	}
}
