/*
 * Handles the same download as AsyncTaskDownloader but hands the transfer to the FileDownloader
 * library. doInBackground fills in missing URLs, measures each URL's length with a separate
 * request, picks a bank of the summed size, queues one library task per URL and returns at once.
 * The rest happens in listener callbacks on the library's threads. A set of unfinished tasks,
 * shared by both listeners and guarded by its own lock, decides which callback is last, and that
 * one calls endDownload. Both early exits in doInBackground also call endDownload, which reports
 * to the media package and then drops it.
 */
package media.topaz.core.media.downloaders;

import android.os.AsyncTask;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import media.topaz.core.data.DiskBank;
import media.topaz.core.data.FileStatus;
import media.topaz.core.data.GetMediaFileUrlsResponse;
import media.topaz.core.media.MediaPackageThreadSafe;

public class DmDownloader extends AsyncTask<DownloadParams, Void, DownloadResult> implements Downloader {

    private static final String TAG = "DmDownloader";
    private MediaPackageThreadSafe mediaPackage;
    /**
     * Set from the caller's thread and read in the library callbacks, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Sum of both lengths, -1 until measured; it is used only in result.size and in error
     * messages.
     */
    private long downloadSize = -1;
    private DownloadParams params;
    /**
     * Every task of this download, finished or not, for the combined progress.
     */
    private final List<BaseDownloadTask> allTasks = new ArrayList<>();

    private DmDownloader(MediaPackageThreadSafe mediaPackage) {
        this.mediaPackage = mediaPackage;
        // Initialises the library with the package's context on every construction, before any
        // task is created.
        FileDownloader.setup(mediaPackage.getContext());
    }

    public static Downloader start(MediaPackageThreadSafe mediaPackage, DownloadParams params) {
        DmDownloader mediaDownloader = new DmDownloader(mediaPackage);
        mediaDownloader.execute(params);
        return mediaDownloader;
    }

    @Override
    public void cancelAndFreeResources() {
        cancelled = true;
    }

    @Override
    protected DownloadResult doInBackground(DownloadParams... params) {
        DiskBank bank = null;

        this.params = params[0];
        final DownloadResult result = new DownloadResult();
        result.fileId = this.params.fileId;

        cleanIncompleteDownloads();

        try {
            if (this.params.url == null) {
                final GetMediaFileUrlsResponse res = mediaPackage.getServerApi().getMediaFileUrls(this.params.fileId);
                this.params.url = res.url;
                this.params.audioUrl = res.audioUrl;
            }

            // Each getContentLength call is its own GET request, closed after the headers, so the
            // transfer itself opens every URL again.
            result.size = downloadSize = SmartHttpConnection.getContentLength(this.params.url)
                    + (this.params.audioUrl != null ? SmartHttpConnection.getContentLength(this.params.audioUrl) : 0);
            Log.d("Files_lifecycle", "Asking bank for " + this.params.fileId + " of " + downloadSize + " bytes");
            bank = mediaPackage.getBankToSave(downloadSize);

            if (bank == null) {
                Log.d("Files_lifecycle", "Setting no disk for " + this.params.fileId);
                result.status = FileStatus.noDisk;
                // Reports the end before returning, since no listener exists yet to do it.
                endDownload(result);
                return null;
            }

            result.bankId = bank.getId();
            // Marks the tasks as queued; completed turns this into downloaded only if no error has
            // set failed in the meantime.
            result.status = FileStatus.willDownload;

            // Shared by the listeners of both tasks. It holds the unfinished tasks, and the
            // download ends when it becomes empty. The listeners run on another thread, so they
            // lock it, and wait until both tasks are in.
            final HashSet<BaseDownloadTask> tasks = new HashSet<>();

            result.localPath = getIncompleteVideoFileName(bank);
            synchronized (tasks) {
                addToDownloadManager(this.params.url, result.localPath, bank.getId(), result, tasks);
                if (this.params.audioUrl != null) {
                    result.localAudioPath = getIncompleteAudioFileName(bank);
                    addToDownloadManager(this.params.audioUrl, result.localAudioPath, bank.getId(), result, tasks);
                }
            }
        } catch (IOException | MediaRuntimeException e) {
            // Failures while resolving URLs, measuring lengths or picking a bank end the download
            // here, with no task queued.
            endFailed(result, e, bank != null ? bank.getId() : "NULL");
            endDownload(result);
            return null;
        }

        // Tasks may still be running; the result reaches the media package later, through
        // endDownload in a listener.
        return null;
    }

