/*
 * Holds the Chartboost module's constants: the log tag that also serves as module name, the
 * permission list getPermission returns, and a version string built from three numbers.
 */
package com.daldavel.cpi.chartboost;

import com.daldavel.module.util.Version;

public interface Constants {  
	static final String TAG = "ChartBoost";
	static final String[] PERMISSION = {"android.permission.INTERNET"};
	static final int VERSION_MAJOR = 2;
	static final int VERSION_MINOR = 0;
	static final int VERSION_BUILD = 3;
	static final String Version = new Version(VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD).toString();
}
