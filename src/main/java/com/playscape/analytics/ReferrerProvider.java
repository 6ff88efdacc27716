/*
 * At construction, registers a receiver on the application for the install-referrer action. Each
 * broadcast that carries a referrer extra is written to a private preferences file and then passed
 * to the remote logger. getReferrer reads that file, so a referrer stored in an earlier run is
 * still returned after a restart.
 */
package com.playscape.analytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import norrolio.common.logger.AndroidRemoteLogger;

/**
 * Keeps the install referrer that the install-referrer broadcast brings, and hands each new one to
 * the remote logger.
 */
public class ReferrerProvider {
	/**
	 * Public so that code outside this class can build the same broadcast this receiver listens
	 * for.
	 */
	public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static final String EXTRA_REFERRER = "referrer";
	private static final String PREF_NAME = "ReferrerProvider";
	private static final String PREF_REFERRER = "referrer";

	private final SharedPreferences mPrefs;

	public ReferrerProvider(Application app) {
		mPrefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Registered on the application, not on an activity, and this class never unregisters it,
		// so it keeps receiving while the application object lives.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String referrer = intent.getStringExtra(EXTRA_REFERRER);
				if (referrer != null) {
					// commit() writes synchronously, so the value is stored before the logger
					// hears of it. A broadcast without the extra is ignored and leaves any earlier
					// referrer in place; a later referrer replaces the stored one.
					mPrefs.edit().putString(PREF_REFERRER, referrer).commit();
					AndroidRemoteLogger.getInstance().onReferrerUpdated(referrer);
				}
			}
		}, new IntentFilter(ACTION_INSTALL_REFERRER));
	}

	/**
	 * @return the stored install referrer, null before one arrives
	 */
	public String getReferrer() {
		return mPrefs.getString(PREF_REFERRER, null);
	}
}