    /**
     * Called once per failing task, so with two failures the message of the later one remains; it
     * also deletes the incomplete files in every bank.
     */
    private void endFailed(DownloadResult result, Throwable e, String selectedBank) {
        result.status = FileStatus.failed;
        result.errorMessage =
                e.toString()
                        + " fileId=" + params.fileId
                        + " size=" + downloadSize + " selectedBank=" + selectedBank;
        Log.e(TAG, e.toString());
        e.printStackTrace();
        cleanIncompleteDownloads();
    }

    /**
     * Meant as the final step of a download: mediaPackage is null afterwards. A cancelled download
     * reports no result, only its end.
     */
    private void endDownload(DownloadResult result) {
        mediaPackage.onDownloadComplete(cancelled ? null : result);
        mediaPackage = null;
    }

    private void addToDownloadManager(String url, String path, final String bankId,
                                      final DownloadResult result, final HashSet<BaseDownloadTask> tasks) {

        // Drops FileDownloader's stored task records before the first task is created. Clearing
        // pauses every running task, so it must not run again once the video task has started.
        if (tasks.isEmpty())
            FileDownloader.getImpl().clearAllTaskData();

        final BaseDownloadTask task = FileDownloader.getImpl().create(url);
        // Both adds run inside the caller's lock on tasks, which progress also takes before it
        // reads allTasks.
        tasks.add(task);
        allTasks.add(task);

        // Forced re-download writes the path afresh even if a file is already there, and progress
        // callbacks come at most every 1500 ms.
        task.setPath(path)
                .setForceReDownload(true)
                .setCallbackProgressMinInterval(1500)
                .addHeader("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7")
                .addHeader("Accept-Language: en-us,en;q=0.5")
                .addHeader("Accept-Encoding: gzip, deflate")
                .addHeader("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .addHeader("User-Agent: Mozilla/5.0 (X11; Linux x86_64; rv:10.0) Gecko/20150101 Firefox/47.0 (Chrome)")
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // report the combined progress of all tasks of this download
                        long soFar = 0;
                        long total = 0;
                        // Sums every task, so a completed one still counts.
                        synchronized (tasks) {
                            for (BaseDownloadTask t : allTasks) {
                                soFar += t.getLargeFileSoFarBytes();
                                total += t.getLargeFileTotalBytes();
                            }
                        }
                        // Example: video at 80 of 100 MB and finished audio at 10 of 10 MB report
                        // 90 of 110 MB.
                        mediaPackage.onDownloadProgress(params.fileId, total, soFar);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Only the callback that empties the set goes on, so with two tasks the
                        // first to finish returns here.
                        synchronized (tasks) {
                            tasks.remove(task);
                            if (!tasks.isEmpty()) return;
                        }

                        // If the other task failed first, status is already failed and is left as
                        // it is.
                        if (result.status == FileStatus.willDownload) {
                            result.status = FileStatus.downloaded;
                        }
                        // A cancelled download still runs to completion. Its files are then
                        // deleted and no result is reported.
                        if (cancelled) {
                            if (result.localPath != null)
                                deleteOwnFile(result.localPath);
                            if (result.localAudioPath != null)
                                deleteOwnFile(result.localAudioPath);
                        }
                        endDownload(result);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Records the failure at once but reports only when no task is left; if
                        // one task fails and the other completes later, the completed callback
                        // reports the failed status.
                        boolean last;
                        synchronized (tasks) {
                            tasks.remove(task);
                            last = tasks.isEmpty();
                        }
                        endFailed(result, e, bankId);
                        if (!last) return;
                        endDownload(result);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }

    private String getIncompleteVideoFileName(DiskBank bank) {
        // Same fixed name as in AsyncTaskDownloader, so both downloaders use the same incomplete
        // paths per bank.
        return bank.getPath() + "/incomplete";
    }

    private String getIncompleteAudioFileName(DiskBank bank) {
        return bank.getPath() + "/incomplete-audio";
    }

    private void cleanIncompleteDownloads() {
        // Walks every bank, not only the chosen one, and deletes both incomplete names in each.
        for (DiskBank b : mediaPackage.queueGetBanks()) {
            deleteOwnFile(getIncompleteVideoFileName(b));
            deleteOwnFile(getIncompleteAudioFileName(b));
        }
    }

    private void deleteOwnFile(String fileName) {
        File f = new File(fileName);
        // A missing file is skipped; the boolean result of delete is ignored, and only a
        // SecurityException is logged.
        if (!f.exists())
            return;
        try {
            f.delete();
        } catch (SecurityException ignored) {
            Log.e(TAG, "Cannot delete own file " + fileName);
        }
    }
}
