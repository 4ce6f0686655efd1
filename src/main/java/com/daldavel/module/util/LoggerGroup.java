package com.daldavel.module.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Creates the modules' loggers; a logger starts switched on only in a debuggable app.
 */
public final class LoggerGroup {
	private LoggerGroup() {
	}

	public static Logger createLogger(String tag, Context context) {
		// The tag is not stored; only the debuggable flag sets the starting state.
		return new Logger((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
}
