/*
 * Tracks which package files sit in which disk bank by mapping each package id to a bank id and a
 * size, and keeps each bank's queue consumed space in step with those sizes. reloadFiles scans the
 * StorageTracker's current banks for names that match the media- pattern, records new files,
 * settles copies found in two banks and forgets entries whose files are gone. It runs from init,
 * from a wipe and whenever the banks change. Adding or forgetting a file is reported to the media
 * package. getBankToSave picks a target for a download, acceptFile moves the finished file into
 * place, and openFileByUrl and describeFile reach stored files through a virtual URL made from the
 * package id.
 */
package media.topaz.core.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import media.topaz.core.data.DiskBank;

/**
 * Keeps track of files the package owns.
 *
 * On init, reloads all files it can find on file system.
 */
class PhysicalFilesManager implements StorageTrackerEvents {
    private static final String TAG = "PhysicalFilesManager";

    private static final String FILE_NAME_PREFIX = "media-";
    /**
     * Allows digits, plus signs, lowercase letters, hyphens and dots; the star also allows an
     * empty id.
     */
    private static final String ALLOWED_ID_PATTERN = "[\\d+a-z\\-\\.]*";
    /**
     * Anchored at both ends, so find() on it succeeds only when the whole file name matches.
     */
    private static final Pattern fileNamePattern = Pattern.compile("^" + FILE_NAME_PREFIX + ALLOWED_ID_PATTERN + "$");
    /**
     * Prefix that a package id is appended to when building the URL handed out for a stored file.
     */
    private static final String VIRTUAL_URL = "https://api.vendor.example/virtual/";

    private MediaPackageThreadSafe mediaPackage;
    private StorageTracker storageTracker;

    /**
     * Package id to bank id; its keys are the set of known files and must stay the same as the
     * keys of the size map.
     */
    private Map<String, String> bankIdsOfFilesInStorage;
    /**
     * Size recorded when a file was added or replaced; this exact value is later subtracted from
     * the bank's usage, so it must not change on its own.
     */
    private Map<String, Long> sizesOfFilesInStorage;


    /**
     * Does no scanning; the maps stay empty until init runs.
     */
    PhysicalFilesManager(Context context, MediaPackageThreadSafe mediaPackage, StorageTracker storageTracker) {
        bankIdsOfFilesInStorage = new HashMap<>();
        sizesOfFilesInStorage = new HashMap<>();

        this.mediaPackage = mediaPackage;
        this.storageTracker = storageTracker;
    }

    void init() {
        reloadFiles();
    }


    /**
     * Adds a signed delta, for example -500 when a 500-byte file is forgotten; getBank throws
     * InvalidParameterException for a null or unknown bank id.
     */
    private void changeBankUsage(String bankId, long bytesUsed) {
        DiskBank bank = storageTracker.getBank(bankId);
        bank.setQueueConsumedSpace(bank.getQueueConsumedSpace() + bytesUsed);
    }

    /**
     * Makes three passes of decreasing strictness and returns the first match in bank order, or
     * null. For a 10,000-byte file, a bank with 10,500 free quota wins the first pass over one
     * with 50,000, since 10,500 is at most 11,000.
     */
    public DiskBank getBankToSave(long fileSize) {
        // Refreshes free space first, so the quota checks below use current numbers.
        storageTracker.freshFreeSpace();

        Collection<DiskBank> banks = storageTracker.getBanks();

        // prefer banks whose free quota is closest to the file size
        for(DiskBank bank : banks)
            if (bank.getMaxFileSize() >= fileSize &&
                    bank.getFreeQuota() >= fileSize &&
                    !bank.getIsSystemCritical() &&
                    bank.getFreeQuota() <= fileSize + 1000)
                return bank;

        // No close fit exists, so any non-critical bank with room is taken.
        for(DiskBank bank : banks)
            if (bank.getMaxFileSize() >= fileSize &&
                    bank.getFreeQuota() >= fileSize &&
                    !bank.getIsSystemCritical())
                return bank;

        // Last resort: system-critical banks are allowed too.
        for(DiskBank bank : banks)
            if (bank.getMaxFileSize() >= fileSize &&
                    bank.getFreeQuota() >= fileSize)
                return bank;

        StringBuilder banksList = new StringBuilder();
        for(DiskBank bank : banks) {
            banksList.append(" ")
                    .append(bank.getId())
                    .append(" ts:").append(bank.getTotalSpace())
                    .append(" fs:").append(bank.getFreeSpace())
                    .append(" u:").append(bank.getQueueConsumedSpace())
                    .append(" q:").append(bank.getQuota())
                    .append(" fq:").append(bank.getFreeQuota())
            ;
        }

        Log.d("Files_lifecycle", "Bank to save not found file=" + fileSize + " " + banksList);

        return null;
    }

