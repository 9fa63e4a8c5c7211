/*
 * Records one media item: where it is fetched from, where its local copies sit once stored, and
 * its status, error, bank, size and progress. Whether the item is split into video and audio is
 * judged only by a set local audio URL, and that choice decides its physical file ids. Those ids
 * are the item id plus a suffix from PhysicalFileKind. Equality and hashing use id, source URL,
 * local URL, error message and status.
 */
package media.topaz.core.data;

import java.util.Objects;

public class MediaFile {
    public static final String VIRTUAL_URL = "https://api.vendor.example/virtual/";
    private String id;
    private String sourceUrl;
    private String sourceAudioUrl;
    private String localUrl = null;
    private String localAudioUrl = null;
    private String errorMessage;
    private String idBank;
    /**
     * Stays null until a size is known from storage or from a download.
     */
    private Long size = null;
    private Long downloadProgress = null; // progress of downloading
    private FileStatus status;

    public MediaFile(String id, String sourceUrl, String sourceAudioUrl, String errorMessage, FileStatus status) {
        this.id = id;
        this.sourceUrl = sourceUrl;
        this.sourceAudioUrl = sourceAudioUrl;
        this.errorMessage = errorMessage;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getSourceAudioUrl() {
        return sourceAudioUrl;
    }

    /**
     * Before setLocalUrls stores an audio path this is false, even when sourceAudioUrl is set.
     */
    public boolean hasSeparateAudio() {
        return (localAudioUrl != null);
    }

    public void setLocalUrls(String localUrl, String localAudioUrl) {
        this.localUrl = localUrl;
        this.localAudioUrl = localAudioUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getLocalAudioUrl() {
        return localAudioUrl;
    }

    /**
     * Example: id "42" gives "42v" when audio is separate and "42" otherwise, since the SINGLE
     * suffix is empty.
     */
    public String getMainPhysicalFileId() {
        return (hasSeparateAudio() ? id + PhysicalFileKind.getSuffix(PhysicalFileKind.VIDEO) : id + PhysicalFileKind.getSuffix(PhysicalFileKind.SINGLE));
    }

    /**
     * Example: id "42" gives "42a" for a split item and null for a single file.
     */
    public String getAudioFileId() {
        return (hasSeparateAudio() ? id + PhysicalFileKind.getSuffix(PhysicalFileKind.AUDIO) : null);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FileStatus getStatus() {
        return status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }

    public String getIdBank() {
        return idBank;
    }

    public void setIdBank(String idBank) {
        this.idBank = idBank;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDownloadProgress(long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    @Override
    public boolean equals(Object o) {
        // id, sourceUrl and status must be non-null here and in hashCode, which dereference them
        // directly. Status and local URL feed the hash, so changing them alters it for any
        // hash-based collection holding the instance.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaFile mediaFile = (MediaFile) o;
        if (!id.equals(mediaFile.id)) return false;
        if (!sourceUrl.equals(mediaFile.sourceUrl)) return false;
        if (!Objects.equals(localUrl, mediaFile.localUrl)) return false;
        if (!Objects.equals(errorMessage, mediaFile.errorMessage)) return false;
        return status == mediaFile.status;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + sourceUrl.hashCode();
        result = 31 * result + Objects.hashCode(localUrl);
        result = 31 * result + Objects.hashCode(errorMessage);
        result = 31 * result + status.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MediaFile{" +
                "id='" + id + '\'' +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", localUrl='" + localUrl + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", idBank='" + idBank + '\'' +
                ", size=" + size +
                ", status=" + status +
                '}';
    }
}
