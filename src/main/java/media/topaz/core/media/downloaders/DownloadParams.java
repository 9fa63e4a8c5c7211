/*
 * Holds one download's file id and URLs; start passes it to DmDownloader, which fills in missing
 * URLs.
 */
package media.topaz.core.media.downloaders;

import media.topaz.core.media.MediaPackageThreadSafe;

public class DownloadParams {
    public String fileId;
    public String url;
    public String audioUrl;

    public DownloadParams() {
    }

    public Downloader start(MediaPackageThreadSafe mp) {
        return DmDownloader.start(mp, this);
    }
}
