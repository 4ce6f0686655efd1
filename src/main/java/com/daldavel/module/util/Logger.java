package com.daldavel.module.util;

import android.util.Log;

/**
 * Writes a module's messages to the Android log only while logging is switched on.
 */
public class Logger {
	private boolean isLogged;

	/**
	 * Package-private, so loggers come only from LoggerGroup.
	 */
	Logger(boolean isLogged) {
		this.isLogged = isLogged;
	}

	/**
	 * Takes effect at once for later messages.
	 */
	public void setLogged(boolean isLogged) {
		this.isLogged = isLogged;
	}

	public void d(String tag, String msg) {
		if(isLogged) {
			Log.d(tag, msg);
		}
	}

	public void i(String tag, String msg) {
		if(isLogged) {
			Log.i(tag, msg);
		}
	}
}
