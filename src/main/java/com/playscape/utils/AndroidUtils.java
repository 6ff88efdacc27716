/*
 * Static helpers for formatting in a fixed locale, for device identifiers, and for the current
 * network. isConnected and getConnectionType both read the active NetworkInfo through
 * getActiveNetworkInfo, which tolerates a missing ConnectivityManager.
 */
package com.playscape.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.Locale;

public class AndroidUtils {

	public enum CONNECTION_TYPE {
		NONE, WIFI, MOBILE, OTHER
	}

	/**
	 * Locale.US keeps number output the same on every device; for example, %.1f of 1.5 gives "1.5"
	 * rather than "1,5" under a German locale.
	 */
	public static String usFormat(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static CONNECTION_TYPE getConnectionType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that is known but not connected counts as NONE, the same as having no network
		// at all.
		if (info == null || !info.isConnected()) {
			return CONNECTION_TYPE.NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return CONNECTION_TYPE.WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return CONNECTION_TYPE.MOBILE;
		// Any type other than wifi or mobile, such as ethernet, maps to OTHER.
		default:
			return CONNECTION_TYPE.OTHER;
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager gives null info, which the callers above turn into false or NONE.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
