/*
 * Stand-in for the Facebook SDK 3 session. Facebook is a sign-in service that can't be had here:
 * this plain stand-in signs every login in. openForRead goes OPENING, then OPENED, calling the
 * callback on the UI thread for each; close() goes CLOSED and calls it. A session built for an app
 * id that was opened before in this process starts CREATED_TOKEN_LOADED (a cached token); any
 * other starts CREATED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Session {
	private static final Set<String> _cachedTokenAppIds = new HashSet<String>();
	private static Session _activeSession;

	private final Handler _uiHandler = new Handler(Looper.getMainLooper());
	private final String _applicationId;
	private volatile SessionState _state;
	private StatusCallback _callback;

	private Session(String applicationId) {
		_applicationId = applicationId;
		synchronized (_cachedTokenAppIds) {
			_state = _cachedTokenAppIds.contains(applicationId) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return _activeSession;
	}

	public static void setActiveSession(Session session) {
		_activeSession = session;
	}

	public SessionState getState() {
		return _state;
	}

	public boolean isOpened() {
		return _state.isOpened();
	}

	/**
	 * This stub checks no state, where the SDK throws UnsupportedOperationException unless the
	 * session is CREATED or CREATED_TOKEN_LOADED.
	 */
	public void openForRead(OpenRequest request) {
		_callback = request._callback;
		_postState(SessionState.OPENING);
		synchronized (_cachedTokenAppIds) {
			_cachedTokenAppIds.add(_applicationId);
		}
		_postState(SessionState.OPENED);
	}

	public void close() {
		_state = SessionState.CLOSED;
		_uiHandler.post(new Runnable() {
			public void run() {
				_call(SessionState.CLOSED);
			}
		});
	}

	/**
	 * Always false, where the SDK's Session finishes its login here.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void _postState(final SessionState state) {
		_uiHandler.post(new Runnable() {
			public void run() {
				_state = state;
				_call(state);
			}
		});
	}

	private void _call(SessionState state) {
		if (_callback != null)
			_callback.call(this, state, null);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private String _applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			_applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(_applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback _callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}
	}
}
