/*
 * Downloads one media file, plus an optional separate audio track, on an AsyncTask thread into
 * fixed incomplete-file paths of a disk bank picked by the media package. doInBackground fills in
 * missing URLs from the server API, opens both connections to sum their Content-Length, requests a
 * bank of that size, then streams audio first and video second while reporting progress.
 * cancelAndFreeResources only sets a flag that the copy loop polls. The outcome, or null when
 * cancelled, goes to onDownloadComplete, and the AsyncTask result itself is always null.
 */
package media.topaz.core.media.downloaders;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import media.topaz.core.data.DiskBank;
import media.topaz.core.data.FileStatus;
import media.topaz.core.data.GetMediaFileUrlsResponse;
import media.topaz.core.media.MediaPackageThreadSafe;

public class AsyncTaskDownloader extends AsyncTask<DownloadParams, Void, DownloadResult> implements Downloader {

    private static final String TAG = "AsyncTaskDownloader";
    private MediaPackageThreadSafe mediaPackage;
    /**
     * Set on the caller's thread and read by the background loop; volatile makes the change
     * visible there.
     */
    private volatile boolean cancelled = false;
    /**
     * Sum of both Content-Length values, -1 until measured; it is the total in every progress
     * report and appears in error messages.
     */
    private long downloadSize = -1;
    /**
     * Counts both files together, so progress runs from 0 to downloadSize across audio and then
     * video.
     */
    private long bytesRead = 0;
    /**
     * Byte count at the last progress report; -1 means none has been sent yet, so the first chunk
     * always reports.
     */
    private long lastTrigger = -1;
    private DownloadParams params;

    private AsyncTaskDownloader(MediaPackageThreadSafe mediaPackage) {
        this.mediaPackage = mediaPackage;
    }

    public static Downloader start(MediaPackageThreadSafe mediaPackage, DownloadParams params) {
        AsyncTaskDownloader mediaDownloader = new AsyncTaskDownloader(mediaPackage);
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

        // Only the first parameter is used, and its URL fields are filled in below when missing.
        this.params = params[0];
        final DownloadResult result = new DownloadResult();
        result.fileId = this.params.fileId;

        // The incomplete names are fixed per bank, so leftovers from an earlier run are removed
        // from every bank first.
        cleanIncompleteDownloads();

        try {
            if (this.params.url == null) {
                final GetMediaFileUrlsResponse res = mediaPackage.getServerApi().getMediaFileUrls(this.params.fileId);
                this.params.url = res.url;
                this.params.audioUrl = res.audioUrl;
            }

            mediaPackage.onDownloadProgress(this.params.fileId, 1, 0);

            final SmartHttpConnection videoConn = new SmartHttpConnection(this.params.url);

            final SmartHttpConnection audioConn = params[0].audioUrl != null ?
                    new SmartHttpConnection(params[0].audioUrl) :
                    null;

            try {
                // For example, 50,000,000 video bytes plus 2,000,000 audio bytes asks the bank for
                // 52,000,000.
                downloadSize = videoConn.getContentLength() +
                        (audioConn != null ? audioConn.getContentLength() : 0);
                result.size = downloadSize;
                Log.d("Files_lifecycle", "Asking bank for " + this.params.fileId + " of " + downloadSize + " bytes");
                bank = mediaPackage.getBankToSave(downloadSize);

                if (bank == null) {
                    Log.d("Files_lifecycle", "Setting no disk for " + this.params.fileId);
                    result.status = FileStatus.noDisk;
                } else {
                    result.bankId = bank.getId();

                    boolean ok = true;
                    // Audio goes first; if it is cancelled, ok stays false and the video is never
                    // fetched.
                    if (audioConn != null) {
                        result.localAudioPath = getIncompleteAudioFileName(bank);
                        ok = downloadFile(audioConn, result.localAudioPath);
                    }

                    if (ok) {
                        result.localPath = getIncompleteVideoFileName(bank);
                        ok = downloadFile(videoConn, result.localPath);
                    }

                    if (ok) {
                        result.status = FileStatus.downloaded;
                    } else {
                        // Only cancellation leads here; localPath is still null when the audio
                        // step stopped.
                        if (result.localPath != null)
                            deleteOwnFile(result.localPath);
                        if (result.localAudioPath != null)
                            deleteOwnFile(result.localAudioPath);
                    }
                }
            } finally {
                // downloadFile already closed them; close nulls its fields, so this second call
                // does nothing.
                videoConn.close();
                if (audioConn != null) audioConn.close();
            }
        } catch (IOException | MediaRuntimeException e) {
            result.status = FileStatus.failed;
            result.errorMessage =
                    e.toString()
                    + " fileId=" + this.params.fileId
                    + " size=" + downloadSize + " selectedBank=" + (bank != null ? bank.getId() : "NULL");
            Log.e(TAG, e.toString());
            e.printStackTrace();
            cleanIncompleteDownloads();
        }

        // A cancelled download reports no result, only its end, so the queue can go on.
        // mediaPackage is dropped in every case, so the task keeps no reference after finishing.
        mediaPackage.onDownloadComplete(cancelled ? null : result);
        mediaPackage = null;

        return null;
    }

    private boolean downloadFile(SmartHttpConnection conn, String newFileName)
            throws IOException {
        OutputStream outputStream = null;
        try {
            if (cancelled)
                return false;
            outputStream = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024 * 1024];
            while (true) {
                int read = conn.read(buffer);
                if (read == -1) {
                    // A final report at end of stream covers bytes that are still under the 100 KB
                    // threshold.
                    mediaPackage.onDownloadProgress(this.params.fileId, downloadSize, bytesRead);
                    lastTrigger = bytesRead;
                    break;
                }

                // Polled between reads: the chunk just read is dropped, and the caller deletes the
                // partial file.
                if (cancelled) {
                    return false;
                }

                outputStream.write(buffer, 0, read);
                bytesRead += read;

                // each 100KB trigger progress
                if (lastTrigger == -1 || lastTrigger < bytesRead - 1024 * 100) {
                    mediaPackage.onDownloadProgress(this.params.fileId, downloadSize, bytesRead);
                    lastTrigger = bytesRead;
                }
            }

            return true;
        } finally {
            if (outputStream != null)
                outputStream.close();
            conn.close();
        }
    }

    private String getIncompleteVideoFileName(DiskBank bank) {
        return bank.getPath() + "/incomplete";
    }

    private String getIncompleteAudioFileName(DiskBank bank) {
        return bank.getPath() + "/incomplete-audio";
    }

    private void cleanIncompleteDownloads() {
        for (DiskBank b : mediaPackage.queueGetBanks()) {
            deleteOwnFile(getIncompleteVideoFileName(b));
            deleteOwnFile(getIncompleteAudioFileName(b));
        }
    }

    private void deleteOwnFile(String fileName) {
        File f = new File(fileName);
        // A missing file is not an error; the boolean result of delete is ignored, and only a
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
