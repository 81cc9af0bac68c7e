/*
 * Gates the app's start on a network check and, when allowed, downloads the app's data as
 * described by a remote resource list. start() reads three identifying values from the app's
 * Android resources, then shows an ask dialog with a runnable that launches an InitialConnectTask.
 * That task resolves index 0 to the list's URL, parses the list into ResourceInfo entries keyed by
 * index, and queues three of them (common, native and texture data) on a Downloader, with indices
 * chosen from API level, CPU and GL extensions. A completed download stores the package version
 * code, which checkResources compares later.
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
import java.util.HashMap;
import java.util.Map;

public class HerocraftAppRunner extends AppRunner
{
    private static String TAG = "java.HerocraftAppRunner";
    /**
     * Preference key for the package version code recorded after a completed download.
     */
    private static final String RESOURCES_KEY = "resources_versionCode";
    private static final int DEFAULT_BUFFER_READER_SIZE = 8 * 1024;

    private Runnable _beginConnectRunnable;

    /**
     * Filled from resources in start(); _getScriptUrl and the fallback file names use them, so
     * start() has to run before any task.
     */
    int _gid;
    String _set;
    String _ver;

    /**
     * True only when the stored version matches the installed package's; a failed package lookup
     * gives false, and a missing preference reads as 0.
     */
    protected boolean checkResources()
    {
        boolean result = false;
        SharedPreferences prefs = _activity.getPreferences(Activity.MODE_PRIVATE);
        try
        {
            int versionCode = prefs.getInt(RESOURCES_KEY, 0);
            PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            result = (versionCode == pInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Records the current package version once a download completes; if the package lookup throws,
     * nothing is written.
     */
    private void _believeInResources()
    {
        SharedPreferences prefs = _activity.getPreferences(Activity.MODE_PRIVATE);
        try
        {
            PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            prefs.edit().putInt(RESOURCES_KEY, pInfo.versionCode).commit();
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    HerocraftAppRunner(Activity activity)
    {
        super(activity);
    }

    @Override
    protected void start()
    {
        // No forced run and no address: skip downloading and let the app run.
        if (!_droidApp.force && _droidApp.address == null)
        {
            allowRun("empty or temporary droidapp is not specified");
            return;
        }

        try
        {
            Resources resources = _activity.getResources();
            String packageName = _activity.getPackageName();

            // getIdentifier returns 0 for a missing name, and the following getInteger or
            // getString then throws Resources.NotFoundException, handled below.
            int id = resources.getIdentifier("herocraft_gid", "integer", packageName);
            _gid = resources.getInteger(id);

            id = resources.getIdentifier("herocraft_set", "string", packageName);
            _set = resources.getString(id);

            id = resources.getIdentifier("herocraft_ver", "string", packageName);
            _ver = resources.getString(id);

            // Kept for the failure dialog too; each run builds a new task, since an AsyncTask
            // executes only once.
            if (_beginConnectRunnable == null)
            {
                _beginConnectRunnable = new Runnable()
                {
                    public void run()
                    {
                        new InitialConnectTask().execute("");
                    }
                };
            }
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
    
    /**
     * Script query carrying _gid, _ver, _set and the resource index; index 0 stands for the
     * resource list.
     */
    private String _getScriptUrl(int resourceIdx)
    {
        return String.format("http://m.herocraft.com/external/api/cdn/?gid=%d&ver=%s&set=%s&idx=%d", _gid, _ver, _set, resourceIdx);
    }

    /**
     * Resolves an index to a download URL: on status 200 the first line of the reply is the URL,
     * otherwise the result is null, and any IOException is swallowed so the result is null as
     * well. The caller gets a string or null, never an exception from the request.
     */
    private String _getResourcesUrl(int resourceIdx)
    {
        URL url = null;

        String scriptUrl = _getScriptUrl(resourceIdx);
        Log.i(TAG, String.format("getting resources url by: %s", scriptUrl));

        try
        {
            URL scriptUrlObj = new URL(scriptUrl);
            HttpURLConnection connection = (HttpURLConnection) scriptUrlObj.openConnection();

            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
            {
                connection.connect();

                InputStream is = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is), DEFAULT_BUFFER_READER_SIZE);

                url = new URL(reader.readLine());
            }
            connection.disconnect();
        }
        catch (IOException ex)
        {
        }

        Log.i(TAG, String.format("\tresources url result: %s", url));

        String result = (url != null) ? url.toString() : null;

        // A non-empty address moves the download to that host: the segment after the first "/res"
        // of the resolved URL is appended to the address, e.g. a URL ending in /res/a.dat
        // contributes /a.dat. Without a resolved URL a name is built instead: gid 7, set s, ver 2,
        // index 1 gives 7_a_s_v2_i1.dat.
        if (_droidApp.address != null && _droidApp.address.length() > 0)
        {
            if (result != null)
            {
                String[] resultParts = result.split("/res");
                result = String.format("http://%s/%s", _droidApp.address, resultParts[1]);
            }
            else
            {
                result = String.format("http://%s/%d_a_%s_v%s_i%d.dat", _droidApp.address, _gid, _set, _ver, resourceIdx);
            }

            Log.i(TAG, String.format("\ttemporary url result: %s", result));
        }

        return result;
    }

    /**
     * Connect phase: doInBackground returns null when the download queue is ready, or a message
     * naming the first failure; the UI-thread callbacks act on that value.
     */
    private class InitialConnectTask extends AsyncTask<String, Void, String>
    {
        InitialConnectUI _initialConnectUI;
        Downloader _downloader;

        protected void onPreExecute()
        {
            _initialConnectUI = new InitialConnectUI(this);

            // Completion records the version and allows the run; a failed download vetoes it.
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
            // Back on the download view cancels and vetoes once; nulling _downloader stops a
            // repeat.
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
            _downloader.getView().setFocusable(true);
            _downloader.getView().setFocusableInTouchMode(true);
        }

        protected String doInBackground(String... sUrl)
        {
            // Index 0 resolves to the resource list itself; null means neither the script nor the
            // address rewrite produced a URL.
            String resultListUrl = _getResourcesUrl(0);
            if (resultListUrl == null)
            {
                return "list url transform fail";
            }

            try
            {
                URL url = new URL(resultListUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    connection.disconnect();
                    return "list url connect fail";
                }

                connection.connect();

                InputStream is = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is), DEFAULT_BUFFER_READER_SIZE);

                Map<Integer, ResourceInfo> resourcesInfo = new HashMap<Integer, ResourceInfo>();

                // Each line reads idx:downloadSize:storageSize, optionally followed by
                // :relativePath, e.g. 11:5000:12000:tex.ga describes a single file tex.ga with
                // download size 5000. Too few fields or non-numeric numbers throw, and the catch
                // below turns that into a failure message; a repeated index replaces the earlier
                // entry.
                for (;;)
                {
                    String line = reader.readLine();
                    if (line == null)
                        break;

                    String[] parts = line.trim().split(":");
                    assert(parts.length >= 3);

                    int idx = Integer.parseInt(parts[0]);
                    int downloadSize = Integer.parseInt(parts[1]);
                    int storageSize = Integer.parseInt(parts[2]);
                    String relativePath = null;
                    if (parts.length >= 4)
                    {
                        relativePath = parts[3];
                        assert(relativePath.length() > 0);
                        // A relative path has to resolve inside the directory its index maps to,
                        // otherwise the whole list is rejected.
                        if (!_isInsideDir(_getResourceDir(idx), relativePath))
                            throw new IOException(String.format("list entry path is outside its folder: %s", relativePath));
                    }

                    resourcesInfo.put(idx, new ResourceInfo(downloadSize, storageSize, relativePath));
                }

                // The list connection is closed before the per-resource lookups begin.
                connection.disconnect();

                // build download list

                final PlatformDetector platformDetector = PlatformDetector.getInstance();

                // Index 1 holds the common data.
                int commonIdx = 1;
                _addResourceToDownload(resourcesInfo, commonIdx);

                // Native index is 100 plus an offset from API level (80 up to FROYO, 90 after),
                // CPU (+6 without ARMv7, +7 with) and neon (+1). A post-FROYO ARMv7 device with
                // neon gets 100+90+7+1 = 198, and a FROYO ARMv6 device without neon gets 186. Each
                // such index is at least 186, so it lands in internal storage.
                int nativeIdxBase = 100;
                int nativeIdxOffset;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                    nativeIdxOffset = 80;
                else
                    nativeIdxOffset = 90;
                if (!platformDetector.isARMv7())
                    nativeIdxOffset += 6;
                else
                    nativeIdxOffset += 7;
                if (PlatformDetector.isNeonSupported)
                    nativeIdxOffset += 1;
                _addResourceToDownload(resourcesInfo, nativeIdxBase + nativeIdxOffset);

                // Texture index is 10 plus 1 for ATC, 2 for PVRTC, 3 for S3TC or the full DXT1/3/5
                // trio, else 0; the checks run in that order, so the first matching format wins.
                int dataIdxBase = 10;
                int dataIdxOffset;
                String glExtensions = platformDetector.getPlatformInfo().get("glExtensions");
                if (glExtensions.indexOf("GL_AMD_compressed_ATC_texture") >= 0 ||
                        glExtensions.indexOf("GL_ATI_texture_compression_atitc") >= 0)
                    dataIdxOffset = 1;
                else if (glExtensions.indexOf("GL_IMG_texture_compression_pvrtc") >= 0)
                    dataIdxOffset = 2;
                else if (glExtensions.indexOf("GL_OES_texture_compression_S3TC") >= 0 ||
                        glExtensions.indexOf("GL_EXT_texture_compression_s3tc") >= 0 ||
                        (glExtensions.indexOf("GL_EXT_texture_compression_dxt1") >= 0 &&
                                glExtensions.indexOf("GL_EXT_texture_compression_dxt3") >= 0 &&
                                glExtensions.indexOf("GL_EXT_texture_compression_dxt5") >= 0))
                    dataIdxOffset = 3;
                else
                    dataIdxOffset = 0;
                _addResourceToDownload(resourcesInfo, dataIdxBase + dataIdxOffset);

                return null;
            }
            catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException ex)
            {
                return String.format("list reading failed: %s", ex.toString());
            }
        }

        /**
         * Queues one listed index: an entry without a relative path becomes a ZipResourceEntry for
         * its directory with both sizes, one with a path becomes a FileResourceEntry at
         * dir/relativePath with only the download size.
         */
        private void _addResourceToDownload(Map<Integer, ResourceInfo> resourcesInfo, int idx)
        {
            assert(resourcesInfo.containsKey(idx));
            ResourceInfo resourceInfo = resourcesInfo.get(idx);

            // Another script request per queued resource, made on the background thread.
            String resourceUrl = _getResourcesUrl(idx);
            String dir = _getResourceDir(idx);

            if (resourceInfo.relativePath == null)
            {
                _downloader.addResource(new ZipResourceEntry(
                        resourceUrl,
                        dir,
                        resourceInfo.downloadSize,
                        resourceInfo.storageSize));
            }
            else
            {
                _downloader.addResource(new FileResourceEntry(
                        resourceUrl,
                        new File(dir, resourceInfo.relativePath).getPath(),
                        resourceInfo.downloadSize,
                        null));
            }
        }

        /**
         * Indices below 100 (common 1, textures 10 to 13) prefer external files storage and fall
         * back to internal when it is null; 100 and above (native) use internal storage.
         */
        private String _getResourceDir(int idx)
        {
            String dir;
            if (idx < 100)
            {
                dir = PlatformDetector.externalFilesDir;
                if (dir == null)
                    dir = PlatformDetector.internalFilesDir;
            }
            else
                dir = PlatformDetector.internalFilesDir;
            return dir;
        }

        /**
         * Canonicalizes both paths so ".." segments and symbolic links are resolved before the
         * prefix test; the added trailing separator stops a sibling such as files2 from passing as
         * inside files. E.g. base /data/files with ../x resolves to /data/x and fails. A null dir
         * becomes "", which canonicalizes to the process's current directory.
         */
        private boolean _isInsideDir(String dir, String relativePath) throws IOException
        {
            File base = new File(dir != null ? dir : "").getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return target.getPath().startsWith(basePath);
        }

        /**
         * Success starts the collected downloads; failure offers a retry that reruns
         * _beginConnectRunnable.
         */
        protected void onPostExecute(String result)
        {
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
                showFailedInetDialog(_beginConnectRunnable);
            }
        }

        /**
         * Reached after the progress dialog's back key cancels the task; the queued downloader is
         * dropped and the run vetoed.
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
     * One parsed list line; relativePath stays null when the line has no fourth field.
     */
    public static class ResourceInfo
    {
        int downloadSize;
        int storageSize;
        String relativePath;

        public ResourceInfo(int downloadSize, int storageSize, String relativePath)
        {
            this.downloadSize = downloadSize;
            this.storageSize = storageSize;
            this.relativePath = relativePath;
        }
    }

    /**
     * Progress dialog shown while the list and URLs are fetched; back in it calls cancel(false),
     * so doInBackground finishes but onCancelled runs instead of onPostExecute.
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
         * Closes any open alert dialog and the progress dialog, then drops both references; _dlg
         * is null afterwards, so this runs once.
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
