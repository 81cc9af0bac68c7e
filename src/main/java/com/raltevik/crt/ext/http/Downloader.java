/*
 * Builds a download panel over the activity's content and runs a queue of ResourceEntry downloads
 * through it. Callers either fill the queue with addResource and call downloadCollected, or call
 * downloadSimple, which reads a remote list of relative paths and queues one FileResourceEntry per
 * line. _downloadResources drops entries that need no download and may ask the user to confirm,
 * showing storage totals. A PrepareDownloadTask then sizes every entry, and ActualDownloadTask
 * instances download one entry at a time, each success polling the next entry from _resources.
 * Shared progress bars show the totals, and the Handler callbacks report completion or
 * cancellation.
 */
package com.raltevik.crt.ext.http;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltevik.crt.ext.AppDialog;
import com.raltevik.crt.ext.PlatformDetector;
import com.raltevik.crt.ext.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;

public class Downloader {
	
	/**
	 * Callbacks to the owner: onComplete fires once the queue drains, and onCancel fires when the
	 * user declines, the list host is unknown, the list cannot be read or preparation is
	 * cancelled.
	 */
	public static interface Handler {
		void onComplete();
		void onCancel();
	}
	
	public View getView() {
		return _downloadView;
	}
	
	/**
	 * Replaces the queue rather than clearing it; the constructor calls this before anything reads
	 * _resources.
	 */
	public void resetResources() {
		_resources = new LinkedList<ResourceEntry>();
	}
	
	public void addResource(ResourceEntry entry) {
		_resources.add(entry);
	}
	
	public Downloader(Activity activity, Handler handler) {
		this(activity, handler, true);
	}
	
	/**
	 * isDialogScreen picks the layout: dialog screens get extra padding, an optional logo and a
	 * second per-entry bar, and otherwise a compact row with a thin overall bar is built.
	 */
	public Downloader(Activity activity, Handler handler, boolean isDialogScreen) {
		_activity = activity;
		_handler = handler;
		
		resetResources();
		_setupUi(isDialogScreen);
		
		// A value of zero or less means a failed entry asks the user through a dialog instead of
		// retrying on a timer.
		_autoRetrySleepTimeMs = -1;
		_isProgressTextSmall = false;
	}
	
	public void setAutoRetrySleepTime(long timeMs) {
		_autoRetrySleepTimeMs = timeMs;
	}
	
	public void setProgressTextSmall(boolean value) {
		_isProgressTextSmall = value;
	}
	
	/**
	 * Disabling the drawing cache and posting another invalidate 100 ms later makes the panel draw
	 * fresh content after it turns visible.
	 */
	public void showDownloadView() {
		_downloadView.setDrawingCacheEnabled(false);
		_downloadView.setVisibility(View.VISIBLE);
		_downloadView.invalidate();
		_downloadView.requestLayout();
		_downloadView.postInvalidateDelayed(100);
	}
	
