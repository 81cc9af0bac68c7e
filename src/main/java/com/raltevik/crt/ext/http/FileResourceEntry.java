/*
 * Downloads one HTTP URL into a local file chunk by chunk, optionally checking the result against
 * an expected MD5 digest. When a digest is given, the constructor hashes any existing target file;
 * a match marks the entry complete, and isDownloadRequired then returns false. Calls run in order:
 * prepareDownload (HEAD request when the size is unknown), beginDownload, processDownload repeated
 * until it returns a negative value, then isDownloadCompleted. cancelDownload releases the stream,
 * file and connection. The read buffer and MessageDigest are static, so every instance shares
 * them.
 */
package com.raltevik.crt.ext.http;

import android.util.Log;

import com.raltevik.crt.ext.MD5;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileResourceEntry extends ResourceEntry {

    /**
     * md5 is the expected digest or null; readMd5 is non-null only after the file on disk matched
     * it.
     */
    public byte[] md5;
    public byte[] readMd5;

    /**
     * No size and no digest, so the size comes from the server and isDownloadRequired always
     * returns true.
     */
    FileResourceEntry(String sourceUrl, String targetPath) {
        this(sourceUrl, targetPath, 0, null);
    }

    public FileResourceEntry(String sourceUrl, String targetPath, int downloadSize, byte[] md5) {
        _info.sourceUrl = sourceUrl;
        _info.targetPath = targetPath;
        _info.downloadSize = downloadSize;

        this.md5 = md5;
        readMd5 = null;

        if (this.md5 != null) {
            // Init check by readMd5:
            if (_checkTargetMd5Correct()) {
                // File already downloaded:
                _info.alreadyDownloadedSize = _info.downloadSize;
                Log.i(TAG, String.format("resource already correct (skip downloading): \"%s\" (%d)",
                        targetPath, downloadSize));
            } else {
                // File must be downloaded (and overridden if partly exists):
                File f = new File(targetPath);
                // A partial or stale file's length is recorded so Downloader can report it as
                // space to be freed; File.length gives 0 for a missing file.
                _info.alreadyDownloadedSize = (int) f.length();
            }
        }
        // else: info is not available, no first downloadSize check
    }

    @Override
    public boolean prepareDownload() {

        // Run HEAD request to get the size:
        if (_info.downloadSize <= 0) try {
            URL url = new URL(_info.sourceUrl);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setRequestMethod("HEAD");
            if(httpcon.getResponseCode() == HttpURLConnection.HTTP_OK)
                _info.downloadSize = httpcon.getContentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Log.i(TAG, String.format("resource: %s -> %s (%d)",
                _info.sourceUrl, _info.targetPath, _info.downloadSize));

        return true;
    }

    @Override
    boolean isDownloadRequired(Stat stat) {
        // Example: downloadSize 5000 with a 2000-byte stale file reports 5000 bytes to write and
        // 2000 to clean up.
        if (readMd5 == null) {
            // Update size info:
            stat.storageSize = _info.downloadSize;
            stat.storageCleanupSize = _info.alreadyDownloadedSize;
            return true;
        }
        return false;
    }

    @Override
    public boolean beginDownload() {
        // The counter is reset so a retry starts from zero; opening the FileOutputStream below
        // truncates any earlier content.
        _info.alreadyDownloadedSize = 0;
        try {
            _httpcon= (HttpURLConnection) new URL(_info.sourceUrl).openConnection();
            if(_httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                _httpcon.connect();
                if (_info.downloadSize <= 0) {
                    _info.downloadSize = _httpcon.getContentLength();
                }

                InputStream is = _httpcon.getInputStream();

                _bufferedInputStream = new BufferedInputStream(is);

                // Create directories:
                File dir = new File(_info.targetPath.substring(0, _info.targetPath.lastIndexOf('/')));
                _makeDirs(dir);

                _fileOutputStream = new FileOutputStream(_info.targetPath);

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void _makeDirs(File dir) {
        if(!dir.exists())	{
            dir.mkdirs();
        }
    }

    @Override
    public int processDownload() {
        int next = 0;

        try {
            // Reads up to 48 KB into the shared buffer; only the bytes actually read are written
            // and counted.
            next = _bufferedInputStream.read(_byteArrayBuffer, 0, MAX_READ_PAGE_SIZE);
            if(next > 0) {
                _fileOutputStream.write(_byteArrayBuffer, 0, next);
                _info.alreadyDownloadedSize += next;
            }
        }catch (IOException e) {
            Log.e(TAG, String.format("process download exception: %s", e.toString()));
            e.printStackTrace();
            next = -1;
        }

        // EOF and an IOException (mapped to -1) both close everything, so no stream stays open
        // after the loop ends.
        if (next < 0) {
            cancelDownload();

            Log.i(TAG, String.format("resource: %s (%d / %d)",
                    _info.sourceUrl, _info.alreadyDownloadedSize, _info.downloadSize));
        }

        return next;
    }

    @Override
    public void cancelDownload() {
        // Each resource is set to null once closed, so a second call, after EOF has already closed
        // them, does nothing.
        try {
            if (_fileOutputStream != null) {
                _fileOutputStream.close();
                _fileOutputStream = null;
            }
            if (_bufferedInputStream != null) {
                _bufferedInputStream.close();
                _bufferedInputStream = null;
            }

            if (_httpcon != null) {
                _httpcon.disconnect();
                _httpcon = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    boolean isDownloadCompleted() {
        // Balance check:
        if (_info.alreadyDownloadedSize != _info.downloadSize) {
            Log.e(TAG, String.format("download is not complete: read/need: %d/%d",
                    _info.alreadyDownloadedSize, _info.downloadSize));
            return false;
        }

        if (md5 != null && ! _checkTargetMd5Correct()) {
            Log.e(TAG, String.format("target md5 failed for downloaded resource: \n\t%s",
                            _info.targetPath));
            return false;
        }
        return true;
    }

    /**
     * Hashes the whole target file using the shared buffer; reset clears any state left from an
     * earlier digest. A missing file throws IOException.
     */
    private byte[] _readMd5Digest() throws IOException {
        _md5Algorithm.reset();
        BufferedInputStream bin = null;
        try {
            int t = 0;
            bin = new BufferedInputStream(new FileInputStream(_info.targetPath));
            do {
                t = bin.read(_byteArrayBuffer);
                if (t > 0)
                    _md5Algorithm.update(_byteArrayBuffer, 0, t);
            } while(t >= 0);
        }  finally {
            if (bin != null)
                bin.close();
        }
        return _md5Algorithm.digest();
    }

    /**
     * readMd5 is kept only on a match and cleared otherwise, so isDownloadRequired reflects the
     * latest check.
     */
    private boolean _checkTargetMd5Correct() {
        try {
            readMd5 = _readMd5Digest();
            if (MD5.equals(md5, readMd5))
                return true;
        } catch (IOException e) {}
        readMd5 = null;
        return false;
    }

    static final int MAX_READ_PAGE_SIZE = 49152; // 48 K

    static byte _byteArrayBuffer[];
    private static MessageDigest _md5Algorithm;
    BufferedInputStream _bufferedInputStream;
    FileOutputStream _fileOutputStream;
    HttpURLConnection _httpcon;

    private static String TAG = "java.FileResource";

    static {
        // Java platforms are required to provide MD5, and if one does not, the unchecked exception
        // makes class initialization fail.
        try {
            _byteArrayBuffer = new byte[MAX_READ_PAGE_SIZE];
            _md5Algorithm = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
