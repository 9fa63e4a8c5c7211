/*
 * Serves as the single entry point for the UI, downloaders and storage tracking, wiring
 * StorageTracker, PhysicalFilesManager, DownloadQueue and MediaFilesManager together. The managers
 * do no locking, so they are reached through methods that synchronize on this instance, one thread
 * at a time. Nested calls, such as a queue start calling onDownloadBegin, re-enter the same
 * monitor. Events reach the web app through a weak reference, so this object does not keep it
 * alive and events stop once it is collected.
 */
package media.topaz.core.media;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import media.topaz.core.core.ServerApiThreadSafe;
import media.topaz.core.core.WebAppFeatures;
import media.topaz.core.data.DiskBank;
import media.topaz.core.data.MediaFile;
import media.topaz.core.media.downloaders.DownloadResult;

public class MediaPackageThreadSafe implements StorageTrackerEvents {
    private WeakReference<WebAppFeatures> webAppFeatures = new WeakReference<>(null);

    private Context context;
    private ServerApiThreadSafe serverApi;

    private StorageTracker storageTracker;
    private PhysicalFilesManager physicalFilesManager;
    private DownloadQueue downloadQueue;
    private MediaFilesManager mediaFilesManager;

    public MediaPackageThreadSafe(Context context, WebAppFeatures webAppFeatures) {
        this.storageTracker = new StorageTracker(context, this);
        this.physicalFilesManager = new PhysicalFilesManager(context, this, storageTracker);
        this.downloadQueue = new DownloadQueue(this);
        this.mediaFilesManager = new MediaFilesManager(this, physicalFilesManager, downloadQueue);

        // init runs before context, the web app reference and serverApi are assigned. Any event it
        // raises therefore finds the reference empty and is dropped.
        physicalFilesManager.init();

        this.context = context;
        this.webAppFeatures = new WeakReference<>(webAppFeatures);
        this.serverApi = webAppFeatures.getServerApi();
    }

    // todo: refactor
    public Context getContext() {
        return context;
    }
    public class MediaFilePaths {
        public String videoPath;
        public String audioPath;
    }
    /**
     * The id must belong to an existing record, since the looked-up record is dereferenced without
     * a check.
     */
    public synchronized MediaFilePaths getMediaFilePaths(String fileId) {
        MediaFile mediaFile = mediaFilesManager.get(fileId);

        MediaFilePaths mediaFilePaths = new MediaFilePaths();
        mediaFilePaths.videoPath = physicalFilesManager.getLocalPath(mediaFile.getMainPhysicalFileId());
        mediaFilePaths.audioPath = (mediaFile.hasSeparateAudio() ? physicalFilesManager.getLocalPath(mediaFile.getAudioFileId()) : null);

        return mediaFilePaths;
    }
    public synchronized InputStream openFileByUrl(String fileUrl) {
        return physicalFilesManager.openFileByUrl(fileUrl);
    }


    // ---------------------------------
    // ui

    public synchronized Collection<DiskBank> queueGetBanks() {
        // Copies the banks so callers iterate a snapshot rather than the tracker's collection.
        return new ArrayList<>(storageTracker.getBanks());
    }

    public synchronized boolean onStorageChanged(boolean added, String path) {
        return storageTracker.onStorageChanged(added, path);
    }


    public synchronized Collection<MediaFile> queueGetList() {
        return mediaFilesManager.getAll();
    }
    public synchronized MediaFile queueGetFile(String id) {
        return mediaFilesManager.get(id);
    }
    public synchronized void queueAddFile(String id, String sourceUrl, String sourceAudioUrl) {
        mediaFilesManager.add(id, sourceUrl, sourceAudioUrl);
    }
    public synchronized void queueRemoveFile(String id) {
        mediaFilesManager.remove(id);
    }
    public synchronized void queueWipeDiskBanks() {
        mediaFilesManager.wipeBanksAndFitQuotas();
    }

    // ---------------------------------
    // model <-> ui
    synchronized void triggerApiEvent(String eventName, Object event) {
        WebAppFeatures features = webAppFeatures.get();
        if (features != null) {
            features.triggerApiEvent(eventName, event);
        }
    }
    /**
     * Not synchronized, as serverApi is only assigned in the constructor.
     */
    public ServerApiThreadSafe getServerApi() {
        return serverApi;
    }

    // ---------------------------------
    // model <-> storage
    public synchronized DiskBank getBankToSave(long toSaveSize) {
        return physicalFilesManager.getBankToSave(toSaveSize);
    }

    // ---------------------------------
    // model <-> by-file download
    synchronized void onDownloadBegin(String fileId) {
        mediaFilesManager.onDownloadBegin(fileId);
    }
    public synchronized void onDownloadProgress(String fileId, long totalSize, long downloadProgress) {
        mediaFilesManager.onDownloadProgress(fileId, totalSize, downloadProgress);
    }
    /**
     * downloadResult is null for a cancelled download, which changes no record.
     */
    public synchronized void onDownloadComplete(DownloadResult downloadResult) {
        // The queue advances first, even for a cancelled download. The next file's onDownloadBegin
        // therefore runs, within this same lock, before the finished file's status is applied.
        downloadQueue.onDownloadComplete(); // next in queue
        if (downloadResult != null)
            mediaFilesManager.onDownloadComplete(downloadResult);
    }

    // ---------------------------------
    // storage detects

    @Override
    public synchronized void onDiskBanksChanged() {
        physicalFilesManager.onDiskBanksChanged();
    }


    /**
     * Storage scan callbacks pass physical ids with suffix, and MediaFilesManager maps them back
     * to media ids.
     */
    synchronized void onFileFound(String physicalFileId) {
        mediaFilesManager.onFileFound(physicalFileId);
    }
    synchronized void onFileLost(String physicalFileId) {
        mediaFilesManager.onFileLost(physicalFileId);
    }
    synchronized void onHasNewSpaceToTryAgain() {
        mediaFilesManager.onHasNewSpaceToTryAgain();
    }
}
