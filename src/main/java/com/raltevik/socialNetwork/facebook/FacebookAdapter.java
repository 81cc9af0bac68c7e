/*
 * Connects a Facebook SDK session to native code. The constructor registers an activity-result
 * handler with the hosting activity, which must implement AppGlue, so login screens can report
 * back to the session. login, loadPersonalData and loadFriends post their work to the UI thread.
 * The two load methods send asynchronous Graph requests on the session field that login sets.
 * Results are converted to FacebookUserData and passed to the static native callbacks; friends
 * arrive as a start call, one next call per friend and a finish call.
 */
package com.raltevik.socialNetwork.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.raltevik.crt.ext.AppGlue;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class FacebookAdapter
{
	private static final String TAG = "facebook.android.java";

	private Activity _activity;

	private Session _session;
	/**
	 * Last open state reported to native code, so onSessionOpenedChanged fires only when the state
	 * flips, not on every status callback.
	 */
	private boolean _isSessionOpenedSent;

	public FacebookAdapter(Activity activity)
	{
		Log.d(TAG, "()");
		_activity = activity;
		// The cast throws ClassCastException if the activity does not implement AppGlue.
		AppGlue appGlue = (AppGlue)_activity;
		appGlue.addActivityResultHandler(_activityResultHandler);
	}

	@Override
	protected void finalize() throws Throwable
	{
		Log.d(TAG, "~()");
		super.finalize();
	}

	public void login(final String appId, final boolean allowLoginDialog)
	{
		Log.d(TAG, "login() request");
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "login() process, appId: " + appId);
				_session = Session.getActiveSession();
				// Reuses the process-wide active session unless it is absent or closed; in that
				// case a new session for appId is built and made active.
				if (null == _session || _session.getState().isClosed())
				{
					_session = new Session.Builder(_activity).setApplicationId(appId).build();
					Session.setActiveSession(_session);
				}

				// Opens when a cached token was loaded, or when the caller allows a login dialog;
				// otherwise the session stays unopened and no status callback is registered.
				if (SessionState.CREATED_TOKEN_LOADED.equals(_session.getState()) || allowLoginDialog)
				{
					_session.openForRead(new Session.OpenRequest(_activity).setCallback(_statusCallback));
				}
			}
		});
	}

	public void logout()
	{
		Log.d(TAG, "logout()");
		// Closing clears the field, so later load requests are built with a null session until
		// login runs again.
		if (null != _session)
		{
			_session.close();
			_session = null;
		}
	}

	public void loadPersonalData()
	{
		Log.d(TAG, "loadPersonalData() request");
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "loadPersonalData() process");
				// Requests the current user with the fields from _getRequestParams; a null graph
				// object in the response is dropped by _graphUserCallback.
				Request request = new Request(_session, "me", _getRequestParams(), null, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						_graphUserCallback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
					}
				});

				request.executeAsync();
			}
		});
	}

	public void loadFriends()
	{
		Log.d(TAG, "loadFriends() request");
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "loadFriends() process");
				Request request = new Request(_session, "me/friends", _getRequestParams(), null, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
						// A missing result or data list produces no native callbacks at all, not
						// even start and finish.
						if(null != result)
						{
							GraphObjectList<GraphObject> data = result.getData();
							if(null != data)
								_graphUserListCallback.onCompleted(data.castToListOf(GraphUser.class), response);
						}
					}
				});

				request.executeAsync();
			}
		});
	}

	private AppGlue.ActivityResultHandler _activityResultHandler = new AppGlue.ActivityResultHandler()
	{
		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
		{
			// With no session, the result is reported as not handled.
			return null != _session && _session.onActivityResult(_activity, requestCode, resultCode, data);
		}
	};

	private Session.StatusCallback _statusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Log.d(TAG, "StatusCallback.call; state: " + state);
			boolean isSessionOpend = session.isOpened();

			if (_isSessionOpenedSent != isSessionOpend)
			{
				_isSessionOpenedSent = isSessionOpend;
				onSessionOpenedChanged(isSessionOpend);
			}
		}
	};

	private Request.GraphUserCallback _graphUserCallback = new Request.GraphUserCallback()
	{
		@Override
		public void onCompleted(com.facebook.model.GraphUser graphUser, Response response)
		{
			Log.d(TAG, "GraphUserCallback.onCompleted; user: " + graphUser);
			if (null != graphUser)
			{
				FacebookUserData facebookUserData = _getUserData(graphUser);
				onPersonalData(facebookUserData);
			}

		}
	};

	private Request.GraphUserListCallback _graphUserListCallback = new Request.GraphUserListCallback()
	{

		@Override
		public void onCompleted(List<com.facebook.model.GraphUser> users, Response response)
		{
			Log.d(TAG, "GraphUserListCallback.onCompleted; users: " + users);

			onFriendDataStart();
			// users is not null-checked here; loadFriends only calls this with a non-null list.
			Iterator<GraphUser> it = users.iterator();
			while (it.hasNext())
			{
				GraphUser user = it.next();
				FacebookUserData facebookUserData = _getUserData(user);
				onFriendDataNext(facebookUserData);
			}
			onFriendDataFinish();
		}
	};

	private FacebookUserData _getUserData(GraphUser graphUser)
	{
		FacebookUserData userData = new FacebookUserData();

		userData.id = graphUser.getId();
		userData.link = graphUser.getLink();
		userData.firstName = graphUser.getFirstName();
		userData.lastName = graphUser.getLastName();
		// Each optional field is read in its own try, so a missing key leaves only that field at
		// its default, null or false, without affecting the others.
		try
		{
			userData.pictureUrl = graphUser.getInnerJSONObject().getJSONObject("picture").getJSONObject("data").getString("url");
		}
		catch (JSONException e) {}
		try
		{
			userData.gender = graphUser.getInnerJSONObject().getString("gender");
		}
		catch (JSONException e) {}
		try
		{
			userData.birthday = graphUser.getInnerJSONObject().getString("birthday");
		}
		catch (JSONException e) {}
		try
		{
			userData.locale = graphUser.getInnerJSONObject().getString("locale");
		}
		catch (JSONException e) {}
		try
		{
			userData.installed = graphUser.getInnerJSONObject().getBoolean("installed");
		}
		catch (JSONException e) {}

		return userData;
	}

	private Bundle _getRequestParams()
	{
		Bundle retVal = new Bundle();
		// picture is requested so _getUserData can read picture.data.url; the other names match
		// the keys read there.
		retVal.putString("fields", "id, first_name, last_name, gender, link, birthday, picture, locale, installed");
		return retVal;
	}

	public static native void onSessionOpenedChanged(boolean isSessionOpened);

	public static native void onPersonalData(FacebookUserData personalData);

	public static native void onFriendDataStart();
	public static native void onFriendDataNext(FacebookUserData facebookUserData);
	public static native void onFriendDataFinish();
}
