package standin;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's native side, with stubs/native/nativeside.c: loads that library and
 * keeps each call it hands on, in order, for a run to read.
 */
public final class NativeSide {
	private static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	private NativeSide() {
	}

	/** Loads the library the build made (its path is the system property nativeside.lib), with no calls kept yet. */
	public static void load() {
		System.load(System.getProperty("nativeside.lib"));
		calls.clear();
	}

	/** The next call the native side got, waiting up to that many seconds; null when none came. */
	public static String next(int seconds) throws InterruptedException {
		return calls.poll(seconds, TimeUnit.SECONDS);
	}

	static void chartboostInitialize() {
		calls.add("chartboostInitialize");
	}

	static void chartboostCallback(int resultType) {
		calls.add("chartboostCallback " + resultType);
	}

	static void inAppCallback(int callBackRef, int resultCode, String pid, int quantity, String hubuid,
			String orderKey, String message) {
		calls.add("inAppCallback " + callBackRef + " " + resultCode + " " + pid + " " + quantity + " "
				+ hubuid + " " + orderKey + " " + message);
	}
}
