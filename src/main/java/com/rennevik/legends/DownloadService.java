/*
 * Downloads content packages in the background and reports progress and per-file results back to
 * ContentDownloadManager. Each start intent is handled in order on an intent looper: a download
 * request queues one PackageDownloadTask per package on a four-thread pool, and a cancel request
 * interrupts that pool. A task fetches each file into a temp file under the cache directory, moves
 * it into a per-revision tmp directory and checks its CRC32. Only when every file of the package
 * passes are the files moved to their destination paths. Progress and results go through handlers
 * on a second callback looper. The volatile flags and the static activity timestamps are shared by
 * the tasks, the handlers and a once-per-second timeout check, which together decide when to
 * abandon downloads and call stopSelf.
 */
package com.rennevik.legends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennevik.legends.ContentDownloadManager.DownloadingResult;
import com.rennevik.legends.ContentDownloadManager.ERROR_CODE;
import com.rennevik.legends.ContentDownloadManager.FileInfo;
import com.rennevik.legends.ContentDownloadManager.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.net.ssl.SSLException;

/**
 * The wake lock is acquired with no timeout in onStartCommand and released only in onDestroy, so
 * the lint warning for that is suppressed.
 */
@SuppressLint("WakelockTimeout")
public class DownloadService extends Service {

    /**
     * Lives under the files directory, with one subdirectory per revision, and holds files that
     * are downloaded but not yet moved to their destination.
     */
    public static final String TMP_DIR_NAME = "tmp";
    /**
     * Lives under the cache directory and holds in-progress downloads as uniquely named temp
     * files.
     */
    public static final String CACHES_TMP_DIR_NAME = "legends.tmp";


    /**
     * Read from the KEY_MESSAGE_TYPE extra of each start intent.
     */
    public enum MessageType {
        DOWNLOAD_PACKAGES,
        CANCEL_DOWNLOADING
    }
    /**
     * Extra holding a Serializable PackageInfo array; each element becomes one download task.
     */
    static public final String KEY_PACKAGES = "KEY_PACKAGES";
    static public final String KEY_MESSAGE_TYPE = "KEY_MESSAGE_TYPE";
    /**
     * Extra holding full paths of files already present from earlier runs; tasks match them
     * against wanted files by bare file name only.
     */
    static public final String KEY_FILES_IN_TMP = "KEY_FILES_IN_TMP";

    /**
     * After shutdownNow this pool accepts no new tasks, so the intent handler replaces it before
     * queueing more work.
     */
    private ExecutorService mPackageDownloadPool;
    /**
     * Set by a cancel intent, by the timeout check and when an activity is about to be destroyed.
     * Tasks then stop at their next check, and handlers call stopSelf.
     */
    private volatile boolean mActivityDestroyed = false;
    /**
     * Makes getInterruptError report a timeout instead of a plain interruption; a cancel intent
     * clears it.
     */
    private volatile boolean mTimedOut = false;
    /**
     * Not reference counted, so repeated acquires in onStartCommand are undone by the single
     * release in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * The intent and timeout handlers share one looper, and the progress and done handlers share
     * the other. Slow result delivery therefore never delays intent handling or the timeout check.
     */
    private IntentHandler mIntentHandler;
    private ProgressHandler mProgressHandler;
    private PackageDoneHandler mPackageDoneHandler;
    private TimeoutHandler mTimeoutHandler;
    private Looper mIntentLooper;
    private Looper mCallbackLooper;

    /**
     * Set first thing in onDestroy so that running tasks stop and shouldStopService stops asking
     * for another stopSelf.
     */
    private volatile boolean mServiceDestroyed = false;



    /**
     * Feeds the timeout check: foreground state decides whether the check runs, and resume times
     * count as user activity.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // A resume restarts the 30-second inactivity window.
            lastActivityTime.set(System.currentTimeMillis());
            inBackground.set(false);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // While in background the timeout check only reschedules itself, so downloads may run
            // indefinitely.
            inBackground.set(true);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPostResumed(@NonNull Activity activity) {
            lastActivityTime.set(System.currentTimeMillis());
            inBackground.set(false);
        }

        @Override
        public void onActivityPrePaused(@NonNull Activity activity) {
            // Marks background already before the pause, one step earlier than onActivityStopped
            // does.
            inBackground.set(true);
        }

        @Override
        public void onActivityPreDestroyed(@NonNull Activity activity) {
            // Interrupts running downloads, and the flag makes tasks that are still queued fail at
            // their first check.
            mPackageDownloadPool.shutdownNow();
            mActivityDestroyed = true;
        }
    };


    /**
     * Creates the directory on every call if it is missing. The mkdirs result is ignored, so a
     * failure shows up later when createTempFile throws.
     */
    public File getCachesDir() {
        final String cacheDir = getCacheDir().getPath();
        File tmpCachesDir = new File(cacheDir, CACHES_TMP_DIR_NAME);
        tmpCachesDir.mkdirs();
        return tmpCachesDir;
    }

