/*
 * Stand-in for the Facebook SDK 3 Graph request. Off the UI thread it GETs
 * <graph URL>/<graphPath> with the parameters as its query; the graph URL is the system property
 * facebook.graph.url, by default the Graph API's own address. The body is read as JSON and the
 * callback gets a Response on the UI thread; without an open session, or when the request fails,
 * the Response holds no graph object.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class Request {
	public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";
	private static final String TAG = "Request";

	private final Session _session;
	private final String _graphPath;
	private final Bundle _parameters;
	private final HttpMethod _httpMethod;
	private final Callback _callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		_session = session;
		_graphPath = graphPath;
		_parameters = parameters;
		_httpMethod = (httpMethod != null) ? httpMethod : HttpMethod.GET;
		_callback = callback;
	}

	public void executeAsync() {
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread("Request " + _graphPath) {
			public void run() {
				final Response response = new Response(_execute());
				uiHandler.post(new Runnable() {
					public void run() {
						// A null callback throws here, where the SDK's Request skips the call.
						_callback.onCompleted(response);
					}
				});
			}
		}.start();
	}

	private JSONObject _execute() {
		if (_session == null || !_session.isOpened())
			return null;

		Uri.Builder uri = Uri.parse(System.getProperty(GRAPH_URL_PROPERTY, "https://graph.facebook.com"))
				.buildUpon().appendEncodedPath(_graphPath);
		// Parameters always go in the query, whatever the method; for POST the SDK sends them in
		// the body.
		if (_parameters != null)
			for (String key : _parameters.keySet())
				uri.appendQueryParameter(key, String.valueOf(_parameters.get(key)));

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			connection.setRequestMethod(_httpMethod.name());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				body.write(buffer, 0, n);
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.w(TAG, "request " + _graphPath + " failed: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}
}
