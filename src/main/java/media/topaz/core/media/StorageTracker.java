package media.topaz.core.media;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import media.topaz.core.data.DiskBank;

/**
 * Finds out what Disk Banks are available in the system. Tells their vitals: where located, how much space is left etc.
 *
 * When created, does not process any events, nor sends any commands to other managers in the package.
 * So all operations with it should be safe in any class constructors.
 */
public class StorageTracker {
    /**
     * Weak, so the tracker never keeps its listener alive; events stop once the listener is
     * collected.
     */
    private WeakReference<StorageTrackerEvents> events = new WeakReference<>(null);
    private DebugOutput debugOutput;
    private Context context;

    /**
     * allBanks keeps every bank ever seen; activeBanks is the writable subset. Insertion order
     * puts internal storage first, and getBankToSave tries banks in this order.
     */
    private Map<String, DiskBank> activeBanks;
    private Map<String, DiskBank> allBanks;

    public StorageTracker(Context context, StorageTrackerEvents events, DebugOutput debugOutput) {
        this.activeBanks = new LinkedHashMap<>();
        this.allBanks = new LinkedHashMap<>();
        this.debugOutput = debugOutput;
        this.context = context;
        // Banks load before the listener is set, so the first active-list refresh sends no event,
        // as the class comment promises.
        loadDiskBanks();
        this.events = new WeakReference<>(events);
    }

    StorageTracker(Context context, StorageTrackerEvents events) {
        this(context, events, null);
    }

    /**
     * Returns currently available banks
     */
    public Collection<DiskBank> getBanks() {
        // Live view of the active map.
        return activeBanks.values();
    }

    public void freshFreeSpace() {
        for(DiskBank bank : getBanks())
            bank.freshFreeSpace();
    }

    /**
     * Looks in allBanks, so files on a bank that is now inactive still resolve.
     */
    public DiskBank getBank(String bankId) {
        if (bankId==null || !allBanks.containsKey(bankId))
            throw new InvalidParameterException("Storage bankId=" + (bankId==null?"NULL":bankId));
        return allBanks.get(bankId);
    }

    /**
     * @param externalStorage external storage dir like ... pointing to /mnt/extSdCard/Android/data/app-pck/files
     */
    private void addExternalStorage(File externalStorage) {
        boolean emulated;
        try {
            // Throws IllegalArgumentException for a path that is not on a storage device; such a
            // path is skipped.
            emulated = Environment.isExternalStorageEmulated(externalStorage);
        } catch (IllegalArgumentException ex) {
            log("STRANGE. isExternalStorageEmulated throws on " + (externalStorage==null?"NULL":externalStorage.getPath()));
            return;
        }

        // Emulated storage is skipped; only non-emulated volumes become external banks.
        if (emulated)
            return;

        requireDiskBank(externalStorage, "External Storage " + Formatter.formatFileSize(context, externalStorage.getTotalSpace()), false);
    }

    /**
     * Internal storage is registered first and is the only bank passed true.
     */
    private void loadDiskBanks() {
        // internal
        requireDiskBank(context.getFilesDir(), "Internal Storage", true);

        // external:
        File[] extStorages = getExternalFilesDirs();

        for(File externalStorage : extStorages)
            if (externalStorage != null)
                // entries may be null
                addExternalStorage(externalStorage);

        freshActiveList();

        log("Disk banks found " + TextUtils.join(", ", allBanks.keySet()));
        log("Active disk banks are " + TextUtils.join(", ", activeBanks.keySet()));
    }

    /**
     * Idempotent by path: a known bank keeps its existing entry and stats.
     */
    private void requireDiskBank(File dir, String name, Boolean isInternalMemory) {
        String id = dir.getPath();
        if (allBanks.containsKey(id))
            return;

        allBanks.put(id,
                new DiskBank(
                        dir.getPath(),
                        name,
                        dir.getTotalSpace(),
                        dir.getUsableSpace(),
                        getMaximumFileSizeAt(dir.getPath()),
                        isInternalMemory
                )
        );
    }

    private boolean isDiskBankActive(File bankDir) {
        // a bank is active while its directory is writable
        return bankDir.canWrite();
    }