    /**
     * For example, revision "r5" gives "<files dir>/tmp/r5". dirCreate is unboxed, so it must not
     * be null.
     */
    public File getTmpDir(String revision, Boolean dirCreate){
        final String filesDir = getFilesDir().getPath();
        File workingDir = new File(filesDir, TMP_DIR_NAME + "/" + revision);
        if(dirCreate)
            workingDir.mkdirs();
        return workingDir;
    }

    /**
     * Static, so the value outlives a service instance. It is refreshed on resume, on queueing
     * work and after every downloaded chunk.
     */
    private static AtomicLong lastActivityTime = new AtomicLong(0);
    /**
     * Starts as true, so the timeout check does nothing until an activity resumes or a download
     * request arrives.
     */
    private static AtomicBoolean inBackground = new AtomicBoolean(true);

    public DownloadService() {

    }

    /**
     * Runs on the intent looper, handling one start intent at a time in arrival order.
     */
    private final class IntentHandler extends Handler {
        public IntentHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            // Every intent must carry KEY_MESSAGE_TYPE; a missing extra makes the switch throw.
            MessageType messageType = (MessageType)intent.getSerializableExtra(KEY_MESSAGE_TYPE);
            switch (messageType){
                case CANCEL_DOWNLOADING:
                    // Interrupts the workers. Clearing mTimedOut makes the tasks report "Download
                    // is interrupted" rather than a timeout.
                    mPackageDownloadPool.shutdownNow();
                    mActivityDestroyed = true;
                    mTimedOut = false;
                    break;
                case DOWNLOAD_PACKAGES:
                    PyLog.logTrace("WOWSC.DownloadService", "Handle packages downloading intent");
                    PackageInfo[] packages = (PackageInfo[]) intent.getSerializableExtra(KEY_PACKAGES);
                    // Must not be null, because each task's constructor iterates it. The same
                    // array is shared by all tasks of this request.
                    String[] filesInTmp = intent.getStringArrayExtra(KEY_FILES_IN_TMP);
                    // After shutdownNow the pool accepts no more tasks. A shut down pool is
                    // replaced with a new four-thread pool before scheduling.
                    if(mPackageDownloadPool.isShutdown()){
                        PyLog.logWarning("WOWSC.DownloadService","mPackageDownloadPool is in inconsistent state");
                        mPackageDownloadPool = Executors.newFixedThreadPool(4);
                    }
                    for(ContentDownloadManager.PackageInfo packageInfo : packages){
                        mPackageDownloadPool.execute(new PackageDownloadTask(packageInfo.files, packageInfo.revision, filesInTmp));
                    }
                    // Queueing counts as activity, so the 30-second window starts now even if an
                    // activity has not resumed yet.
                    lastActivityTime.set(System.currentTimeMillis());
                    inBackground.set(false);
                    break;
            }

