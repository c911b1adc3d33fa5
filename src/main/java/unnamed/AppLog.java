/*
 * Gates Android logcat output under one fixed tag behind a single static switch. Every method
 * returns without logging while enabled is false, its starting value, and each public method maps
 * to the Log priority its name matches.
 */
package unnamed;

public class AppLog {
	/**
	 * This is a boxed Boolean that is unboxed in every check, so setting it to null makes each
	 * logging call throw NullPointerException.
	 */
	protected static Boolean enabled = false;
	private static String tag = "POS_SDK";

	public static void info(String message) {
		if (enabled) {
			android.util.Log.i(tag, message);
		}
	}

	public static void error(String message) {
		if (enabled) {
			android.util.Log.e(tag, message);
		}
	}

	public static void logException(Exception ex) {
		if (enabled) {
			android.util.Log.e(tag, ex.toString());
		}
	}

	public static void debug(String message) {
		if (enabled) {
			android.util.Log.d(tag, message);
		}
	}

	protected static void debugInt(int m) {
		if (enabled) {
			android.util.Log.d(tag, Integer.toString(m));
		}
	}

	public static void logError(String message) {
		if (enabled) {
			android.util.Log.e(tag, message);
		}
	}

	public static void verbose(String message) {
		if (enabled) {
			android.util.Log.v(tag, message);
		}
	}

	public static void warn(String message) {
		if (enabled) {
			android.util.Log.w(tag, message);
		}
	}

	/**
	 * Alias for debug, so messages go out at debug priority.
	 */
	public static void log(String message) {
		debug(message);
	}
}
