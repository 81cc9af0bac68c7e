/*
 * Gates Android logging behind one process-wide flag that starts off. Each wrapper forwards to
 * android.util.Log only after enableLogging has been called, and the overloads without a tag log
 * under an empty tag.
 */
package com.renlanix.sdk;

public final class Log {

	private static boolean isLoggingEnabled = false;

	public static void d(String msg){
		if(isLoggingEnabled) android.util.Log.d("",msg);
	}

	public static void d( String TAG, String msg){
		if(isLoggingEnabled) android.util.Log.d(TAG,msg);
	}

	public static void i(String msg){
		if(isLoggingEnabled) android.util.Log.i("",msg);

	}
	public static void i( String TAG, String msg){
		if(isLoggingEnabled) android.util.Log.i(TAG,msg);

	}

	public static void e(String TAG, String msg){
		if(isLoggingEnabled) android.util.Log.e(TAG,msg);
	}


	public static void e(String msg){
		if(isLoggingEnabled) android.util.Log.e("",msg);
	}

	
	public static void enableLogging() {
		isLoggingEnabled = true;
	}


}