            // A cancel sets mActivityDestroyed, so the service asks to stop right after shutting
            // the pool down.
            if(shouldStopService()){
                PyLog.logInfo("WOWSC.DownloadService","stopSelf");
                stopSelf();
            }
        }
    }

    /**
     * Checks for a pending stop before forwarding, so stopSelf is requested as soon as progress
     * arrives after a cancel or timeout.
     */
    private final class ProgressHandler extends Handler {
        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(shouldStopService()){
                PyLog.logInfo("WOWSC.DownloadService", "ServiceProgressHandler: stopSelf");
                stopSelf();
            }

            // The download loop posts the same ProgressInfo instance after every chunk, so
            // downloadedBytes is a running total for the current attempt.
            ProgressInfo progressInfo = (ProgressInfo) msg.obj;
            ContentDownloadManager.getInstance().onDownloadProgress(progressInfo);
        }
    }

    /**
     * Delivers one DownloadingResult per package task and, like ProgressHandler, first requests a
     * stop if downloads were abandoned.
     */
    private final class PackageDoneHandler extends Handler {
        public PackageDoneHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(shouldStopService()){
                PyLog.logInfo("WOWSC.DownloadService", "ServicePackageDoneHandler: stopSelf");
                stopSelf();
            }

            ContentDownloadManager.DownloadingResult result = (ContentDownloadManager.DownloadingResult) msg.obj;
            ContentDownloadManager.getInstance().onPackageDownloadDone(result);
        }
    }

    /**
     * Runs on the intent looper and reposts itself every second until a timeout fires or a stop is
     * requested.
     */
    private final class TimeoutHandler extends Handler {
        public TimeoutHandler(Looper looper) { super(looper); }

        @Override
        public void handleMessage(Message msg) {
            if(shouldStopService()){
                PyLog.logInfo("WOWSC.DownloadService", "ServiceTimeoutHandler: stopSelf");
                stopSelf();
                return;
            }

            if(!inBackground.get()){
                long elapsedTime = System.currentTimeMillis() - lastActivityTime.get();

                // Worked case: last activity at 1000 ms and a check at 31000 ms gives an elapsed
                // time of 30000, which is at least 30000, so the downloads are abandoned.
                // Returning here ends the check chain, and the next progress or done message
                // triggers stopSelf.
                if(!inBackground.get() && elapsedTime >= 30 * 1000){
                    PyLog.logWarning("WOWSC.DownloadService", "Timeout!");
                    mTimedOut = true;
                    mActivityDestroyed = true;
                    return;
                }
            }
            // Reached in background or when activity was recent; checks again in one second.
            scheduleTimeoutCheck();
        }
    }

    private void scheduleTimeoutCheck(){
        mTimeoutHandler.sendEmptyMessageDelayed(0, 1 * 1000);
    }

    /**
     * True from the moment downloads are abandoned until onDestroy runs, which keeps later
     * messages from calling stopSelf again on a destroyed service.
     */
    private boolean shouldStopService(){
        return mActivityDestroyed && !mServiceDestroyed;
    }

    /**
     * One instance per download attempt, so a reconnect starts counting again from zero.
     */
    public static class ProgressInfo{
        public ProgressInfo(String url){
            this.url = url;
        }
        String url;
        long downloadedBytes = 0;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Both threads carry the same name; one runs intent and timeout handling, the other runs
        // callbacks.
        HandlerThread thread = new HandlerThread("DownloadService", Process.THREAD_PRIORITY_BACKGROUND);
        HandlerThread callbackThread = new HandlerThread("DownloadService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        callbackThread.start();

        // getLooper blocks until the started thread has prepared its looper, so the handlers can
        // be created right away.
        mIntentLooper = thread.getLooper();
        mIntentHandler = new IntentHandler(mIntentLooper);
        mCallbackLooper = callbackThread.getLooper();
        mProgressHandler = new ProgressHandler(mCallbackLooper);
        mPackageDoneHandler = new PackageDoneHandler(mCallbackLooper);
        mTimeoutHandler = new TimeoutHandler(mIntentLooper);
        mPackageDownloadPool = Executors.newFixedThreadPool(4);

        PowerManager powerManager = getSystemService(PowerManager.class);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WOWSC:DownloadService");
        wakeLock.setReferenceCounted(false);

        WifiManager wifiManager = getSystemService(WifiManager.class);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF ,"WOWSC:DownloadService");
        wifiLock.setReferenceCounted(false);

        // The callbacks call mPackageDownloadPool, so the pool must exist before they are
        // registered.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        scheduleTimeoutCheck();
    }

    @Override
    public void onDestroy() {
        PyLog.logInfo("WOWSC.DownloadService","onDestroy");
        // Tasks see this flag at their next check, and getInterruptError then blames the system
        // unless a timeout was recorded.
        mServiceDestroyed = true;

        wakeLock.release();
        wifiLock.release();

        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Running tasks still report through the callback looper, so both loopers quit once the
        // pool has finished them. Quitting the intent looper drops the pending timeout check.
        mIntentHandler.post(() -> {
            mPackageDownloadPool.shutdown();
            try {
                mPackageDownloadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            mCallbackLooper.quitSafely();
            // A plain quit is enough here because nothing posted to this looper needs to run after
            // the pool has drained.
            mIntentLooper.quit();
        });
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Message msg = mIntentHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mIntentHandler.sendMessage(msg);
        wakeLock.acquire();
        wifiLock.acquire();

        return START_NOT_STICKY;
    }

    /**
     * Downloads the files of one package in sequence. It collects a file-path-to-error map and
     * sends it once when run finishes.
     */
    private final class PackageDownloadTask implements Runnable {

        private FileInfo[] files;
        private String revision = "";
        /**
         * Keyed by bare file name, for example "/x/tmp/r5/a.pak" is stored under "a.pak". When two
         * paths share a name, the later one wins.
         */
        private Map<String, String> tmpFiles = new HashMap<String, String>();
        private DownloadingResult result = new DownloadingResult();

        PackageDownloadTask(@NonNull FileInfo[] files, @NonNull String revision, String[] filesInTmp) {
            this.files =  files;
            this.revision = revision;

            for(String file : filesInTmp){
                tmpFiles.put(Paths.get(file).getFileName().toString(), file);
            }
        }

        /**
         * The expected value is a hex string, for example "1a2b" parses to 6699, and is compared
         * with the CRC32 of the file. An interrupt is reported before the file is read.
         */
        private ERROR_CODE checkCrc(String file_crc32, String downloadedFilePath) throws IOException {
            ERROR_CODE result = ERROR_CODE.NONE;
            if (isInterrupted()){
                return getInterruptError();
            }
            long crc32 = computeCrc32(downloadedFilePath);
            long contentListCRC = Long.parseLong(file_crc32, 16);
            if (contentListCRC != crc32) {
                PyLog.logTrace("WOWSC.DownloadService", String.format("ERROR: wrong crc32 for %s (%s != %s)", downloadedFilePath, contentListCRC, crc32));
                result = ERROR_CODE.CRC32_MISMATCH;
            }
            return result;
        }

        /**
         * Precedence is timeout first, then service destruction, then a generic interruption,
         * because a timeout also sets mActivityDestroyed.
         */
        private ERROR_CODE getInterruptError(){
            if(mTimedOut){
                return ERROR_CODE.CONNECTION_ERROR.withDescription("Timeout");
            }else if(mServiceDestroyed){
                return ERROR_CODE.DOWNLOAD_FAILED.withDescription("Service destroyed by the system. Probably caused by lack of resources");
            }else{
                return ERROR_CODE.DOWNLOAD_FAILED.withDescription("Download is interrupted");
            }
        }

        private boolean isInterrupted(){
            // Thread.interrupted clears the thread's interrupt flag, but every path that
            // interrupts the pool also sets one of the volatile flags, so later checks still see
            // the stop.
            return Thread.interrupted() || mActivityDestroyed || mServiceDestroyed;
        }

        private boolean isOutOfSpace(){
            final String filesDir = getFilesDir().getPath();
            StatFs filesDirStats = new StatFs(filesDir);
            // Threshold is 100 MiB, that is 104857600 bytes, free in the files directory.
            return filesDirStats.getAvailableBytes() <= 100* 1024 * 1024;
        }

        /**
         * Makes up to 15 attempts, but only SocketException, UnknownHostException and SSLException
         * lead to another try, after a 2-second pause. Every other outcome returns immediately.
         * Each attempt reopens the destination, so a retry rewrites the file from the start.
         */
        private ERROR_CODE downloadFile(String url, String destFilePath) {
            final int timeOut = 30000;
            final int downloadBufferSize = 1024*1024;
            final int connectionAttempts = 15;
            HttpURLConnection connection = null;
            for (int attemptNumber = 0; attemptNumber < connectionAttempts; attemptNumber++) {
                try {
                    URL urlHandle = new URL(url);
                    connection = (HttpURLConnection) NetworkManager.getInstance().openConnection(urlHandle);
                    // Only the read timeout is set here: a stall of 30 s within one read fails the
                    // download.
                    connection.setReadTimeout(timeOut);
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(destFilePath)) {
                        byte[] buffer = new byte[downloadBufferSize];
                        ProgressInfo progressInfo = new ProgressInfo(url);
                        int len = 0;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            progressInfo.downloadedBytes += len;
                            sendProgress(progressInfo);
                            // Checked after each chunk of up to 1 MiB is written, so a stop is
                            // noticed within one buffer read.
                            if (isInterrupted()){
                                return getInterruptError();
                            }
                            // Every chunk counts as activity, so the timeout only fires after 30 s
                            // with no data while in foreground.
                            lastActivityTime.set(System.currentTimeMillis());
                        }
                    }
                    return ERROR_CODE.NONE;

                } catch (SocketTimeoutException e) {
                    return ERROR_CODE.CONNECTION_ERROR.withDescription("Connection timeout");
                } catch (InterruptedIOException e) {
                    // shutdownNow's interrupt can end a read this way.
                    return getInterruptError();
                }catch (SocketException | UnknownHostException | SSLException e){
                    // network problem: wait and try to reconnect
                    PyLog.logDebug("WOWSC.DownloadService", e.getClass().toString() + ". Trying to reconnect, attempt #" + attemptNumber);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }
                    if (isInterrupted()){
                        return getInterruptError();
                    }
                }catch (Exception e){
                    // Checked first so that a write failure on a full disk is reported as lack of
                    // space rather than as a server error.
                    if(isOutOfSpace()){
                        return ERROR_CODE.NO_SPACE_ERROR.withDescription("No space left on device");
                    }

                    // Null when URL parsing or opening the connection failed before any connection
                    // object was assigned.
                    if (connection == null) {
                        return ERROR_CODE.CONNECTION_ERROR.withDescription("Connection problem: " + e.getMessage());
                    }

                    // An HTTP error status makes getInputStream throw, so the status is read here;
                    // a 404, for example, yields "Server responded with 404".
                    try {
                        PyLog.logDebug("WOWSC.DownloadService", "Server responded with " + connection.getResponseCode() + " " + connection.getHeaderFields());
                        return ERROR_CODE.DOWNLOAD_FAILED.withDescription("Server responded with " + connection.getResponseCode());
                    } catch (IOException e2) {
                        PyLog.logDebug("WOWSC.DownloadService", "HttpURLConnection throws an IOException: " + e2.getMessage());
                        return ERROR_CODE.DOWNLOAD_FAILED.withDescription("HttpURLConnection throws an IOException");
                    }
                }finally {
                    // Runs on every attempt, including early returns, so each connection is closed
                    // before the next try.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
            // Reached only after 15 consecutive retryable network errors, roughly 30 s of pauses
            // in total.
            return ERROR_CODE.CONNECTION_ERROR.withDescription("Timeout");
        }

        /**
         * Tries an atomic replacing move first and falls back to a plain replacing move if the
         * file system refuses atomic moves. On failure it deletes whatever is at the destination
         * and returns MOVING_ERROR.
         */
        private ERROR_CODE moveFile(String from, String to) {
            ERROR_CODE result = ERROR_CODE.NONE;
            try {
                Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                PyLog.logWarning("WOWSC.DownloadService", String.format("file %s moving error: %s", from, ex.getMessage()));
                try {
                    Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex2) {
                    PyLog.logDebug("WOWSC.DownloadService", String.format("file %s moving error: %s", from, ex2.getMessage()));
                    (new File(to)).delete();
                    result = ERROR_CODE.MOVING_ERROR;
                }
            }catch (IOException ex) {
                PyLog.logDebug("WOWSC.DownloadService", String.format("file %s moving error: %s", from, ex.getMessage()));
                (new File(to)).delete();
                result = ERROR_CODE.MOVING_ERROR;
            }
            return result;
        }

        /**
         * Keys are paths in the tmp directory. A failed move overwrites that path's NONE entry in
         * the result with the error.
         */
        private void moveFilesToDest(Map<String, FileInfo> downloadedFiles) {
            for (Map.Entry<String, FileInfo> entry : downloadedFiles.entrySet()) {
                ERROR_CODE result = moveFile(entry.getKey(), entry.getValue().destPath);
                if(result != ERROR_CODE.NONE)
                    setFileError(entry.getKey(), result);
            }
        }

        /**
         * Reads the file in 64 KiB blocks. The result is the unsigned 32-bit CRC held in a long,
         * comparable with the parsed hex value.
         */
        public long computeCrc32(String filePath) throws IOException {
            try (FileInputStream fis = new FileInputStream(filePath)) {
                CRC32 crc =  new CRC32();
                byte[] bytes = new byte[65536];
                int len;
                while ((len = fis.read(bytes)) != -1){
                    crc.update(bytes, 0, len);
                }
                return crc.getValue();
            }
        }

        public void setFileError(String filePath, ERROR_CODE code){
            // Keyed by file path; a later call for the same path overwrites the earlier code.
            result.fileDownloadingInfo.put(filePath, code);
        }

        public void setFileDone(String filePath){
            result.fileDownloadingInfo.put(filePath, ERROR_CODE.NONE);
        }

        public void sendResult(){
            // Called once per task, at the end of run, after any final moves.
            Message message = mPackageDoneHandler.obtainMessage();
            message.obj = result;
            mPackageDoneHandler.sendMessage(message);
        }

        public void sendProgress(ProgressInfo progressInfo){
            Message message = mProgressHandler.obtainMessage();
            message.obj = progressInfo;
            mProgressHandler.sendMessage(message);
        }

        /**
         * For each file, a copy left from an earlier run is reused if it is non-empty and its CRC
         * matches. Otherwise the file is downloaded to a cache temp file, moved into the revision
         * tmp directory and CRC-checked. Files that fail are recorded and skipped, and the loop
         * goes on with the next file.
         */
        @Override
        public void run() {
            Map<String, FileInfo> downloadedFiles = new HashMap<String, FileInfo>();
            for (FileInfo fileInfo : files) {
                // Takes the text after the last slash, for example "maps/a.pak" gives "a.pak". A
                // path with no slash gives lastIndexOf -1, plus one is 0, so the whole string is
                // used.
                String filename = fileInfo.destPath.substring(fileInfo.destPath.lastIndexOf('/') + 1);
                if(tmpFiles.containsKey(filename)){
                    File file = new File(tmpFiles.get(filename));
                    ERROR_CODE code = ERROR_CODE.NONE;
                    PyLog.logInfo("WOWSC.DownloadService", "Found file '" + filename + "' in tmp folder: " + file.getPath());
                    try {
                        // An empty leftover file is treated as a mismatch and deleted.
                        if (file.length() > 0) {
                            code = checkCrc(fileInfo.crc32, file.getPath());
                            if (code == ERROR_CODE.NONE) {
                                // The reused file keeps its listed path, which becomes both the
                                // result key and the source of the final move.
                                setFileDone(file.getPath());
                                downloadedFiles.put(file.getPath(), fileInfo);
                                continue;
                            }
                        } else {
                            code = ERROR_CODE.CRC32_MISMATCH;
                        }
                    } catch (IOException e) {
                        // the file is downloaded again below
                    }
                    // Only a mismatch deletes the leftover. An interrupt code keeps it and falls
                    // through to the interrupt check below.
                    if(code == ERROR_CODE.CRC32_MISMATCH){
                        PyLog.logInfo("WOWSC.DownloadService", "File '" + filename + "' in tmp folder crc32 mismatch");
                        file.delete();
                    }
                }
                // Also creates the revision directory if it is missing.
                File destFile = new File(getTmpDir(revision, true), filename);
                File tmpFile;
                try {
                    // Each download first goes to a fresh temp file in the caches directory, so an
                    // aborted transfer never leaves a partial file under the tmp directory.
                    // File.createTempFile needs a prefix of at least three characters, so short
                    // names such as "a" get one.
                    tmpFile = File.createTempFile("tmp" + filename, ".temp", getCachesDir());
                } catch(IOException e){
                    ERROR_CODE result;
                    if(isOutOfSpace()){
                        result = ERROR_CODE.NO_SPACE_ERROR.withDescription("No space left on device");
                    }else{
                        result = ERROR_CODE.IO_ERROR;
                    }

                    setFileError(destFile.getPath(), result);
                    continue;
                }

                // Checked before any network work, so queued tasks after a stop record an error
                // per file without connecting.
                if(isInterrupted()){
                    setFileError(destFile.getPath(), getInterruptError());
                    continue;
                }

                ERROR_CODE result = downloadFile(fileInfo.sourceUrl, tmpFile.getPath());
                if(result != ERROR_CODE.NONE){
                    setFileError(destFile.getPath(), result);
                    continue;
                }

                // Moves the temp file from the cache directory into the revision tmp directory,
                // replacing any older copy there.
                result = moveFile(tmpFile.getPath(), destFile.getPath());
                if(result != ERROR_CODE.NONE){
                    setFileError(destFile.getPath(), result);
                    tmpFile.delete();
                    continue;
                }

                tmpFile.delete();

                ERROR_CODE crc32Result;

                // Checked after the move, so a file that fails verification stays in the tmp
                // directory, with its error recorded.
                try {
                    crc32Result = checkCrc(fileInfo.crc32, destFile.getPath());
                } catch (IOException e) {
                    crc32Result = ERROR_CODE.CRC32_MISMATCH;
                    setFileError(destFile.getPath(), crc32Result);
                    continue;
                }

                if (crc32Result != ERROR_CODE.NONE)
                    setFileError(destFile.getPath(), crc32Result);
                else {
                    setFileDone(destFile.getPath());
                    downloadedFiles.put(destFile.getPath(), fileInfo);
                }
            }

            // All or nothing: with 3 files and 2 successes nothing is moved to its destination,
            // but the result with every file's code is still sent.
            if(downloadedFiles.size() == files.length)
                moveFilesToDest(downloadedFiles);
            sendResult();
        }
    }
}
