/*
 * Decides whether app content must be fetched for the installed version, and fetches it as a zip
 * archive. The server base URL comes from a debug config property or a resource string, and an
 * empty or missing value disables the feature. A download runs as an AsyncTask that asks
 * "<server>/common.add" in the background for the real archive URL, then hands a ZipResourceEntry
 * to a shared Downloader; failures of that lookup are retried after 2000 ms. Success stores the
 * current version code in the activity's preferences, and each outcome is reported to native code
 * through onContentDownloaded.
 */
package com.raltevik.gist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.raltevik.crt.ext.AppDialog;
import com.raltevik.crt.ext.PlatformDetector;
import com.raltevik.crt.ext.http.Downloader;
import com.raltevik.crt.ext.http.ZipResourceEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Gist {
	private static final String TAG = "gist.java";
	private Activity _activity;
	
	private static final String RESOURCES_KEY = "resources_versionCode";
	private String _gistServer;
	/**
	 * Stays 0 when the package lookup fails.
	 */
	private int _packageVersionCode;
	
	private static final int DEFAULT_BUFFER_READER_SIZE = 8192;
	private static final long AUTO_RETRY_TIME_MS = 2000;
	
	public Gist(Activity activity) {
		Log.i(TAG, "()");
		_activity = activity;
		try {
			PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			_packageVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		_initGistServer();
	}
	
	private void _initGistServer() {
		String gistFromResources = AppDialog.getResourceString("gist");
		Log.i(TAG, String.format("resources gist: %s", gistFromResources));
		// Empty strings are treated like missing values in both sources.
		if (gistFromResources != null && gistFromResources.isEmpty()) {
			gistFromResources = null;
		}
		String gistFromConfig = PlatformDetector.debugProperties.getProperty("gist");
		Log.i(TAG, String.format("config's  gist: %s", gistFromConfig));
		if (gistFromConfig != null && gistFromConfig.isEmpty()) {
			gistFromConfig = null;
		}
		// The config property wins in both modes, and only release mode logs it as a warning. In
		// debuggable mode with neither value present, _gistServer stays null, so the feature is
		// disabled there as well.
		if (PlatformDetector.isDebuggable) {
			if (gistFromConfig != null) {
				Log.i(TAG, "debuggable mode: using config's gist");
				_gistServer = gistFromConfig;
			} else {
				Log.i(TAG, "debuggable mode: using resource gist");
				_gistServer = gistFromResources;
			}
		} else {
			if (gistFromConfig != null) {
				Log.w(TAG, "!!!! release mode: using config's gist !!!!");
				_gistServer = gistFromConfig;
			} else if (gistFromResources != null) {
				Log.i(TAG, "release mode: using resource gist");
				_gistServer = gistFromResources;
			} else {
				Log.i(TAG, "release mode: gist is disabled");
			}
		}
	}

	/**
	 * Records that the content matches this version; commit writes synchronously, so
	 * isContentDownloaded sees the new value at once.
	 */
	private void _believeInResources() {
		SharedPreferences preferences = _activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(RESOURCES_KEY, _packageVersionCode);
		editor.commit();
	}
	
	Downloader _downloader;
	private DownloadTask _downloadTask;
	/**
	 * Common exit for each outcome, where success is persisted before native code is told.
	 */
	private void _onContentDownloaded(boolean isSuccess) {
		Log.i(TAG, String.format("_onContentDownloaded(): %b", isSuccess));
		if (_downloadTask != null) {
			_downloadTask = null;
		}
		if (isSuccess) {
			_believeInResources();
		}
		onContentDownloaded(this, isSuccess);
		
	}
	
	public boolean isContentDownloaded() {
		if (_gistServer != null) {
			SharedPreferences preferences = _activity.getPreferences(Activity.MODE_PRIVATE);
			// For example, a fresh install with version code 12 reads the default 0 and returns
			// false. After a successful download 12 is stored, and the result is true until an
			// update changes the version code. If the version code stayed 0, this returns true
			// without any download.
			int oldVersion = preferences.getInt(RESOURCES_KEY, 0);
			boolean rc = oldVersion==_packageVersionCode;
			
			Log.i(TAG, String.format("isContentDownloaded(): %b", rc));
			return rc;
		}
		
		Log.i(TAG, "isContentDownloaded(): true: gist is disabled (no gist server specified)");
		return true;
	}
	
	public void startContentDownload() {
		Log.i(TAG, "startContentDownload(): requested");
		if (_gistServer != null) {
			if (_downloadTask == null) {
				
					// The task is created and executed on the UI thread, as AsyncTask requires, so
					// _downloadTask is set only after the posted runnable runs.
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_downloadTask = new DownloadTask();
							_downloadTask.execute();
						}
					});
					
			} else {
				Log.e(TAG, "startContentDownload(): failed: download task is already in process!");
			}
		} else {
			Log.e(TAG, "startContentDownload(): failed: no gist server specified");
			// Even without a server, the failure is still reported through native code.
			_onContentDownloaded(false);
		}
	}
	
	public void cancelContentDownload() {
		if (_downloadTask != null) {
			Log.i(TAG, "cancelContentDownload(): requested");
			// cancel(false) returns false when the task has already completed or been cancelled.
			// In that case the Downloader is cancelled here and failure is reported; otherwise
			// onCancelled does this work.
			if (!_downloadTask.cancel(false)){
				_downloader.cancelDownload();
				_onContentDownloaded(false);
			}
			_downloadTask = null;
		}
	}
	
	// Get the content's URL from script and download all content
	private class DownloadTask extends AsyncTask<String, Void, String> {

		private String _getScriptUrl(String key) {
			// The server base and the key are joined by a slash, so base "B" with key "common.add"
			// gives "B/common.add".
			return String.format("%s/%s", _gistServer, key);
		}
		
		private String _getResourcesUrl(String key) throws IOException {
			String scriptUrlStr = _getScriptUrl(key);
			Log.i(TAG, String.format("getting resources url by: %s", scriptUrlStr));
			URL scriptUrl = new URL(scriptUrlStr);
			HttpURLConnection conn = (HttpURLConnection)scriptUrl.openConnection();
			String errorMsg;
			// Any status other than 200 becomes an IOException, which doInBackground turns into a
			// retry.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				errorMsg = String.format("failed to get result url using script url: %s", scriptUrlStr);
				Log.e(TAG, "\t" + errorMsg);
				throw new IOException(errorMsg);
			}
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is), DEFAULT_BUFFER_READER_SIZE);
			URL resultUrl;
			try {
				// Only the first line of the response is used. If it is not a valid URL, the
				// MalformedURLException is an IOException and also leads to a retry, and the
				// connection is closed either way.
				resultUrl = new URL(rd.readLine());
			} finally {
				conn.disconnect();
			}
			String resultUrlStr = resultUrl.toString();
			Log.i(TAG, "\t" + String.format("resources result url: %s", resultUrlStr));
			return resultUrlStr;
		}
		
		@Override
		protected void onPreExecute() {
			// The Downloader and its view are created once and reused by every retry task. Its
			// handler reports the final result of the archive download.
			if (_downloader==null) {
				_downloader = new Downloader(_activity, new Downloader.Handler() {
					@Override
					public void onComplete() {
						Log.i(TAG, "download completed");
						_onContentDownloaded(true);
						_downloadTask = null;
						
					}
					@Override
					public void onCancel() {
						Log.e(TAG, "download failed");
						_onContentDownloaded(false);
						_downloadTask = null;
					}
				}, false);
				_downloader.setAutoRetrySleepTime(AUTO_RETRY_TIME_MS);
				_downloader.setProgressTextSmall(true);
				_downloader.showDownloadView();
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread because _getResourcesUrl blocks on network I/O. Null means
			// success; otherwise the error text goes to onPostExecute.
			String rc = null;
			try {
					_downloader.resetResources();
				
					// Sizes of 0 leave the archive size to be found by the HEAD request in
					// prepareDownload.
					_downloader.addResource(new ZipResourceEntry(
						_getResourcesUrl("common.add"), 
						PlatformDetector.externalOrInternalFilesDir, 
						0, 
						0));
			} catch (IOException e) {
				rc = String.format("resources filling for download failed: %s", e.toString());
			}
			return rc;
		}
		
		@Override
		protected void onPostExecute(String rc) {
			if (rc == null) {
				Log.i(TAG, String.format("connecting continued with downloading"));
				// The lookup succeeded; the Downloader takes over and reports through its handler.
				_downloader.downloadCollected(false);
			} else {
				Log.e(TAG, String.format("connecting failed: %s", rc));
				// The Handler is created here on the UI thread, so the retry also runs there.
				// After 2000 ms a fresh task repeats the whole lookup unless this task was
				// cancelled.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isCancelled()) return;
						_downloadTask = new DownloadTask();
						_downloadTask.execute();
					}
				}, AUTO_RETRY_TIME_MS);
				
			}
		}

		@Override
		protected void onCancelled() {
			Log.w(TAG, String.format("connecting canceled"));
			// Runs instead of onPostExecute when cancel succeeded; it stops the Downloader and
			// reports failure.
			_downloader.cancelDownload();
			_onContentDownloaded(false);
		}
	}
	
	/**
	 * Implemented in native code, and called for both success and failure.
	 */
	public static native void onContentDownloaded(Gist gist, boolean isSuccess);
}
