package com.daldavel.module;

/**
 * What every module tells the game about itself, and the switches the game sets on it.
 */
public interface Modulable {
	String getName();

	String getVersion();

	/**
	 * E.g. {"android.permission.INTERNET"} for the ad module.
	 */
	String[] getPermission();

	void setLogged(boolean isLogged);

	void setAppIdForIdentity(String appid);
}
