/*
 * Holds one storage location's capacity figures and derives how much more the download queue may
 * use there. freshDynamics is the single place where free quota and quota are worked out from free
 * space, the system-critical reserve and the space the queue already uses. The id doubles as the
 * filesystem path, and freshFreeSpace and setQueueConsumedSpace re-read usable space from it
 * before recomputing.
 */
package media.topaz.core.data;

import java.io.File;

public class DiskBank {
    private String id;
    private String title;
    private long totalSpace;
    private long freeSpace;
    private long maxFileSize;
    private long quota = 0;
    private long freeQuota = 0;
    private long queueConsumedSpace = 0;
    private Boolean isSystemCritical;

    public DiskBank(String id, String title, long totalSpace, long freeSpace, long maxFileSize, Boolean isSystemCritical) {
        this.id = id;
        this.title = title;
        // isSystemCritical is assigned before freshDynamics runs because freshDynamics unboxes it,
        // so it must be non-null there.
        this.isSystemCritical = isSystemCritical;
        freshDynamics(freeSpace, totalSpace, maxFileSize);
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getIsSystemCritical() {
        return isSystemCritical;
    }

    public void setIsSystemCritical(Boolean isSystemCritical) {
        this.isSystemCritical = isSystemCritical;
    }

    public long getQuota() {
        return quota;
    }

    public long getFreeQuota() {
        return freeQuota;
    }

    public long getQueueConsumedSpace() {
        return queueConsumedSpace;
    }

    /**
     * 300 * 1024 * 1024 = 314572800 bytes, which still fits in int arithmetic before widening to
     * long.
     */
    public static final long MINIMUM_SPARE_SPACE_IN_SYSTEM_STORAGE = 300*1024*1024; // 300 Mb

    public void freshDynamics(long freeSpace, long totalSpace, long maxFileSize) {
        this.freeSpace = freeSpace;
        this.totalSpace = totalSpace;
        this.maxFileSize = maxFileSize;
        // Example: 1000 MB free on a system-critical bank gives 700 MB free quota. With less than
        // 300 MB free the result is negative.
        this.freeQuota = freeSpace - (isSystemCritical ? MINIMUM_SPARE_SPACE_IN_SYSTEM_STORAGE : 0);
        // Space already taken by queued downloads counts toward the quota, so 200 MB consumed plus
        // 700 MB free quota gives 900 MB.
        this.quota = queueConsumedSpace + freeQuota;
    }
    public void freshFreeSpace() {
        // File.getUsableSpace returns 0 for a path that names no partition, so a vanished bank
        // recomputes with zero free space.
        if (new File(getPath()).getUsableSpace() != freeSpace) {
            freshDynamics(new File(getPath()).getUsableSpace(), totalSpace, maxFileSize);
        }
    }
    public void setQueueConsumedSpace(long queueConsumedSpace) {
        this.queueConsumedSpace = queueConsumedSpace;

        // Recomputes even when the free space has not moved, so the quota follows this change.
        freshDynamics(new File(getPath()).getUsableSpace(), totalSpace, maxFileSize);
    }

    @Override
    public String toString() {
        return "DiskBank{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", totalSpace=" + totalSpace +
                ", freeSpace=" + freeSpace +
                ", quota=" + quota +
                ", freeQuota=" + freeQuota +
                '}';
    }
}
