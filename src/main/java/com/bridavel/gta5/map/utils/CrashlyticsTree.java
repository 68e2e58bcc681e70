package com.bridavel.gta5.map.utils;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Timber tree that hands every log line, and every exception, to Crashlytics.
 */
public class CrashlyticsTree extends Timber.Tree {

	@Override
	protected void log(int priority, String tag, String message, Throwable t) {
		Crashlytics.log(priority, tag, message);
		if (t != null)
			Crashlytics.logException(t);
	}
}
