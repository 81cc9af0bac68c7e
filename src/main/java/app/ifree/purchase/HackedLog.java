package app.ifree.purchase;

import android.util.Log;

/**
 * The purchase SDK's log, written to android.util.Log.
 */
public class HackedLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Logs at error level with the throwable's stack trace.
	 */
	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}
}
