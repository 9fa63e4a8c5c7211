package media.topaz.core.media;

public interface StorageTrackerEvents {
    /**
     * The set of active disk banks has changed.
     */
    void onDiskBanksChanged();
}
