/*
 * Looks up the Google Play advertising id for a context; it returns a fixed placeholder and logs
 * an error when the lookup throws.
 */
package com.playscape.analytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.playscape.utils.L;

public class AdvertiserIdGetter {
	private static final String UNKNOWN_ADVERTISER_ID = "N/A";

	/**
	 * Blocks, so call it off the main thread.
	 *
	 * @return the advertising id, or "N/A" when it can't be had
	 */
	public static String getAdvertiserId(Context context) {
		try {
			// Any exception ends in the placeholder rather than reaching the caller, including a
			// NullPointerException if no info object comes back.
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			L.e(e, "Unable to get the advertising id");
			return UNKNOWN_ADVERTISER_ID;
		}
	}
}
