/*
 * Keeps the media records the UI works with and links them to physical storage and the download
 * queue. add reuses files already on disk or queues a download. Storage callbacks (found, lost,
 * more space) move records between downloaded and willDownload, and download callbacks store
 * results through PhysicalFilesManager. Any status or message change goes out as a
 * queueFileStatusUpdate event through the package. Physical ids are the media id plus a kind
 * suffix, which getMediaIdFromPhysicalId strips again.
 */
package media.topaz.core.media;

import android.util.Log;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import media.topaz.core.data.FileStatus;
import media.topaz.core.data.MediaFile;
import media.topaz.core.data.PhysicalFileKind;
import media.topaz.core.media.downloaders.DownloadResult;

class MediaFilesManager {
    private static final String TAG = "MediaFilesManager";

    private MediaPackageThreadSafe mediaPackage;

    private Map<String, MediaFile> fileRecords = new LinkedHashMap<>();
    private PhysicalFilesManager physicalFilesManager;
    private DownloadQueue downloadQueue;

    MediaFilesManager(MediaPackageThreadSafe mediaPackage, PhysicalFilesManager physicalFilesManager, DownloadQueue downloadQueue) {
        this.mediaPackage = mediaPackage;
        this.physicalFilesManager = physicalFilesManager;
        this.downloadQueue = downloadQueue;
    }

    /**
     * Digit-only ids keep the last character of a physical id free for the kind suffix, so "42v"
     * cannot be confused with an item id.
     */
    private static final Pattern allowedIdPattern = Pattern.compile("^\\d+$");

    // ---------------------------------
    // queue
    public void add(String id, String sourceUrl, String sourceAudioUrl) {
        if (!allowedIdPattern.matcher(id).find()) {
            throw new InvalidParameterException("Passed invalid MediaFile");
        }

        // A duplicate id is ignored entirely, so its source URLs are not updated.
        MediaFile existingMediaFile = fileRecords.get(id);
        if (existingMediaFile == null) {
            MediaFile mediaFile = new MediaFile(id, sourceUrl, sourceAudioUrl,null, FileStatus.willDownload);
            if (detectExistingPhysicalFiles(mediaFile)) {
                // already in physical storage
                mediaFile.setStatus(FileStatus.downloaded);

                Log.d("Files_lifecycle", "Used " + mediaFile.getId());
            } else {
                Log.d("Files_lifecycle", "Will be queued " + mediaFile.getId());
            }
            // The record is stored before queueing because downloadQueue.add may start at once and
            // call back onDownloadBegin, which looks the record up to mark it nowDownloading.
            fileRecords.put(mediaFile.getId(), mediaFile);
            if (mediaFile.getStatus() == FileStatus.willDownload) {
                downloadQueue.add(mediaFile.getId(), mediaFile.getSourceUrl(), mediaFile.getSourceAudioUrl());
            }
        }
    }

