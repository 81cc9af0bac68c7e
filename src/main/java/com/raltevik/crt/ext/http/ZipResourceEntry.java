/*
 * Downloads a zip archive over HTTP and unpacks it entry by entry into a target directory, one
 * bounded chunk per call. prepareDownload fills in a missing size with a HEAD request,
 * beginDownload opens the GET and stacks a byte-counting stream, a buffer and a ZipInputStream,
 * and processDownload is then called repeatedly until it returns -1. Each file entry is written
 * under a name ending in ".download" and renamed once it has been fully read. The fields hold the
 * open streams and the entry in progress between calls, and cancelDownload closes and clears them.
 */
package com.raltevik.crt.ext.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// does not support partial downloads
public class ZipResourceEntry extends ResourceEntry {
	/**
	 * A downloadSize of zero or less means unknown; prepareDownload or beginDownload then takes it
	 * from the Content-Length header.
	 */
	public ZipResourceEntry(String sourceUrl, String targetPath, int downloadSize,
			int storageSize) {
		_info.sourceUrl = sourceUrl;
		_info.targetPath = targetPath;
		_info.downloadSize = downloadSize;
		this.storageSize = storageSize;
	}

	@Override
	public boolean prepareDownload() {
		// A non-200 answer leaves the size unchanged, and getContentLength gives -1 when the
		// header is absent.
		if (_info.downloadSize <= 0) {
			try {
				HttpURLConnection httpcon = (HttpURLConnection)(new URL(_info.sourceUrl).openConnection());
				httpcon.setRequestMethod("HEAD");
				if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
					_info.downloadSize = httpcon.getContentLength();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		Log.i(TAG, String.format("resource: %s -> %s (%d)",_info.sourceUrl, _info.targetPath, _info.downloadSize));
		return true;
	}

	@Override
	boolean isDownloadRequired(Stat stat) {
		// Every call asks for a fresh download, reporting the declared unpacked size and nothing
		// to clean up.
		stat.storageSize = storageSize;
		stat.storageCleanupSize = 0;
		return true;
	}
	
	HttpURLConnection _httpcon;
	StatInputStream _statInputStream;
	BufferedInputStream _bufferedInputStream;
	ZipInputStream _zipInputStream;
	ZipEntry _zipEntry;
	FileOutputStream _fileOutputStream;
	/**
	 * Upper bound of uncompressed bytes written per processDownload call, and also the stream
	 * buffer size; 49152 bytes is 48 KiB.
	 */
	static final int MAX_READ_PAGE_SIZE = 49152;
	static byte[] _byteArrayBuffer = new byte[MAX_READ_PAGE_SIZE];

	/**
	 * Counts bytes pulled from the HTTP stream, so progress is measured in compressed network
	 * bytes rather than unpacked output. Because it sits below the BufferedInputStream, the count
	 * includes read-ahead that the zip stream has not consumed yet.
	 */
	public static class StatInputStream extends FilterInputStream {

		/** The number of bytes read for this stream */
		private long bytesRead;

		public StatInputStream(InputStream in) {
			super(in);
		}

		public long getBytesRead() {
			return bytesRead;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0) bytesRead++;
			return b;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			int nbytes = super.read(buf, off, len);
			if (nbytes >= 0) bytesRead += nbytes;
			return nbytes;
		}

	}

	@Override
	public boolean beginDownload() {
		// The progress counter starts over because partial downloads are not resumed.
		_info.alreadyDownloadedSize = 0;
		try {
			_httpcon = (HttpURLConnection)(new URL(_info.sourceUrl).openConnection());
			if (_httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				_httpcon.connect();
				if (_info.downloadSize <= 0) {
					_info.downloadSize = _httpcon.getContentLength();
				}
				InputStream is = _httpcon.getInputStream();
				_statInputStream = new StatInputStream(is);
				_bufferedInputStream = new BufferedInputStream(_statInputStream, MAX_READ_PAGE_SIZE);
				_zipInputStream = new ZipInputStream(_bufferedInputStream);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	private void _makeDirs(File file) {
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	// entries whose path leads outside the target directory are skipped
	private boolean _isInsideTarget(File file) throws IOException {
		// The trailing separator keeps a sibling such as "files2" from matching a target named
		// "files", and canonical paths resolve ".." segments before the compare.
		String targetDir = new File(_info.targetPath).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(targetDir);
	}

	@Override
	public int processDownload() {
		int n = 0;
		try {
			// The difference between this count and the one taken at the end becomes both the
			// return value and the progress increment.
			int readBytesBefore = (int)_statInputStream.getBytesRead();

			// A new entry is opened only after the previous one is finished, so one call either
			// starts or continues a single entry.
			if (_zipEntry == null) {
				_zipEntry = _zipInputStream.getNextEntry();
				if (_zipEntry != null) {
					File fileEntry = new File(_info.targetPath, _zipEntry.getName() + ".download");
					String filePath = fileEntry.getPath();
					Log.i(TAG, String.format("\tunzip entry: %s", filePath));
					if (!_isInsideTarget(fileEntry)) {
						Log.e(TAG, String.format("\tskipping entry outside target: %s", filePath));
						// Skipped and directory entries clear _zipEntry, so this call writes no
						// data and the next call moves on to the following entry.
						_zipEntry = null;
					} else if (_zipEntry.isDirectory()) {
						_makeDirs(new File(_info.targetPath, _zipEntry.getName()));
						_zipEntry = null;
					} else {
						// The parent directory is taken from the last '/' in the path and is
						// created before the output file is opened.
						File dir = new File(filePath.substring(0, filePath.lastIndexOf('/')));
						_makeDirs(dir);
						_fileOutputStream = new FileOutputStream(fileEntry);
					}
				} else {
					// With no more entries, progress is forced to equal downloadSize so that
					// isDownloadCompleted passes, and -1 ends the download.
					Log.i(TAG, String.format("\tunzip completed successfully"));
					_info.alreadyDownloadedSize = _info.downloadSize;
					n=-1;
				}
			}

			if (_zipEntry != null) {
				// Fills the static buffer to exactly MAX_READ_PAGE_SIZE unless the entry ends
				// first. For example, an entry with 100000 bytes left is written as 49152 and
				// 49152 bytes, then 1696 bytes on a third call that also closes and renames the
				// file.
				while (n < MAX_READ_PAGE_SIZE) {
					int read = _zipInputStream.read(_byteArrayBuffer, n, MAX_READ_PAGE_SIZE - n);
					// End of the entry: write the partial buffer, close the file and drop the
					// ".download" suffix.
					if (read < 0) {
						_fileOutputStream.write(_byteArrayBuffer, 0, n);
						_fileOutputStream.close();
						_fileOutputStream = null;
						File fileEntry = new File(_info.targetPath, _zipEntry.getName() + ".download");
						fileEntry.renameTo(new File(_info.targetPath, _zipEntry.getName()));
						_zipEntry = null;
						break;
					} else {
						assert _fileOutputStream != null;
						n += read;
					}
				}
				// The file is still open here only when the loop stopped on a full buffer.
				if (_fileOutputStream != null) {
					_fileOutputStream.write(_byteArrayBuffer, 0, MAX_READ_PAGE_SIZE);
				}
			}

			int writeBytesAfter = (int)_statInputStream.getBytesRead();
			int bytesRead = writeBytesAfter - readBytesBefore;
			// On completion n stays -1; otherwise the number of network bytes consumed in this
			// call is returned.
			if (n >= 0) {
				_info.alreadyDownloadedSize += bytesRead;
				n = bytesRead;
			}
		} catch (IOException e) {
			Log.e(TAG, String.format("process download exception: %s", e.toString()));
			e.printStackTrace();
			n = -1;
		}

		// Both completion and an I/O error return -1 and release the streams; isDownloadCompleted
		// tells them apart by comparing byte counts.
		if (n < 0) {
			cancelDownload();
			Log.i(TAG, String.format("resource: %s (%d / %d)",_info.sourceUrl, _info.alreadyDownloadedSize, _info.downloadSize));
		}

		return n;
	}

	@Override
	public void cancelDownload() {
		try {
			if (_fileOutputStream != null) {
				_fileOutputStream.close();
			}
			_httpcon.disconnect();
			_statInputStream.close();
			_bufferedInputStream.close();
			_zipInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The fields are cleared even when a close throws, so a later beginDownload starts
			// from empty state.
			_fileOutputStream = null;
			_zipEntry = null;
			_httpcon = null;
			_statInputStream = null;
			_bufferedInputStream = null;
			_zipInputStream = null;
		}
	}

	@Override
	boolean isDownloadCompleted() {
		// Passes when processDownload reached the end of the archive, or when the counted bytes
		// otherwise equal the expected size.
		if (_info.alreadyDownloadedSize != _info.downloadSize) {
			Log.e(TAG, String.format("download is not complete: read/need: %d/%d", _info.alreadyDownloadedSize, _info.downloadSize));
			return false;
		}

		return true;
	}

	private static String TAG = "java.ZipResource";
	int storageSize;
}
