package com.daldavel.module;

/**
 * Receives the game Activity's pause and resume; a module overrides the ones it needs.
 */
public abstract class AppStateAdapter {
	/**
	 * Both do nothing here; DefaultBilling maps them to pause and resume.
	 */
	public void onActivityPaused() {
	}

	public void onActivityResumed() {
	}
}
