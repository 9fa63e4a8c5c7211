package media.topaz.core.media.downloaders;

import media.topaz.core.data.FileStatus;

/**
 * localPath and localAudioPath are the downloaded files in the bank bankId, before they are
 * accepted; localAudioPath is null for a file without separate audio.
 */
public class DownloadResult {
    public String fileId;
    public FileStatus status;
    public String errorMessage;
    public String bankId;
    public String localPath;
    public String localAudioPath;
    public long size;
}
