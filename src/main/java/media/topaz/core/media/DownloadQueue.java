/*
 * Runs downloads one at a time in first-in, first-out order. add records parameters in tasks and
 * appends the id to queue. goDownload starts the head only when no download is running.
 * onDownloadComplete clears the running slot and starts the next, and cancel drops an entry and
 * stops it if it is running. Nothing here locks, so callers reach it through
 * MediaPackageThreadSafe's synchronized methods.
 */
package media.topaz.core.media;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import media.topaz.core.media.downloaders.DownloadParams;
import media.topaz.core.media.downloaders.Downloader;

class DownloadQueue  {
    private static final String TAG = "DownloadQueue";
    private MediaPackageThreadSafe mediaPackage;

    /**
     * tasks keeps parameters for waiting ids and for the running one, while queue holds only the
     * waiting ids because goDownload polls the running id off it.
     */
    private LinkedHashMap<String, DownloadParams> tasks = new LinkedHashMap<>();
    private LinkedList<String> queue = new LinkedList<>();
    private String currentFileId;
    private Downloader currentTask;

    DownloadQueue(MediaPackageThreadSafe mediaPackage) {
        this.mediaPackage = mediaPackage;
    }

    // ---------------------------------
    // queue interface
    void add(String fileId, String url, String audioUrl) {
        // A running id is still in tasks, so adding it again only swaps its URLs and does not
        // queue a second download.
        if (!tasks.containsKey(fileId)) {
            // new
            Log.d("Files_lifecycle", "Queued " + fileId);

            DownloadParams downloadParams = new DownloadParams();
            downloadParams.fileId = fileId;
            downloadParams.url = url;
            downloadParams.audioUrl = audioUrl;

            tasks.put(fileId, downloadParams);
            queue.add(fileId);

            goDownload();
        } else {
            // already queued
            Log.d("Files_lifecycle", "Queued again " + fileId);

            DownloadParams downloadParams = tasks.get(fileId);
            downloadParams.url = url;
            downloadParams.audioUrl = audioUrl;
        }
    }
    void cancel(String fileId) {
        Log.d("Files_lifecycle", (queue.contains(fileId) ? "Dequeued " : "Cancelling not queued ") + fileId);
        queue.remove(fileId);
        tasks.remove(fileId);

        // currentTask is set and cleared together with currentFileId, so it is non-null here. The
        // slot itself frees only when onDownloadComplete is called.
        if (fileId.equals(currentFileId)) {
            currentTask.cancelAndFreeResources();
        }
    }

    private void goDownload() {
        if (currentFileId == null) {
            String fileId = queue.poll();
            if (fileId != null) {
                currentFileId = fileId;
                // The package is passed to the downloader so it can report progress and completion
                // back through it.
                currentTask = tasks.get(fileId).start(mediaPackage);
                mediaPackage.onDownloadBegin(fileId);
            }
        }
    }
    void onDownloadComplete() {
        // The finished file leaves tasks, unless it was cancelled and queued anew meanwhile.
        if (!queue.contains(currentFileId))
            tasks.remove(currentFileId);
        currentFileId = null;
        currentTask = null;
        goDownload();
    }

}
