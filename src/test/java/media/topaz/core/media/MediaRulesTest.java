/*
 * Checks the media package's rules through a started player: which disk bank takes a file of a
 * given size, and how files left on disk are reused or wiped. It also covers when status events
 * reach the page, why downloads fail, one-at-a-time queueing, the bank file size limit read from
 * the mount listing, and a mounted volume's app folder. Each test builds a fresh Harness after
 * FileDownloader is bound. It then drives the queue through the page's Android interface or the
 * media package itself and reads back the events the page received.
 */
package media.topaz.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import media.topaz.core.data.FileStatus;
import media.topaz.core.media.downloaders.DownloadResult;
import pritator.player.Harness;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    /**
     * One mebibyte in bytes; it is a long, so 100 * MB and sums with usable space are computed in
     * long arithmetic.
     */
    private static final long MB = 1024 * 1024;

    @Before
    public void bindFileDownloader() {
        // Bound before each test so that the downloads the tests queue have FileDownloader's
        // service to run in.
        Harness.bindFileDownloader();
    }

    @Test
    public void banksAreChosenNonCriticalFirstAndTheSystemBankKeeps300Mb() throws Exception {
        Harness player = new Harness();
        MediaPackageThreadSafe media = player.mediaPackage();
        // The internal folder comes first and the external one second, in the order queueGetBanks
        // lists them.
        File internal = player.banks().get(0);
        File external = player.banks().get(1);
        // The internal bank's usable space, F, is the yardstick for every size below; the external
        // bank is expected to take F - 100 MB as well.
        long free = internal.getUsableSpace();

        // With both banks present, even a 1-byte file goes to the external bank, so the
        // non-critical bank is chosen first.
        assertEquals(external.getPath(), media.getBankToSave(1).getId());
        assertEquals(external.getPath(), media.getBankToSave(free - 100 * MB).getId());
        // F + 100 MB fits in neither bank, so no bank is returned.
        assertNull(media.getBankToSave(free + 100 * MB));

        // Deleting the external folder and reporting it as disconnected leaves only the internal
        // bank.
        assertTrue(external.delete());
        media.onStorageChanged(false, external.getPath());
        assertEquals(internal.getPath(), media.getBankToSave(1).getId());
        // Internal now takes 1 byte, but F - 100 MB would leave just 100 MB free there, under the
        // 300 MB the system bank keeps, so null.
        assertNull(media.getBankToSave(free - 100 * MB));
    }

    @Test
    public void filesOnDiskAreReusedOnlyWholeAndOneCopyIsKeptAndWipeKeepsTheRecordsFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File internal = app.getFilesDir();
        File external = app.getExternalFilesDirs(null)[0];
        // Before start, media-60 exists in both banks with different sizes, 61 has only its video
        // part, and 62 has both its video and audio parts.
        Files.write(new File(internal, "media-60").toPath(), new byte[100]);
        Files.write(new File(external, "media-60").toPath(), new byte[200]);
        Files.write(new File(internal, "media-61v").toPath(), new byte[10]);
        Files.write(new File(internal, "media-62v").toPath(), new byte[30]);
        Files.write(new File(internal, "media-62a").toPath(), new byte[40]);
        Harness player = new Harness();
        // Start keeps one copy of 60, the internal 100-byte one, and deletes the external copy.
        assertFalse(new File(external, "media-60").exists());
        JsonObject bank = JsonParser.parseString(player.android.queueGetBanks()).getAsJsonArray().get(0).getAsJsonObject();
        // Consumed space counts every file left in the internal bank, 100 + 10 + 30 + 40 = 180
        // bytes, which includes the lone 61 video part.
        assertEquals(180, bank.get("queueConsumedSpace").getAsLong());
        // The quota splits into what is consumed and what is still free.
        assertEquals(180 + bank.get("freeQuota").getAsLong(), bank.get("quota").getAsLong());

        // Adding ids whose files are already on disk reuses those files instead of downloading.
        player.android.queueAddFile("60", "", "");
        player.android.queueAddFile("61", "", "");
        player.android.queueAddFile("62", "", "");
        assertEquals(100, player.file("60").get("size").getAsLong());
        assertEquals("downloaded", player.file("62").get("status").getAsString());
        // 62 is reused as a pair: its audio part gets its own local URL, and its size adds both
        // parts, 30 + 40 = 70.
        assertEquals("https://api.vendor.example/virtual/62a", player.file("62").get("localAudioUrl").getAsString());
        assertEquals(70, player.file("62").get("size").getAsLong());
        // half a pair is not reused: 61 is queued, and the stand-in knows no file 61
        assertEquals("failed", player.waitForEnd("61").get("status").getAsString());

        // A file that no record owns.
        Files.write(new File(internal, "media-99").toPath(), new byte[10]);
        player.android.queueWipeDiskBanks();
        // After the wipe only files of downloaded records remain, 60 and both parts of 62; neither
        // media-99 nor media-61v is left.
        assertEquals(new HashSet<>(Arrays.asList("media-60", "media-62v", "media-62a")), new HashSet<>(player.bankFiles()));
    }

    @Test
    public void onlyAChangedStatusOrMessageSendsAnEventAndProgressOnlyWhileDownloading() throws Exception {
        Harness player = new Harness();
        MediaPackageThreadSafe media = player.mediaPackage();
        player.android.queueAddFile("70", "", "");
        // Lets 70's own download end, so that the events counted afterwards come only from the
        // direct calls below.
        player.waitForEnd("70");
        List<String> before = player.statuses("70");

        // Progress while 70's status is not nowDownloading sends no event.
        media.onDownloadProgress("70", 10, 5);
        // The first begin sends nowDownloading; the repeated begin changes nothing and sends
        // nothing.
        media.onDownloadBegin("70");
        media.onDownloadBegin("70");
        // Progress now sends an event, which repeats nowDownloading.
        media.onDownloadProgress("70", 10, 5);
        DownloadResult result = new DownloadResult();
        result.fileId = "70";
        result.status = FileStatus.failed;
        result.errorMessage = "first";
        // The same failure twice sends one event; a new message with the same status sends
        // another.
        media.onDownloadComplete(result);
        media.onDownloadComplete(result);
        result.errorMessage = "second";
        media.onDownloadComplete(result);

        List<String> after = player.statuses("70");
        // So the four new statuses come from begin, progress, the first failure and the changed
        // message.
        assertEquals(Arrays.asList("nowDownloading", "nowDownloading", "failed", "failed"), after.subList(before.size(), after.size()));
        assertEquals("second", player.file("70").get("errorMessage").getAsString());
    }

    @Test
    public void aDownloadFailsOnANon200AnswerOrWithoutContentLength() throws Exception {
        Harness player = new Harness();
        // With no URL given, the file's URL is asked of the API server, which knows no file 80 and
        // answers with a status other than 200.
        player.android.queueAddFile("80", "", "");
        // An explicit URL under the API server's media path that does not exist gives a 404 to the
        // download itself.
        player.android.queueAddFile("81", Harness.api().baseUrl() + "/media/none", "");
        // The test server's /nolength answer carries a body but no Content-Length header.
        player.android.queueAddFile("82", Harness.testServer() + "/nolength", "");

        // Each failure reason reaches the file's errorMessage as the page reads it.
        assertTrue(player.waitForEnd("80").get("errorMessage").getAsString().contains("ServerErrorException"));
        assertTrue(player.waitForEnd("81").get("errorMessage").getAsString().contains("http-status=404"));
        assertTrue(player.waitForEnd("82").get("errorMessage").getAsString().contains("cannot get Content-Length: null"));
    }

    @Test
    public void theQueueDownloadsOneFileAtATimeInOrder() throws Exception {
        Harness player = new Harness();
        for (String id : new String[]{"90", "91", "92"}) {
            // Each 1000-byte file is put on the server before it is queued.
            Harness.serve(id, new byte[1000]);
            player.android.queueAddFile(id, "", "");
        }
        // 92 is queued last, so by the time it ends all three have run and the event list is
        // complete.
        player.waitForEnd("92");

        List<String> steps = new ArrayList<>();
        for (String event : player.events()) {
            // Each event reads as "name json"; the JSON after the first space holds the id and
            // status.
            JsonObject file = JsonParser.parseString(event.substring(event.indexOf(' ') + 1)).getAsJsonObject();
            String step = file.get("id").getAsString() + " " + file.get("status").getAsString();
            if (!steps.contains(step)) steps.add(step); // progress repeats nowDownloading
        }
        // the next file begins as the one before it ends, before that one's own status goes out
        assertEquals(Arrays.asList("90 nowDownloading", "91 nowDownloading", "90 downloaded",
                "92 nowDownloading", "91 downloaded", "92 downloaded"), steps);
    }

    @Test
    public void aBanksSizeLimitComesFromTheLongestMountPointThatHoldsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String internal = app.getFilesDir().getPath();
        String external = app.getExternalFilesDirs(null)[0].getPath();
        // more than a pipe holds, as on devices with many mount points
        StringBuilder listing = new StringBuilder();
        for (int i = 0; i < 3000; i++) listing.append("tmpfs on /mnt/point").append(i).append(" type tmpfs (rw)\n");
        // Three entries decide the result: internal's parent as ext4, internal itself as vfat, and
        // a point equal to external's path minus its last character as vfat.
        listing.append("/dev/root on ").append(new File(internal).getParent()).append(" type ext4 (rw)\n")
                .append("/dev/sda1 on ").append(internal).append(" type vfat (rw)\n")
                .append("/dev/sdb1 on ").append(external, 0, external.length() - 1).append(" type vfat (rw)\n");
        // The listing goes to the file named by the MOUNT_FILE environment variable, so the test
        // needs that variable set.
        File mounts = new File(System.getenv("MOUNT_FILE"));
        Files.write(mounts.toPath(), listing.toString().getBytes());
        // ends any `mount` that blocks, so that a hang fails the test instead of stopping the run
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
        watchdog.scheduleAtFixedRate(() -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroy), 10, 10, TimeUnit.SECONDS);
        try {
            Harness player = new Harness();
            JsonArray banks = JsonParser.parseString(player.android.queueGetBanks()).getAsJsonArray();
            // Internal lies under both its parent and itself; the longer point, internal, is vfat,
            // giving 4294967295 bytes, 2^32 - 1, the FAT32 file limit.
            assertEquals(4294967295L, banks.get(0).getAsJsonObject().get("maxFileSize").getAsLong());
            // External's path merely starts with the truncated point, which is not a folder above
            // it, so that point does not count as holding external and the bank reports
            // Long.MAX_VALUE.
            assertEquals(Long.MAX_VALUE, banks.get(1).getAsJsonObject().get("maxFileSize").getAsLong());
        } finally {
            // The watchdog is stopped and the listing file removed whether or not the asserts
            // pass.
            watchdog.shutdownNow();
            assertTrue(mounts.delete());
        }
    }

    @Test
    public void aVolumesAppFolderIsUnderItsAndroidData() {
        // A volume's app folder is <volume>/Android/data/<package>/files.
        assertEquals("/mnt/sd/Android/data/pritator.player/files",
                StorageTracker.getAppFilesPathByMediaIntentPath("/mnt/sd", "pritator.player"));
        // Both /dev/null and a null path give null.
        assertNull(StorageTracker.getAppFilesPathByMediaIntentPath("/dev/null", "pritator.player"));
        assertNull(StorageTracker.getAppFilesPathByMediaIntentPath(null, "pritator.player"));
    }
}
