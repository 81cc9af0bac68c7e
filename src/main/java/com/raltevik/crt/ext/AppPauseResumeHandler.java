/*
 * Listener interface for the Activity's pause and resume events.
 */
package com.raltevik.crt.ext;

public interface AppPauseResumeHandler {
	public void onPause();
	public void onResume();
}