    class FileInfo {
        String localUrl;
        long size;
    }

    /**
     * Returns null for unknown ids; the size is read from disk now rather than from the size map,
     * so it is 0 if the file has vanished.
     */
    public FileInfo describeFile(String packageId) {
        if (!bankIdsOfFilesInStorage.containsKey(packageId))
            return null;
        FileInfo result = new FileInfo();
        result.localUrl = VIRTUAL_URL + packageId;
        result.size = new File(getLocalPath(packageId)).length();
        return result;
    }
    

    /**
     * Reloads first so the map matches the disk; each deleted file triggers onFileLost, and
     * listeners are told about new space afterwards.
     */
    public void wipeBanksAndFitQuotas(String[] fileToKeep) {
        Log.d("Files_lifecycle", "Wipe, keeping these " + TextUtils.join(", ", fileToKeep));
        reloadFiles();
        Collection<String> filesToKeep = Arrays.asList(fileToKeep);
        List<String> copy = new ArrayList<>(bankIdsOfFilesInStorage.keySet()); // we need copy cause we are deleting files
        for(String file : copy)
            if (!filesToKeep.contains(file))
                deleteFile(file);
        fitQuotas();
        probablyHasNewSpaceToTryAgain();
    }

    private void fitQuotas() {
        // only queries each bank's free quota
        for(DiskBank bank : storageTracker.getBanks()) {
            bank.getFreeQuota();
        }
    }


    /**
     * Returns null for unknown ids; otherwise the bank path plus "/media-" plus the id.
     */
    public String getLocalPath(String packageId) {
        String bankId = bankIdsOfFilesInStorage.get(packageId);
        if (bankId == null)
            return null;

        return getFileName(bankId, packageId);
    }