    /**
     * Returns true if the active set changed. Sizes are refreshed only when a bank becomes active,
     * since a remounted volume may differ.
     */
    private boolean freshActiveList() {
        boolean anyChanges = false;
        for (DiskBank bank : allBanks.values()) {
            File bankDir = new File(bank.getPath());

            if (isDiskBankActive(bankDir)) {
                if (!activeBanks.containsKey(bank.getId())) {
                    activeBanks.put(bank.getId(), bank);
                    bank.freshDynamics(bankDir.getUsableSpace(), bankDir.getTotalSpace(), getMaximumFileSizeAt(bankDir.getPath()));
                    anyChanges = true;
                }
            } else {
                if (activeBanks.containsKey(bank.getId())) {
                    activeBanks.remove(bank.getId());
                    anyChanges = true;
                }
            }
        }

        StorageTrackerEvents listener = events.get();
        if (anyChanges && listener != null)
            listener.onDiskBanksChanged();
        return anyChanges;
    }


    /**
     * @return app-specific files directories on all storage devices, like mountPoint + "/Android/data/app-name/files".
     * Entries may be null.
     */
    private File[] getExternalFilesDirs() {
        return context.getExternalFilesDirs(null);
    }

    /**
     * Builds the app files path under the given storage path, or null if there is none.
     */
    public static String getAppFilesPathByMediaIntentPath(String mediaIntentStoragePath, String appPackage) {
        // "/dev/null" counts as no storage. "/mnt/sd" with "app.pkg" gives
        // "/mnt/sd/Android/data/app.pkg/files".
        if (mediaIntentStoragePath == null || mediaIntentStoragePath.equals("/dev/null"))
            return null;
        return mediaIntentStoragePath + "/Android/data/" + appPackage + "/files";
    }

    /**
     * When added is true, path must be non-null and is registered before the active list is
     * recomputed. Otherwise path is only logged.
     */
    public boolean onStorageChanged(boolean added, String path) {
        log("onStorageChanged(" + (added?"added":"changed") + ", " + (path==null?"NULL":path) + ")");

        if (added)
            addExternalStorage(new File(path));

        boolean anyChanges = freshActiveList();

        log("Disk banks known " + TextUtils.join(", ", allBanks.keySet()));
        log("Active disk banks are " + TextUtils.join(", ", activeBanks.keySet()));

        return anyChanges;
    }

    private void log(String line) {
        Log.d("Files_lifecycle_st", line);
        if (debugOutput != null)
            debugOutput.log(line);
    }

    public interface DebugOutput {
        public void log(String line);
    }

    private static long getMaximumFileSizeAt(String path) {
        // vfat limits a single file to 4 GiB - 1

        String name = getFileSystem(path);

        // An unknown file system means no per-file limit.
        if (name == null) return Long.MAX_VALUE;

        switch (name) {
            case "vfat" : return 4294967295L;
            default: return Long.MAX_VALUE;
        }
    }

    /**
     * Reads the file system type from the output of `mount`
     * @param pathOfFileInQuestion full path to a file, directory of which we are looking at
     *
     * @return Null if directory is not listed like a known mount point.
     * File system like "vfat" returned in other cases
     */
    private static String getFileSystem(String pathOfFileInQuestion) {
        // Reads lines shaped "<dev> on <mountpoint> type <fs> ...". The longest listed mount point
        // that holds the path wins. "/" is skipped because it holds every path.
        try {
            Process mount = Runtime.getRuntime().exec("mount");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(mount.getInputStream()));
            try {
                String line;
                String fileSystem = null;
                int mountPointLength = 0;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] fields = line.split("\\s+");
                    if (fields.length < 5) continue;
                    if (!fields[1].equals("on") || !fields[3].equals("type")) continue;
                    if (fields[2].equals("/")) continue;
                    if (!(pathOfFileInQuestion + "/").startsWith(fields[2] + "/")) continue;
                    if (fields[2].length() <= mountPointLength) continue;
                    fileSystem = fields[4];
                    mountPointLength = fields[2].length();
                }
                // Waits only once the output is read, since a full pipe would block `mount`.
                mount.waitFor();
                return fileSystem;
            } finally {
                // Runs on the return too, so the reader is closed and the process ended.
                bufferedReader.close();
                mount.destroy();
            }
        } catch (IOException | InterruptedException e) {
            // A failed or interrupted `mount` yields null, which callers treat as no limit.
            e.printStackTrace();
        }
        return null;
    }
}