    private boolean detectExistingPhysicalFiles(MediaFile mediaFile) {
        // A single file under the bare id wins. Otherwise both the "v" and "a" files must exist,
        // and a video part alone counts as not present.
        PhysicalFilesManager.FileInfo mainFileInfo = physicalFilesManager.describeFile(getPhysicalFileId(mediaFile.getId(), PhysicalFileKind.SINGLE));
        if (mainFileInfo != null) {
            // single file
            mediaFile.setSize(mainFileInfo.size);
            mediaFile.setLocalUrls(mainFileInfo.localUrl, null);

            return true;
        } else {
            // video+audio
            PhysicalFilesManager.FileInfo videoFileInfo = physicalFilesManager.describeFile(getPhysicalFileId(mediaFile.getId(), PhysicalFileKind.VIDEO));
            if (videoFileInfo != null) {

                PhysicalFilesManager.FileInfo audioFileInfo = physicalFilesManager.describeFile(getPhysicalFileId(mediaFile.getId(), PhysicalFileKind.AUDIO));
                if (audioFileInfo != null) {
                    // Example: a 90 MB video part and a 10 MB audio part give a size of 100 MB.
                    mediaFile.setSize(videoFileInfo.size + audioFileInfo.size);
                    mediaFile.setLocalUrls(videoFileInfo.localUrl, audioFileInfo.localUrl);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The values view is backed by fileRecords, so later adds and removes show through it.
     */
    public Collection<MediaFile> getAll() {
        // todo: make copy
        return fileRecords.values();
    }
    public MediaFile get(String id) {
        return fileRecords.get(id);
    }
    public void remove(String id) {
        MediaFile mediaFile = fileRecords.get(id);
        if (mediaFile != null) {
            // Removing the record first makes a later onDownloadComplete for this id return early.
            // The ids released follow the local audio URL, so a never-downloaded item releases
            // only the bare id.
            fileRecords.remove(id);
            downloadQueue.cancel(id);
            physicalFilesManager.releaseFile(mediaFile.getMainPhysicalFileId(), mediaFile.getAudioFileId());
        }
    }
    private void updateFileStatus(MediaFile mediaFile, FileStatus newStatus, String newMessage) {
        // An event is sent only on a real change, and a null message is compared safely. Example:
        // same status with message "x" changing to null still fires.
        if (mediaFile.getStatus() != newStatus || (newMessage == null ? mediaFile.getErrorMessage() != null : !newMessage.equals(mediaFile.getErrorMessage()))) {
            mediaFile.setStatus(newStatus);
            mediaFile.setErrorMessage(newMessage);

            mediaPackage.triggerApiEvent("queueFileStatusUpdate", mediaFile);
        }
    }
    private void updateFileStatus(MediaFile mediaFile, FileStatus newStatus) {
        updateFileStatus(mediaFile, newStatus, null);
    }

    public void wipeBanksAndFitQuotas() {
        // Each record yields at most two physical ids. Example: three records with one split give
        // 4 ids in an array of 6, and copyOf trims it to 4.
        int totalPhysicalFiles = fileRecords.size() * 2;
        int i = 0;
        String fileIds[] = new String[totalPhysicalFiles];
        for (MediaFile fileRecord : fileRecords.values()) {
            fileIds[i] = fileRecord.getMainPhysicalFileId();
            i++;
            if (fileRecord.hasSeparateAudio()) {
                fileIds[i] = fileRecord.getAudioFileId();
                i++;
            }
        }
        fileIds = Arrays.copyOf(fileIds, i); // remove empty ones

        physicalFilesManager.wipeBanksAndFitQuotas(fileIds);
    }

    // ---------------------------------
    // tools
    private String getMediaIdFromPhysicalId(String physicalFileId) {
        // Example: "42v" strips the one-character "v" to give "42", while "42" strips the empty
        // SINGLE suffix and stays "42".
        return physicalFileId.substring(0, physicalFileId.length() - PhysicalFileKind.getSuffix(PhysicalFileKind.detectByFileId(physicalFileId)).length());
    }

    // ---------------------------------
    // when physical storage is refreshed
    public void onFileFound(String physicalFileId) {
        String fileId = getMediaIdFromPhysicalId(physicalFileId);
        MediaFile mediaFile = fileRecords.get(fileId);
        // Every part of the item must be on disk before it counts. Cancelling the queue entry also
        // stops the download if this id is the running one.
        if (mediaFile != null && mediaFile.getStatus() != FileStatus.downloaded) {
            if (detectExistingPhysicalFiles(mediaFile)) {
                downloadQueue.cancel(fileId);
                updateFileStatus(mediaFile, FileStatus.downloaded);
            }
        }
    }
    public void onFileLost(String physicalFileId) {
        String fileId = getMediaIdFromPhysicalId(physicalFileId);
        MediaFile mediaFile = fileRecords.get(fileId);
        if (mediaFile != null) {
            // Losing either part of a split item sends the whole item back to willDownload and
            // into the queue.
            if (mediaFile.getStatus() != FileStatus.willDownload) {
                updateFileStatus(mediaFile, FileStatus.willDownload);
                downloadQueue.add(fileId, mediaFile.getSourceUrl(), mediaFile.getSourceAudioUrl());
            }
        }
    }
    public void onHasNewSpaceToTryAgain() {
        // on files, for which has been "No disk" error
        for (MediaFile fileRecord : fileRecords.values()) {
            // Status stays noDisk until the download begins. Ids already waiting are not
            // duplicated, because DownloadQueue.add only updates them.
            if (fileRecord.getStatus() == FileStatus.noDisk) {
                downloadQueue.add(fileRecord.getId(), fileRecord.getSourceUrl(), fileRecord.getSourceAudioUrl());
            }
        }
    }

    // ---------------------------------
    // on file download stages
    public void onDownloadBegin(String fileId) {
        MediaFile mediaFile = fileRecords.get(fileId);
        if (mediaFile != null) {
            updateFileStatus(mediaFile, FileStatus.nowDownloading);
        }
    }
    public void onDownloadProgress(String fileId, long totalSize, long downloadProgress) {
        MediaFile mediaFile = fileRecords.get(fileId);
        if (mediaFile != null) {
            // Progress is kept only while downloading, and every call sends an event without the
            // change check used for status.
            if (mediaFile.getStatus() == FileStatus.nowDownloading) {
                mediaFile.setSize(totalSize);
                mediaFile.setDownloadProgress(downloadProgress);

                mediaPackage.triggerApiEvent("queueFileStatusUpdate", mediaFile); // todo: specify
            }
        }
    }
    private String getPhysicalFileId(String fileId, PhysicalFileKind physicalFileKind) {
        return fileId + PhysicalFileKind.getSuffix(physicalFileKind);
    }
    public void onDownloadComplete(DownloadResult downloadResult) {
        // A record removed while its download ran is ignored here.
        MediaFile mediaFile = fileRecords.get(downloadResult.fileId);
        if (mediaFile == null) {
            return;
        }
        if (downloadResult.status == FileStatus.downloaded) {
            if (downloadResult.localAudioPath != null) {
                // Both parts of a split download are accepted into the same bank reported by the
                // downloader.
                String localPath = physicalFilesManager.acceptFile(downloadResult.bankId, getPhysicalFileId(downloadResult.fileId, PhysicalFileKind.VIDEO), downloadResult.localPath);
                String localAudioPath = physicalFilesManager.acceptFile(downloadResult.bankId, getPhysicalFileId(downloadResult.fileId, PhysicalFileKind.AUDIO), downloadResult.localAudioPath);
                mediaFile.setLocalUrls(localPath, localAudioPath);
            } else {
                String localPath = physicalFilesManager.acceptFile(downloadResult.bankId, getPhysicalFileId(downloadResult.fileId, PhysicalFileKind.SINGLE), downloadResult.localPath);
                mediaFile.setLocalUrls(localPath, null);
            }
        }

        // Size is taken from the result whatever its status.
        mediaFile.setSize(downloadResult.size);

        Log.d("Files_lifecycle", "updateFileStatus " + downloadResult.status + " " + downloadResult.errorMessage);

        updateFileStatus(mediaFile, downloadResult.status, downloadResult.errorMessage);
    }
}