	private void _setupUi(boolean isDialogScreen) {
		LinearLayout ln = new LinearLayout(_activity);

		if(isDialogScreen) {
			ln.setPadding(20, 10, 20, 10);
		} else {
			ln.setPadding(20, 0, 20, 0);
		}
		
		// Check custom resource exist:
		Resources acRes = _activity.getResources();
		// getIdentifier returns 0 when the app has no drawable with this name, so the logo only
		// appears on dialog screens that supply one, stacked above the progress column with weight
		// 1.
		int customImg = acRes.getIdentifier("custom_download_logo", "drawable", _activity.getPackageName());  
		if (! isDialogScreen || customImg == 0) {
			ln.setOrientation(LinearLayout.HORIZONTAL);
		}else {
			ln.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParamsImg = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			layoutParamsImg.weight = 1.0f;
			
			ImageView img = new ImageView(_activity);
			img.setImageResource(customImg);
			img.setScaleType(ScaleType.FIT_CENTER);
			img.setAdjustViewBounds(true);
			ln.addView(img,layoutParamsImg);
		}
		
		LinearLayout ln2 = new LinearLayout(_activity);
		LinearLayout.LayoutParams layoutParamsForProgress = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParamsForProgress.gravity = Gravity.BOTTOM;
		ln2.setOrientation(LinearLayout.VERTICAL);
		ln.addView(ln2, layoutParamsForProgress);

		_progressText = new TextView(_activity);
		ln2.addView(_progressText);

		// The full bar counts bytes across all queued entries; in compact mode its height is fixed
		// at MINI_PROGRESS_BAR_HEIGHT.
		_fullProgressBar = new ProgressBar(_activity, null, android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams layoutParamsForFullBar;
		if (isDialogScreen) {
			layoutParamsForFullBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}else
		{
			layoutParamsForFullBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MINI_PROGRESS_BAR_HEIGHT);
		}
		ln2.addView(_fullProgressBar, layoutParamsForFullBar);

        // The mini bar exists only on dialog screens, which is why every later use checks it for
        // null.
        if (isDialogScreen) {
            _miniProgressBar = new ProgressBar(_activity, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams layoutParamsForMiniBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,	MINI_PROGRESS_BAR_HEIGHT);
            ln2.addView(_miniProgressBar, layoutParamsForMiniBar);
        }

		// addContentView overlays the panel on the activity's existing views; it stays invisible
		// until a task shows it.
		_activity.addContentView(ln, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_downloadView = ln;
		_downloadView.setVisibility(View.INVISIBLE);
		_updateLabels();
	}
	
	private int _sizeInKb(int value) {
		// Rounds up to whole kilobytes: 0 gives 0, 1 and 1024 give 1, and 1025 gives 2.
		return (value + 1024 - 1) / 1024;
	}
	
	private void _updateLabels() {
		int alreadyDownloaded = _fullProgressBar.getProgress();
		int allSize = _fullProgressBar.getMax();
		// Example: progress 512000 of max 1024000 gives 50.0, shown as 500 KB of 1000 KB at 50%.
		// With max 0 the quotient is NaN, and the int cast turns it into 0.
		double percent = (double)alreadyDownloaded / (double)allSize * 100.0;
		if (! _isProgressTextSmall)
			_progressText.setText(String.format(AppDialog.getResourceString(R.string.downloader_progress),
					_sizeInKb(alreadyDownloaded), _sizeInKb(allSize), (int)percent));
		else
			_progressText.setText(String.format(AppDialog.getResourceString(R.string.downloader_progress_small), (int)percent));
	}
	
	public void downloadCollected(boolean simpleVsDetailedDialog) {
		_downloadResources(simpleVsDetailedDialog);
	}
	
	/**
	 * Cancellation is cooperative: the download loop notices it after the current chunk. Only the
	 * per-entry task stored in _downloadTask is affected.
	 */
	public void cancelDownload() {
		if (_downloadTask != null)
			_downloadTask.cancel(false);
	}
	
	public void downloadSimple(String resourcesUrl, String normTargetDir, String starTargetDir) {
		
		// Trailing slashes let each list line be appended directly to both the URL and the target
		// directory.
		if (! normTargetDir.endsWith("/")) normTargetDir = normTargetDir + "/";
		if (! starTargetDir.endsWith("/")) starTargetDir = starTargetDir + "/";
		if (! resourcesUrl.endsWith("/")) resourcesUrl = resourcesUrl + "/";
		
		Log.i(TAG,  String.format("downloadSimple: %s", resourcesUrl));
		Log.i(TAG,  String.format("\t' ': %s", normTargetDir));
		Log.i(TAG,  String.format("\t'*': %s", starTargetDir));
		
		// Read resources url's:
		try {
            URL url = new URL(resourcesUrl);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            // The list is read only on HTTP 200; any other status falls through to the error
            // dialog and onCancel.
            if(httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                httpcon.connect();
                int totalLen = httpcon.getContentLength();
                Log.i(TAG, String.format("resources list length: %d", totalLen));

                InputStream is = httpcon.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                while (true) {
                    String line = br.readLine();
                    if (line == null) break;

                    String targetDir;
                    // A leading "*" routes the line to starTargetDir. The star is stripped before
                    // the line is used in the URL, so "*a/b.png" fetches resourcesUrl + "a/b.png"
                    // into starTargetDir + "a/b.png".
                    if (line.startsWith("*")) {
                        line = line.substring(1);
                        targetDir = starTargetDir;
                    } else {
                        targetDir = normTargetDir;
                    }

                    // A line whose canonical path leaves the target directory, such as "../x", is
                    // logged and not queued.
                    if (! _isInsideDir(targetDir, targetDir + line)) {
                        Log.w(TAG, String.format("skip resource outside target dir: %s", line));
                        continue;
                    }

                    addResource(new FileResourceEntry(resourcesUrl + line, targetDir + line));
                }
                is.close();
                httpcon.disconnect();

                // The list path always asks for confirmation before downloading.
                _downloadResources(true);
                return;
            }
            httpcon.disconnect();
		}catch (UnknownHostException ex) {
			Log.w(TAG, String.format("java.net.UnknownHostException: %s", ex.toString()));
			_handler.onCancel();
			return;
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		AppDialog.showErrorDialog(String.format("Resources list url connection failed: \n\t%s", resourcesUrl));
		_handler.onCancel();
	}
	
	/**
	 * Compares canonical paths so that ".." segments and links are resolved. The separator
	 * appended to the base keeps "/data/ab" from counting as inside "/data/a". The directory
	 * itself is not inside, and an IOException gives false.
	 */
	private static boolean _isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns an empty string when nothing is removed, so the confirmation message omits the
	 * removal note.
	 */
	private String _downloadRemoveString(int remove) {
		String ret = "";
		if (remove > 0) ret = String.format(AppDialog.getResourceString(R.string.downloader_request_remove), remove);
		return ret;
	}
	
	/**
	 * Totals are split by target location: a path starting with externalFilesDir counts as
	 * external, and everything else counts as internal. Example: two external entries of 2048 and
	 * 1500 bytes give downloadLen 3548, shown as 4 KB.
	 */
	private void _downloadResources(boolean simpleVsDetailedDialog) {
		int downloadLen = 0;
		int externalAdd = 0;
		int internalAdd = 0;
		int externalRemove = 0;
		int internalRemove = 0;

		// Find resources that REALLY require download:
		LinkedList<ResourceEntry> resources2download = new LinkedList<ResourceEntry>();
		for (ResourceEntry e : _resources) {
			ResourceEntry.Stat stat = new ResourceEntry.Stat();
			if (e.isDownloadRequired(stat)) {
				resources2download.add(e);
				downloadLen += e._info.downloadSize;
				if( PlatformDetector.externalFilesDir != null &&
                    e._info.targetPath.startsWith(PlatformDetector.externalFilesDir))
                {
					externalAdd += stat.storageSize;
					externalRemove += stat.storageCleanupSize;
				}else {
					assert e._info.targetPath.startsWith(PlatformDetector.internalFilesDir);
					internalAdd += stat.storageSize;
					internalRemove += stat.storageCleanupSize;
				}
			}
		}
		// From here the queue holds only entries that need a download; the others are never
		// touched again.
		_resources = resources2download;
		
		if (simpleVsDetailedDialog) {
			AppDialog.createAlertDialogBuilder()
			.setCancelable(false)
			.setTitle(R.string.downloader_request_head)
			.setMessage(
					String.format(AppDialog.getResourceString(R.string.downloader_request_msg), 
							_sizeInKb(downloadLen),
							_sizeInKb(externalAdd), _downloadRemoveString(_sizeInKb(externalRemove)),
							_sizeInKb(internalAdd), _downloadRemoveString(_sizeInKb(internalRemove))))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int id) {
					dlg.dismiss();
					// Preparation starts only after the user agrees, and it makes the panel
					// visible.
					new PrepareDownloadTask().execute();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int id) {
					dlg.dismiss();
					_downloadView.setVisibility(View.INVISIBLE);
					if (_handler != null) _handler.onCancel();
				}
			}).create().show();
		} else {
			new PrepareDownloadTask().execute();
		}
	}
	
	/**
	 * The queue step shared by both tasks. An error message is shown and the queue stops.
	 * Otherwise poll removes the next entry and starts its download; when the queue is empty, the
	 * bar is pinned at max, the panel is hidden and onComplete fires.
	 */
	private void _onDownloadPostExecute(String result) {
		_downloadTask = null;
		if (result != null){
			AppDialog.showErrorDialog(result);
		}
		else {
			
			ResourceEntry e = _resources.poll();
			if (e != null) {

				_downloadTask = new ActualDownloadTask();
				_downloadTask.execute(e);
				
			}else {
				_fullProgressBar.setProgress(_fullProgressBar.getMax());
				_updateLabels();
				_downloadView.setVisibility(View.INVISIBLE);
				if (_handler != null) _handler.onComplete();
			}
		}
	}
	
	/**
	 * Calls prepareDownload on every queued entry off the UI thread, because it may issue network
	 * requests. Sizes are summed only afterwards, since some entries learn their size during
	 * preparation.
	 */
	private class PrepareDownloadTask extends AsyncTask<Void, Void, String> {
		int _sumDownloadSize;
		
		protected void onPreExecute() {
			showDownloadView();
		}
		
		@Override
		protected void onCancelled() {
			_downloadView.setVisibility(View.INVISIBLE);
			if (_handler != null) _handler.onCancel();
		}
		
		protected String doInBackground(Void... params) {
			_sumDownloadSize = 0;
			for (ResourceEntry e : _resources) {
				if(		   ! e.prepareDownload()) {
					// The first entry that fails aborts preparation, and its message reaches the
					// error dialog through the queue step.
					return String.format("failed to prepare download resource: \n\t%s", e._info.sourceUrl);
				}
				_sumDownloadSize += e._info.downloadSize;
			}
			Log.i(TAG, String.format("summary resources length: (%d)", _sumDownloadSize));
			return null;
		}

		protected void onPostExecute(String result) {
			// The overall bar's max is set before the first entry starts, so chunk increments are
			// measured against the summed size.
			_fullProgressBar.setMax(_sumDownloadSize);
			_fullProgressBar.setProgress(0);
			_updateLabels();
			_onDownloadPostExecute(result);
		}
	}
	
	/**
	 * Downloads one entry. _resourceEntry is set in the background and then read by the UI-thread
	 * callbacks.
	 */
	private class ActualDownloadTask extends AsyncTask<ResourceEntry, Integer, String> {
		ResourceEntry _resourceEntry;
		int _fullProgressBefore;
		
		protected void onPreExecute() {
			
			_downloadView.setVisibility(View.VISIBLE);
			_downloadView.invalidate();
			
			// Remembers the overall progress so a failed attempt can take back the bytes it added.
			_fullProgressBefore = _fullProgressBar.getProgress();
			// Initialize _miniProgressBar with zero,
			// actual max will be set on "progress==0" event.
            if (_miniProgressBar != null) {
                _miniProgressBar.setProgress(0);
            }
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, String.format("download canceled: %s", _resourceEntry._info.sourceUrl));
			_downloadView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The first published value, 0, is sent before beginDownload and sets the mini bar's
			// max. Later values are chunk byte counts added to the overall bar.
			int binc = progress[0];
			if (binc == 0) {
                if (_miniProgressBar != null)
				    _miniProgressBar.setMax(_resourceEntry._info.downloadSize);
			}
			_fullProgressBar.incrementProgressBy(binc);
			
			if (_miniProgressBar != null)
			_miniProgressBar.setProgress(_resourceEntry._info.alreadyDownloadedSize);
			
			_updateLabels();
		}
		
		@Override
		protected void onPostExecute(String msg) {
			if (msg != null){
				Log.e(TAG, String.format("download fail: %s", msg));
				if (_miniProgressBar != null)
					_miniProgressBar.setProgress(0);
				// Rolling both bars back lets a retry count the entry from zero, matching
				// beginDownload resetting alreadyDownloadedSize.
				_fullProgressBar.setProgress(_fullProgressBefore);
				_updateLabels();
				// Without auto retry, the user chooses: yes restarts the same entry and no hides
				// the panel and cancels the whole queue.
				if (_autoRetrySleepTimeMs <= 0) {
					AppDialog.createAlertDialogBuilder()
					.setCancelable(false)
					.setTitle(R.string.downloader_fail_head)
					.setMessage(R.string.downloader_fail_msg)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int id) {
							dlg.dismiss();
							_downloadTask = new ActualDownloadTask();
							_downloadTask.execute(_resourceEntry);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int id) {
							dlg.dismiss();
							_downloadView.setVisibility(View.INVISIBLE);
							if (_handler != null) _handler.onCancel();
						}
					}).create().show();
				} else {
                    // The Handler is created here in onPostExecute, on the UI thread, so the retry
                    // runs there after _autoRetrySleepTimeMs.
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This runs in UI thread; a cancel during the wait stops the retry:
                            if (isCancelled()) return;
                            _downloadTask = new ActualDownloadTask();
                            _downloadTask.execute(_resourceEntry);
                        }
                    }, _autoRetrySleepTimeMs);
				}

			} else {
				// On success the mini bar shows the final byte count, then the queue step moves to
				// the next entry.
				if (_miniProgressBar != null)
					_miniProgressBar.setProgress(_resourceEntry._info.alreadyDownloadedSize);
				_updateLabels();
				_onDownloadPostExecute(msg);
			}
		}
		
		@Override
		protected String doInBackground(ResourceEntry... entries) {
			String ret = null;
			_resourceEntry = entries[0];
			publishProgress(0);
			
			if (_resourceEntry.beginDownload()) {
                int next;
                long t0 = System.currentTimeMillis();
                while (true) {
                    // Each pass reads one chunk of up to 48 KB and publishes its size, so a cancel
                    // is noticed within one read. A negative value ends the loop on either EOF or
                    // error.
                    next = _resourceEntry.processDownload();
                    publishProgress(next);
                    if (isCancelled()) {
                        // Work / succ don't matter, download must be cancelled:
                        _resourceEntry.cancelDownload();
                        return String.format("download has been canceled - skip download remaining: \n\t%s", _resourceEntry._info.sourceUrl);
                    }
                    if (next < 0) break;
                }

                long t1 = System.currentTimeMillis();
                Log.i(TAG, String.format("download/unpack time: %f sec", (float)(t1 - t0) / 1000.0f));

                // isDownloadCompleted tells a clean EOF from a broken one by checking byte counts
                // and, when known, the MD5.
                if (! _resourceEntry.isDownloadCompleted())
                    ret = String.format("failed to completely download resource: \n\t%s", _resourceEntry._info.targetPath);
            }  else {
				ret = String.format("failed to start downloading resource: \n\t%s", _resourceEntry._info.sourceUrl);
			}
			return ret;
		}
	}

	Handler _handler;
	Activity _activity;
	/**
	 * The pending queue; the queue step consumes it with poll, so entries already started are no
	 * longer in it.
	 */
	LinkedList<ResourceEntry> _resources;

	long _autoRetrySleepTimeMs;
	boolean _isProgressTextSmall;
	
	View _downloadView;
	ProgressBar _fullProgressBar; // alreadyDownloaded<->summaryContentLength=allToDownload
	ProgressBar _miniProgressBar; // alreadyDownloaded<->contentLength=allToDownload
	TextView _progressText;
	/**
	 * Holds the current or failed per-entry task, so cancelDownload can reach it during a retry
	 * wait; the queue step sets it to null.
	 */
	ActualDownloadTask _downloadTask;
	
	/**
	 * Height in pixels used for the mini bar and for the compact overall bar.
	 */
	private static int MINI_PROGRESS_BAR_HEIGHT = 10;
	private static String TAG = "java.Downloader";
}
