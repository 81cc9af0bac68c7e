package com.raltevik.crt.ext.http;

public abstract class ResourceEntry {

    static class Info {
        String sourceUrl;
        String targetPath;
        int downloadSize;
        int alreadyDownloadedSize;
    }

    static class Stat {
        int storageSize;
        int storageCleanupSize;
    }

    Info _info;

    ResourceEntry() {
        _info = new Info();
    }

    abstract boolean prepareDownload();

    /**
     * Fills stat with the bytes to be written and the bytes of the existing partial file to be
     * replaced; it only counts when this returns true.
     */
    abstract boolean isDownloadRequired(Stat stat);

    /**
     * Opens the source and target; a false result is reported as a failure to start the download.
     */
    abstract boolean beginDownload();

    // Returns bytes read, or a negative value on EOF or error;
    // use isDownloadCompleted() to determine EOF vs error.
    abstract int processDownload();

    abstract boolean isDownloadCompleted();

    abstract void cancelDownload();
}
