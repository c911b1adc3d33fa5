/*
 * Static wrappers over android.util.Log that write under the default tag or under one given per
 * call. Most methods print only while debugEnabled is true, and it is false as shown. The two
 * Always methods check alwaysEnabled instead. logVerbose, logSend and logReceive pass through the
 * debug-gated paths.
 */
package unnamed;

import android.util.Log;

public class DebugLog{
	
	private static String tag = "CardServer";

	/**
	 * Boxed Boolean compared with == true, so it is unboxed on each call; a null here would throw
	 * NullPointerException.
	 */
	private static Boolean debugEnabled = false;
	private static Boolean alwaysEnabled = true;
	
	public static void logInfo(String message) {
		if (debugEnabled == true) {
			Log.i(tag, message);
		}
	}
	
	public static void logError(String message) {
		if (debugEnabled == true) {
			Log.e(tag,message);
		}
	}
	
	public static void logErrorMessage(String message) {
		if (debugEnabled == true) {
			Log.e(tag,message);
		}
	}
	
	public static void logDebug(String message) {
		if (debugEnabled == true) {
			Log.d(tag,message);
		}
	}
	
	public static void logDebug(int value) {
		if (debugEnabled == true) {
			Log.d(tag,Integer.toString(value));
		}
	}
	
	/**
	 * In these overloads the tag parameter hides the static default, so the caller's tag is used.
	 */
	public static void logInfo(String tag, String message) {
		if (debugEnabled == true) {
			Log.i(tag,message);
		}
	}
	
	public static void logError(String tag, String message) {
		if (debugEnabled == true) {
			Log.e(tag,message);
		}
	}
	
	public static void logErrorMessage(String tag, String message) {
		if (debugEnabled == true) {
			Log.e(tag,message);
		}
	}
	
	public static void logDebug(String tag, String message) {
		if (debugEnabled == true) {
			Log.d(tag,message);
		}
	}
	
	public static void logDebug(String tag, int value) {
		if (debugEnabled == true) {
			Log.d(tag,Integer.toString(value));
		}
	}
	
	
	public static void logInfoAlways(String tag, String message) {
		if (alwaysEnabled == true) {
			Log.i(tag,message);
		}
	}
	
	public static void logErrorAlways(String tag, String message) {
		if (alwaysEnabled == true) {
			Log.e(tag,message);
		}
	}
	
	
	
	

	public static void logVerbose(String message) {
		// Delegates to the two-argument form with the class default tag, so it obeys the same
		// debugEnabled check.
		logVerbose(tag, message);
	}

	public static void logVerbose(String tag, String message) {
		if (debugEnabled == true) {
			Log.v(tag,message);
		}
	}

	/** A frame sent to the reader. */
	public static void logSend(String tag, String message) {
		// Logged at debug level, so frames appear only while debugEnabled is true.
		logDebug(tag, message);
	}

	/** A frame received from the reader. */
	public static void logReceive(String tag, String message) {
		logDebug(tag, message);
	}
}
