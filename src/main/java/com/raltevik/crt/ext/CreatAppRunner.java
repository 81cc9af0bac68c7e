/*
 * Gates the app's start on a network check and, when allowed, fetches the app's data over HTTP
 * before letting it run. start() either calls allowRun at once or shows an ask dialog with a
 * runnable that launches an InitialConnectTask. That task asks a server script for the real URL of
 * each of three resources, queues them on a Downloader and starts the download if all lookups
 * worked, while InitialConnectUI shows a cancellable progress dialog. A finished download stores
 * the package version code in private preferences, which checkResources compares against later.
 * The failure paths end in vetoRun, in allowRun, or in a retry dialog that reuses the same
 * runnable.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.raltevik.crt.ext.http.Downloader;
import com.raltevik.crt.ext.http.FileResourceEntry;
import com.raltevik.crt.ext.http.ZipResourceEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CreatAppRunner extends AppRunner
{
    private static String TAG = "java.CreatAppRunner";
    /**
     * Preference key holding the package version code recorded after the last completed download.
     */
    private static final String RESOURCES_KEY = "resources_versionCode";
    private static final int DEFAULT_BUFFER_READER_SIZE = 8 * 1024;

    /**
     * Created on the first start() and reused by both the ask dialog and the failure dialog, so a
     * retry goes through the same path.
     */
    private Runnable _beginConnectRunnable;
    
    /**
     * Read once in the constructor; stays 0 if the package lookup throws.
     */
    private int _packageVersionCode;

    /**
     * True when the stored version equals _packageVersionCode; a missing preference reads as 0.
     */
    protected boolean checkResources()
    {
        SharedPreferences prefs = _activity.getPreferences(Activity.MODE_PRIVATE);
        int versionCode = prefs.getInt(RESOURCES_KEY, 0);
        return versionCode == _packageVersionCode;
    }

    /**
     * Marks the downloaded data as current for this package version; commit() writes
     * synchronously, so the value is stored before allowRun is called by the handler.
     */
    private void _believeInResources()
    {
        SharedPreferences prefs = _activity.getPreferences(Activity.MODE_PRIVATE);
        prefs.edit().putInt(RESOURCES_KEY, _packageVersionCode).commit();
    }

    public CreatAppRunner(Activity activity)
    {
        super(activity);

        try
        {
            PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            _packageVersionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected void start()
    {
        // With no forced run and no address there is nothing to fetch, so the run is allowed
        // straight away.
        if (!_droidApp.force && _droidApp.address == null)
        {
            allowRun("empty or temporary droidapp is not specified");
            return;
        }

        try
        {
            if (_beginConnectRunnable == null)
            {
                _beginConnectRunnable = new Runnable()
                {
                    public void run()
                    {
                        // A new task on every run, because an AsyncTask instance can only be
                        // executed once.
                        new InitialConnectTask().execute("");
                    }
                };
            }
            // The task is not started here; it runs only when the runnable passed to the dialog is
            // executed.
            showCustomAskInetDialog(_beginConnectRunnable);
        }
        catch (Resources.NotFoundException ex)
        {
            Log.e(TAG, "some obliterate resources information is not found");
            ex.printStackTrace();

            allowRun("cannot continue to connect");
            return;
        }
    }
    
    private String _getScriptUrl(String relative)
    {
        return String.format("http://%s/%s", _droidApp.address, relative);
    }

    /**
     * Resolves where a resource really lives: a status other than 200 becomes an IOException,
     * otherwise the first line of the reply body is parsed as a URL and returned as a string.
     * Called from doInBackground on the background thread, one request per resource.
     */
    private String _getResourcesUrl(String relative) throws IOException
    {
        String scriptUrl = _getScriptUrl(relative);
        Log.i(TAG, String.format("getting resources url by: %s", scriptUrl));

        URL url = new URL(scriptUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // getResponseCode sends the request, so the status is known before the body is read.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            String msg = String.format("failed to get result url using script url: %s", scriptUrl);
            Log.e(TAG, "\t" + msg);
            throw new IOException(msg);
        }

        connection.connect();

        InputStream is = connection.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is), DEFAULT_BUFFER_READER_SIZE);

        // The connection is closed even if the first line is not a valid URL; that
        // MalformedURLException still reaches the caller.
        try
        {
            url = new URL(reader.readLine());
        }
        finally
        {
            connection.disconnect();
        }

        String resultUrl = url.toString();
        Log.i(TAG, "\t" + String.format("resources result url: %s", resultUrl));

        return resultUrl;
    }

    /**
     * Connect phase: onPreExecute builds the progress UI and the Downloader on the UI thread,
     * doInBackground queues the resources and returns null or an error message, then onPostExecute
     * or onCancelled picks the next step.
     */
    private class InitialConnectTask extends AsyncTask<String, Void, String>
    {
        InitialConnectUI _initialConnectUI;
        Downloader _downloader;

        protected void onPreExecute()
        {
            _initialConnectUI = new InitialConnectUI(this);

            // Handler outcomes: a finished download records the version and allows the run, a
            // failed one vetoes it.
            _downloader = new Downloader(_activity, new Downloader.Handler()
            {
                @Override
                public void onComplete()
                {
                    _believeInResources();
                    allowRun("download completed");
                }

                @Override
                public void onCancel()
                {
                    vetoRun("download failed");
                }
            });
            // Back on the download view cancels the download and vetoes the run; clearing
            // _downloader keeps a second press from cancelling it again.
            _downloader.getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return handleBackKeyAsCancelDialog(keyCode, event, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_downloader != null)
                            {
                                _downloader.cancelDownload();
                                _downloader = null;
                            }
                            vetoRun("download canceled");
                        }
                    });
                }
            });
            // The view has to be focusable to receive the key events handled by the listener
            // above.
            _downloader.getView().setFocusable(true);
            _downloader.getView().setFocusableInTouchMode(true);
        }

        protected String doInBackground(String... sUrl)
        {
            try
            {
                // Shared data archive, placed in the directory held by externalOrInternalFilesDir.
                _downloader.addResource(new ZipResourceEntry(
                        _getResourcesUrl("common.dat"),
                        PlatformDetector.externalOrInternalFilesDir,
                        0, 0));

                final PlatformDetector platformDetector = PlatformDetector.getInstance();

                // Archive name comes from API level, CPU and neon support: an ARMv7 device above
                // FROYO with neon gets native_10_armv7_neon.dat, an ARMv6 device on FROYO gets
                // native_8_armv6.dat; the neon flag is only consulted for ARMv7.
                StringBuilder nativeBuilder = new StringBuilder("native");
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                    nativeBuilder.append("_8");
                else
                    nativeBuilder.append("_10");

                if (!platformDetector.isARMv7())
                {
                    nativeBuilder.append("_armv6");
                }
                else
                {
                    nativeBuilder.append("_armv7");
                    if (PlatformDetector.isNeonSupported)
                        nativeBuilder.append("_neon");
                    else
                        nativeBuilder.append("_norm");
                }
                nativeBuilder.append(".dat");

                // The native archive goes to internal storage only.
                _downloader.addResource(new ZipResourceEntry(
                        _getResourcesUrl(nativeBuilder.toString()),
                        PlatformDetector.internalFilesDir,
                        0, 0));

                // ------------------------------------------------------------------------------
                // textures

                String textureSetName = "mali";
                // The first texture set name is the default; the extension checks run in order, so
                // a driver listing both ATC and PVRTC gets the ATC set, and S3TC counts if either
                // S3TC extension or all three DXT extensions appear.
                String glExtensions = platformDetector.getPlatformInfo().get("glExtensions");
                if (glExtensions.indexOf("GL_AMD_compressed_ATC_texture") >= 0 ||
                        glExtensions.indexOf("GL_ATI_texture_compression_atitc") >= 0)
                    textureSetName = "adreno";
                else if (glExtensions.indexOf("GL_IMG_texture_compression_pvrtc") >= 0)
                    textureSetName = "powervr";
                else if (glExtensions.indexOf("GL_OES_texture_compression_S3TC") >= 0 ||
                        glExtensions.indexOf("GL_EXT_texture_compression_s3tc") >= 0 ||
                        (glExtensions.indexOf("GL_EXT_texture_compression_dxt1") >= 0 &&
                                glExtensions.indexOf("GL_EXT_texture_compression_dxt3") >= 0 &&
                                glExtensions.indexOf("GL_EXT_texture_compression_dxt5") >= 0))
                    textureSetName = "tegra";

                // The texture pack is queued as a single file stored under its own name,
                // textures.<set>.ga.
                String resourceName = String.format("textures.%s.ga", textureSetName);
                _downloader.addResource(new FileResourceEntry(
                        _getResourcesUrl(resourceName),
                        new File(PlatformDetector.externalOrInternalFilesDir, resourceName).getPath(),
                        0, null));

                // null tells onPostExecute that the queue is ready.
                return null;
            }
            catch (IOException ex)
            {
                // Any failed lookup aborts the whole queue; the partly filled Downloader is never
                // started, and a retry builds a new one.
                return String.format("resources filling for download failed: %s", ex.toString());
            }
        }

        protected void onPostExecute(String result)
        {
            // The progress dialog is closed first in both branches.
            _initialConnectUI.finish();
            _initialConnectUI = null;
            if (result == null)
            {
                Log.i(TAG, String.format("connecting continued with downloading"));
                _downloader.downloadCollected(false);
            }
            else
            {
                Log.e(TAG, String.format("connecting failed: %s", result));
                assert(_beginConnectRunnable != null);
                // Retrying through the failure dialog runs _beginConnectRunnable again, which
                // starts a fresh task.
                showFailedInetDialog(_beginConnectRunnable);
            }
        }

        /**
         * Runs instead of onPostExecute after the progress dialog's back key cancels the task; the
         * queued downloader is dropped and the run vetoed.
         */
        protected void onCancelled()
        {
            Log.w(TAG, String.format("connecting canceled"));
            _initialConnectUI.finish();
            _initialConnectUI = null;
            if (_downloader != null)
            {
                _downloader.cancelDownload();
                _downloader = null;
            }
            vetoRun("communication cancelled");
        }
    }

    /**
     * Progress dialog shown while the task resolves URLs; back in it calls cancel(false), which
     * lets doInBackground finish but routes the end to onCancelled.
     */
    private class InitialConnectUI
    {
        Dialog _dlg;
        AsyncTask<String, Void, String> _asyncTask;

        public InitialConnectUI(AsyncTask<String, Void, String> asyncTask)
        {
            _asyncTask = asyncTask;

            _dlg = ProgressDialog.show(_activity, "",
                    AppDialog.getResourceString(R.string.runner_connecting),
                    false);

            _dlg.setOnKeyListener(new Dialog.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    return handleBackKeyAsCancelDialog(keyCode, event, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _asyncTask.cancel(false);
                        }
                    });
                }
            });

            _dlg.show();
        }

        /**
         * Closes any open alert dialog and the progress dialog and drops both references; a second
         * call would fail because _dlg is then null.
         */
        public void finish()
        {
            closeAlertDialog();
            _dlg.dismiss();
            _dlg = null;
            _asyncTask = null;
        }
    }
}