    /**
     * Opens a known file by its virtual URL.
     * Returns null if the URL is not virtual, the file is unknown or cannot be opened.
     */
    public InputStream openFileByUrl(String packageUrl) {
        if (!packageUrl.startsWith(VIRTUAL_URL)) return null;

        // Whatever follows the prefix is taken as the package id, so prefix plus "abc" gives
        // "abc".
        String packageId = packageUrl.substring(VIRTUAL_URL.length());
        String bankId = bankIdsOfFilesInStorage.get(packageId);
        if (bankId == null) return null;

        try {
            return new FileInputStream(new File(getFileName(bankId, packageId)));
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    private String getFileName(String bankId, String packageId) {
        return storageTracker.getBank(bankId).getPath() + "/" + FILE_NAME_PREFIX + packageId;
    }

    /**
     * Works in two phases: it records or settles every matching file on disk, then drops map
     * entries whose files are missing.
     */
    private void reloadFiles() {
        Log.d("Files_lifecycle", "reloadFiles()");

        // find out what files we have
        for(DiskBank bank : storageTracker.getBanks()) {
            File bankDir = new File(bank.getPath());

            File[] files = bankDir.listFiles();
            if (files == null) {
                Log.d("Files_lifecycle", "STRANGE. Cannot list bank " + bankDir.getPath());
                continue;
            }

            for(File file : files)
                if (fileNamePattern.matcher(file.getName()).find()) {
                    String fileId = file.getName().substring(FILE_NAME_PREFIX.length());

                    String fileBankId = bankIdsOfFilesInStorage.get(fileId);
                    if (fileBankId == null)
                        addKnownFile(fileId, bank.getId(), file.length());
                    else if (!fileBankId.equals(bank.getId())) {
                        // we have this file in another bank
                        if (!new File(getFileName(fileBankId, fileId)).exists())
                            replaceKnownFile(fileId, bank.getId(), file.length());
                        else
                            // we already have it in another place
                            try {
                                // The copy recorded first is kept and this duplicate is removed.
                                file.delete();
                            } catch (SecurityException ex) {
                                Log.e(TAG, "Cannot delete own file " + file.getPath());
                            }
                    }
                }
        }

        // Checks each entry at its recorded path, including entries just found in the scan above.
        List<String> copy = new ArrayList<>(bankIdsOfFilesInStorage.keySet());
        for(String file : copy) {
            String bankId = bankIdsOfFilesInStorage.get(file);
            if (!new File(getFileName(bankId, file)).exists())
                forgetKnownFile(file);
        }
    }

    private void addKnownFile(String fileId, String bankId, long length) {
        bankIdsOfFilesInStorage.put(fileId, bankId);
        sizesOfFilesInStorage.put(fileId, length);
        changeBankUsage(bankId, length);
        Log.d("Files_lifecycle", "Found " + fileId);
        mediaPackage.onFileFound(fileId);
    }

    /**
     * Subtracts the old size from the old bank before overwriting; for 300 bytes moving from A to
     * B, A gets -300 and B gets +300. Listeners are not notified.
     */
    private void replaceKnownFile(String fileId, String bankId, long length) {
        changeBankUsage(bankIdsOfFilesInStorage.get(fileId), - sizesOfFilesInStorage.get(fileId));
        bankIdsOfFilesInStorage.put(fileId, bankId);
        sizesOfFilesInStorage.put(fileId, length);
        changeBankUsage(bankId, length);
    }

    /**
     * Usage is adjusted before the entries are removed, because the adjustment reads them.
     */
    private void forgetKnownFile(String fileId) {
        changeBankUsage(bankIdsOfFilesInStorage.get(fileId), - sizesOfFilesInStorage.get(fileId));
        bankIdsOfFilesInStorage.remove(fileId);
        sizesOfFilesInStorage.remove(fileId);
        Log.d("Files_lifecycle", "Lost " + fileId);
        mediaPackage.onFileLost(fileId);
    }

    /**
     * audioPackageId is optional. Listeners are told about freed space even if nothing was known.
     */
    public void releaseFile(String packageId, String audioPackageId) {
        // deleteFile ignores ids it does not know, yet listeners are still told about new space.
        deleteFile(packageId);
        if (audioPackageId != null)
            deleteFile(audioPackageId);
        probablyHasNewSpaceToTryAgain();
    }

    private void deleteFile(String fileId) {
        String bankId = bankIdsOfFilesInStorage.get(fileId);
        if (bankId == null)
            return;

        // The bank id was read before this call removes the entry, so the path below can still be
        // built.
        forgetKnownFile(fileId);
        File file = new File(getFileName(bankId, fileId));
        if (file.exists())
            try {
                file.delete();
            } catch (SecurityException ex) {
                Log.e(TAG, "Cannot delete own file " + file.getPath());
            }
    }

    /**
     * Returns the virtual URL for the package. bankId must be known to the tracker, or building
     * the file name throws.
     */
    public String acceptFile(String bankId, String packageId, String localFile) {
        Log.d("Files_lifecycle", "Download complete, accepting " + packageId);
        // If the target already exists, localFile is left in place and the existing file is kept.
        File file = new File(getFileName(bankId, packageId));
        if (!file.exists())
            new File(localFile).renameTo(file);

        // The bank recorded before this call, not the new one.
        String knownBankId = bankIdsOfFilesInStorage.get(packageId);
        if (knownBankId == null) {
            // file wasn't there
            addKnownFile(packageId, bankId, file.length());
        } else {
            // file was already known
            if (!knownBankId.equals(bankId)) {
                // The previous copy in the other bank is removed so only the new one remains.
                File oldFile = new File(getFileName(knownBankId, packageId));
                if (oldFile.exists()) {
                    Log.d(TAG, "Just downloaded the file we already had. Using the new one.");
                    try {
                        oldFile.delete();
                    } catch (SecurityException ex) {
                        Log.e(TAG, "Cannot delete own file " + oldFile.getPath());
                    }
                }
            }
            // Runs even when the bank is the same, swapping the old recorded size for the new
            // length.
            replaceKnownFile(packageId, bankId, file.length());
        }
        fitQuotas();
        return VIRTUAL_URL + packageId;
    }

    @Override
    public void onDiskBanksChanged() {
        reloadFiles();
        probablyHasNewSpaceToTryAgain();
    }

    private void probablyHasNewSpaceToTryAgain() {
        mediaPackage.onHasNewSpaceToTryAgain();
    }
}
