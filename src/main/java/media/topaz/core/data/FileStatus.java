/*
 * Lists the states a queued file's download can report.
 */
package media.topaz.core.data;

public enum FileStatus {
    willDownload,
    nowDownloading,
    downloaded,
    noDisk,
    failed
}
