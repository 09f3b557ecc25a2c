/*
 * Bridges content downloads between native code and a background download service. download and
 * stopAllDownloading send intents to DownloadService. The service's progress and completion
 * callbacks come back through onDownloadProgress and onPackageDownloadDone, which sum per-file
 * byte counts and forward throttled totals and per-file error codes to native methods.
 * getPreviousSessionProgress records files left in the tmp directory, and download passes their
 * paths on to the service. The single instance needs setActivity before any call that builds an
 * intent or reads app directories.
 */
package com.rennevik.legends;

import android.content.Intent;

import java.io.File;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ContentDownloadManager {
    public static final String KEY_CANCEL_DOWNLOADINGS_ACTION = "com.rennevik.legends.cancel_downloadings";
    private static ContentDownloadManager instance;

    /**
     * Describes one file of a package; every field defaults to an empty string rather than null.
     */
    public static final class FileInfo implements Serializable {
        public String sourceUrl = "";
        public String destPath = "";
        public String crc32 = "";
    }

    /**
     * Packages travel to DownloadService inside a Serializable intent extra, so this class and
     * FileInfo must stay Serializable.
     */
    public static final class PackageInfo implements Serializable {
        public String packageName = "";
        public String revision;
        public FileInfo[] files;
    }

    /**
     * Per-file outcome of a package download, keyed by the file's path; onPackageDownloadDone
     * reduces each key to its last path segment before reporting.
     */
    public static final class DownloadingResult implements Serializable {
        public Map<String, ContentDownloadManager.ERROR_CODE> fileDownloadingInfo = new HashMap<>();
    }

    /**
     * The numeric values are what native code receives through onFileDownloaded; fromInt maps them
     * back.
     */
    public enum ERROR_CODE {
        NONE(0),
        DOWNLOAD_FAILED(1),
        IO_ERROR(2),
        CRC32_MISMATCH(3),
        UNKNOWN_DOWNLOAD_ID(4),
        MOVING_ERROR(5),
        CONNECTION_ERROR(6),
        NO_SPACE_ERROR(7);

        private final int errorCode;
        private String description = "";
        ERROR_CODE(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Stores the text on the enum constant itself and returns that constant, so the
         * description travels with it to reportFileDone.
         */
        public ERROR_CODE withDescription(String description) {
            this.description = description;
            return this;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Inverse of getErrorCode for 0 to 7; any other value throws RuntimeException instead of
         * returning null.
         */
        public static ERROR_CODE fromInt(int errorCode) {
            switch (errorCode) {
                case 0:
                    return NONE;
                case 1:
                    return DOWNLOAD_FAILED;
                case 2:
                    return IO_ERROR;
                case 3:
                    return CRC32_MISMATCH;
                case 4:
                    return UNKNOWN_DOWNLOAD_ID;
                case 5:
                    return MOVING_ERROR;
                case 6:
                    return CONNECTION_ERROR;
                case 7:
                    return NO_SPACE_ERROR;
                default:
                    throw new RuntimeException("Unknown error code: " + errorCode);
            }
        }
    }

    private MainActivity activity;
    /**
     * Highest byte count seen per download URL; onDownloadProgress sums these values.
     */
    private Map<String, Long> downloadedBytes = new HashMap<>();
    /**
     * Total at the last report to native code; the 100 KiB threshold is measured from this value.
     */
    private long reportedBytes = 0;
    /**
     * File path to size for files found by getPreviousSessionProgress; entries are only added or
     * overwritten, never removed here.
     */
    private Map<String, Long> previousSessionFiles = new HashMap<>();

    private ContentDownloadManager() { }

    /**
     * Starts DownloadService with the packages plus the paths collected by
     * getPreviousSessionProgress; if that method has not run, the path array is empty.
     */
    public void download(PackageInfo[] packages) {
        Intent downloadIntent = new Intent(activity, DownloadService.class);
        downloadIntent.putExtra("KEY_MESSAGE_TYPE", DownloadService.MessageType.DOWNLOAD_PACKAGES);
        downloadIntent.putExtra("KEY_PACKAGES", packages);
        Set<String> activeDownloadings = previousSessionFiles.keySet();
        String[] _activeDownloadings = new String[activeDownloadings.size()];
        activeDownloadings.toArray(_activeDownloadings);
        downloadIntent.putExtra("KEY_FILES_IN_TMP", _activeDownloadings);
        activity.startService(downloadIntent);
    }

    /**
     * Cancellation reaches the service through startService with a message type, not by stopping
     * the service.
     */
    public void stopAllDownloading() {
        Intent downloadIntent = new Intent(activity, DownloadService.class);
        downloadIntent.putExtra("KEY_MESSAGE_TYPE", DownloadService.MessageType.CANCEL_DOWNLOADING);
        activity.startService(downloadIntent);
    }

    public void cancelByUrl(String url) {
        try {
            // The argument is used directly as a local path, so the file it names is deleted and
            // nothing is sent to the service.
            Path path = Paths.get(url);
            Files.delete(path);
        } catch (Exception e) {
            // A failed deletion is ignored
        }
    }

    // Collects the sizes of files left in the tmp directories by a previous session
    public ProgressMapIterator getPreviousSessionProgress() {
        try {
            Path tmpFilesPrefix = Paths.get(activity.getFilesDir().getPath(), "/tmp");
            try (DirectoryStream<Path> prevSessionDirectories = Files.newDirectoryStream(tmpFilesPrefix)) {
                // Only one level is scanned: files directly inside each subdirectory of tmp, keyed
                // by full path; deeper directories are skipped.
                for (Path dir : prevSessionDirectories) {
                    if (Files.isDirectory(dir)) {
                        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                            for (Path file : files) {
                                if (!Files.isDirectory(file))
                                    previousSessionFiles.put(file.toString(), Files.size(file));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Missing or unreadable tmp directory: report what was collected so far
        }
        // The iterator walks the live map, so it also yields entries collected by earlier calls.
        return new ProgressMapIterator(previousSessionFiles);
    }

    /**
     * Stops the service first, then clears the counters so later progress totals and the report
     * threshold start again from zero.
     */
    public void resetDownloadingProgress() {
        stopAllDownloading();
        downloadedBytes.clear();
        reportedBytes = 0;
    }

    /**
     * Lazily created; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ContentDownloadManager getInstance() {
        if (instance == null){
            instance = new ContentDownloadManager();
        }
        return instance;
    }

    /**
     * Keeps the larger of the stored and reported counts per URL, so a late, smaller update cannot
     * lower the total.
     */
    public void onDownloadProgress(DownloadService.ProgressInfo info) {
        if (downloadedBytes.get(info.url) == null || downloadedBytes.get(info.url) < info.downloadedBytes)
            downloadedBytes.put(info.url, info.downloadedBytes);
        // The total is recomputed over all URLs on every update.
        long total = 0;
        for (String url : downloadedBytes.keySet()) {
            total += downloadedBytes.get(url);
        }
        // Report only after more than 100 KiB have been downloaded since the last report
        if (total - reportedBytes > 100 * 1024) {
            // Example: with reportedBytes 0, a total of 102400 is not reported because it is not
            // strictly more, but 102401 is; the next report then needs a total above 204801.
            onBytesDownloaded(total);
            reportedBytes = total;
        }
    }

    public void onPackageDownloadDone(DownloadingResult downloadingResult) {
        for (Map.Entry<String, ContentDownloadManager.ERROR_CODE> entry: downloadingResult.fileDownloadingInfo.entrySet()) {
            reportFileDone(getFilenameFromPath(entry.getKey()), entry.getValue());
        }
    }

    private native void onBytesDownloaded(long downloadedBytes);
    private native void onFileDownloaded(String fileName, int errorCode, String description);
    private static native void nativeInit();

    static {
        // Runs once when the class loads, so the native library must already be loaded at that
        // point.
        nativeInit();
    }

    private void reportFileDone(String fileName, ERROR_CODE errorCode) {
        onFileDownloaded(fileName, errorCode.getErrorCode(), errorCode.getDescription());
    }

    /**
     * Returns the text after the last '/', so "pkg/a.dat" gives "a.dat"; with no slash lastIndexOf
     * gives -1 and the whole string comes back.
     */
    public String getFilenameFromPath(String path) {
        return path.substring(path.lastIndexOf('/')+1);
    }

    // Stores the activity and clears the legends.tmp cache directory
    public void setActivity(MainActivity activity) {
        this.activity = activity;
        File lTmp = new File(this.activity.getCacheDir(), "legends.tmp");
        if (lTmp.exists()) {
            // Only direct entries are deleted; File.delete fails on a non-empty subdirectory, and
            // the result is not checked.
            for (String file : lTmp.list()) {
                new File (lTmp, file).delete();
            }
        }
    }

    /**
     * Cursor over a path-to-size map for native code: call next() before the first read, since
     * until then getKey returns "" and getValue returns -1. After the last entry, next() returns
     * false and the last entry stays current. The map must not change during iteration, because
     * HashMap iterators then throw ConcurrentModificationException.
     */
    public class ProgressMapIterator {

        private Iterator<Map.Entry<String,Long>> entryIterator = null;
        private Map.Entry<String,Long> currentEntry = null;
        private Set<Map.Entry<String,Long>> entries = null;

        public ProgressMapIterator(Map<String, Long> map) {
            entries = map.entrySet();
            entryIterator = entries.iterator();
        }

        public String getKey() {
            String result = "";
            if (currentEntry != null) result = currentEntry.getKey();
            return result;
        }

        public long getValue() {
            long result = -1;
            if (currentEntry != null) result = currentEntry.getValue();
            return result;
        }

        public boolean next() {
            boolean result = false;
            if (entryIterator.hasNext()) {
                currentEntry = entryIterator.next();
                result = true;
            }
            return result;
        }

    }
}
