package media.topaz.core.media.downloaders;

/**
 * One running download. Its result reaches MediaPackageThreadSafe.onDownloadComplete.
 */
public interface Downloader {
    void cancelAndFreeResources();
}
