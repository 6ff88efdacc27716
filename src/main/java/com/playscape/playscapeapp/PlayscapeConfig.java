/*
 * Loads config.properties from the classpath, beside this class, on the first getInstance call and
 * serves typed settings from it. Every getter reads its key through get, which throws
 * IllegalStateException when the key is absent. The numeric getters also throw
 * NumberFormatException on a malformed value, while Boolean.parseBoolean gives false for anything
 * other than "true" in any case.
 */
package com.playscape.playscapeapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The library's settings, read once from config.properties beside this class.
 */
public class PlayscapeConfig {
	private static final String SETTINGS_FILE = "config.properties";

	private static PlayscapeConfig sInstance;

	private final Properties mSettings = new Properties();

	/**
	 * A missing or unreadable resource throws here, so getInstance throws and sInstance stays
	 * null, and a later call tries the load again.
	 */
	private PlayscapeConfig() {
		InputStream in = PlayscapeConfig.class.getResourceAsStream(SETTINGS_FILE);
		if (in == null) {
			throw new IllegalStateException(SETTINGS_FILE + " is missing");
		}
		try {
			// The inner finally closes the stream even when load fails; an IOException from either
			// load or close is wrapped as IllegalStateException.
			try {
				mSettings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read " + SETTINGS_FILE, e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance and read the file
	 * once.
	 */
	public static synchronized PlayscapeConfig getInstance() {
		if (sInstance == null) {
			sInstance = new PlayscapeConfig();
		}
		return sInstance;
	}

	public long getIsAliveServiceRescheduleDelaySeconds() {
		return Long.parseLong(get("isAliveServiceRescheduleDelaySeconds"));
	}

	public boolean getDebugMode() {
		return Boolean.parseBoolean(get("debugMode"));
	}

	public String getReporterId() {
		return get("reporterId");
	}

	public int getGADispatchPeriod() {
		return Integer.parseInt(get("gaDispatchPeriodSeconds"));
	}

	public String getGATrackingId() {
		return get("gaTrackingId");
	}

	public boolean getGAAutoActivityTracking() {
		return Boolean.parseBoolean(get("gaAutoActivityTracking"));
	}

	public boolean getGAReportUncaughtExceptions() {
		return Boolean.parseBoolean(get("gaReportUncaughtExceptions"));
	}

	private String get(String key) {
		String value = mSettings.getProperty(key);
		if (value == null) {
			throw new IllegalStateException(key + " is missing from " + SETTINGS_FILE);
		}
		// Properties.load drops leading whitespace but keeps trailing spaces, so "true " would
		// parse as false and "30 " would fail Long.parseLong without this trim.
		return value.trim();
	}
}
