/*
 * Tests the download queue end to end through the page's Android interface. Queued files land in a
 * bank with their events, and removing or wiping deletes files. Files that found no room are
 * retried once space frees or a volume mounts, and files already in a bank at start are reused and
 * served to the WebView. Files come from the API server by id or from the test server's slow URL;
 * every test binds FileDownloader first and reads results from the page's events and queueGetFile.
 */
package pritator.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    /**
     * Prefix of the local URLs the page receives; the WebView's client serves files requested
     * under it.
     */
    private static final String VIRTUAL_URL = "https://api.vendor.example/virtual/";

    @Before
    public void bindFileDownloader() {
        Harness.bindFileDownloader();
    }

    static byte[] content(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * A file larger than any disk here; sparse, so it takes no room itself.
     */
    static void serveHuge(String name) throws Exception {
        Harness.serve(name, new byte[0]);
        try (RandomAccessFile file = new RandomAccessFile(new File(Harness.apiDir, name), "rw")) {
            // setLength grows the served file to 2^40 bytes, 1 TiB, without writing it, so no bank
            // can fit the download.
            file.setLength(1L << 40);
        }
    }

    @Test
    public void queuedFilesDownloadIntoABankWithTheirEvents() throws Exception {
        Harness player = new Harness();
        // The slow URL pauses midway through 300000 bytes, so 1 sends progress and is still busy
        // when 2 is queued.
        String slowUrl = Harness.testServer() + "/slow/300000";
        byte[] second = content(5000);
        Harness.serve("2", second);

        player.android.queueAddFile("1", slowUrl, "");
        player.android.queueAddFile("2", "", "");
        // Files download one at a time, so once 2 ends, 1 has ended too.
        JsonObject file = player.waitForEnd("2");

        assertEquals("downloaded", file.get("status").getAsString());
        // The local URL is the prefix plus the id.
        assertEquals(VIRTUAL_URL + "2", file.get("localUrl").getAsString());
        assertEquals(5000, file.get("size").getAsLong());
        assertEquals("nowDownloading", player.statuses("1").get(0));
        assertTrue(player.statuses("1").size() > 2); // progress
        assertEquals("downloaded", player.statuses("1").get(player.statuses("1").size() - 1));
        assertEquals("downloaded", player.statuses("2").get(player.statuses("2").size() - 1));
        // Both records stay in the list after downloading.
        assertEquals(2, JsonParser.parseString(player.android.queueGetList()).getAsJsonArray().size());
        boolean found = false;
        for (File bank : player.banks()) {
            // Each file is stored as media-<id> in whichever bank took it.
            File media = new File(bank, "media-2");
            if (media.exists()) {
                assertArrayEquals(second, Files.readAllBytes(media.toPath()));
                found = true;
            }
        }
        assertTrue(found);
        try {
            // An id such as 2a is refused with InvalidParameterException.
            player.android.queueAddFile("2a", "", "");
            fail();
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void removingTheDownloadingFileLetsTheNextOneStart() throws Exception {
        Harness player = new Harness();
        Harness.serve("4", content(3000));

        player.android.queueAddFile("3", Harness.testServer() + "/slow/400000", "");
        player.android.queueAddFile("4", "", "");
        // 3 is removed while its slow download is still running.
        player.android.queueRemoveFile("3");

        assertEquals("downloaded", player.waitForEnd("4").get("status").getAsString());
        assertEquals("null", player.android.queueGetFile("3"));
        // Nothing of 3 is left in any bank, only media-4.
        assertEquals(Collections.singletonList("media-4"), player.bankFiles());
    }

    @Test
    public void removeAndWipeDeleteFilesAndRetryFilesThatHadNoDisk() throws Exception {
        Harness player = new Harness();
        Harness.serve("5", content(2000));
        serveHuge("6");
        player.android.queueAddFile("5", "", "");
        player.android.queueAddFile("6", "", "");
        // 6 is 1 TiB, so no bank has room for it.
        assertEquals("noDisk", player.waitForEnd("6").get("status").getAsString());
        File stray = new File(player.banks().get(0), "media-99");
        Files.write(stray.toPath(), content(10));

        // The wipe deletes the stray file but keeps the downloaded 5.
        player.android.queueWipeDiskBanks();
        assertFalse(stray.exists());
        assertEquals(Collections.singletonList("media-5"), player.bankFiles());
        // each freed space sends 6 to the queue again
        Harness.waitFor(() -> player.statuses("6").size() == 4);
        // Removing 5 deletes both its file and its record.
        player.android.queueRemoveFile("5");
        assertEquals(Collections.emptyList(), player.bankFiles());
        assertEquals("null", player.android.queueGetFile("5"));

        // That removal frees space as well, so 6 runs a third time; each try sends nowDownloading
        // and then noDisk.
        Harness.waitFor(() -> player.statuses("6").size() == 6);
        assertEquals(Arrays.asList("nowDownloading", "noDisk", "nowDownloading", "noDisk", "nowDownloading", "noDisk"),
                player.statuses("6"));
    }

    @Test
    public void filesAlreadyInABankAreFoundAtStartAndServedToThePage() throws Exception {
        File bank = RuntimeEnvironment.getApplication().getFilesDir();
        byte[] kept = content(700);
        // media-7 is written to the internal bank before start, so start finds it.
        Files.write(new File(bank, "media-7").toPath(), kept);
        Harness player = new Harness();

        // Adding 7 finds it downloaded at once, with no wait.
        player.android.queueAddFile("7", "", "");
        JsonObject file = player.file("7");
        assertEquals("downloaded", file.get("status").getAsString());

        // The WebView's client answers the local URL with the file's own bytes.
        WebResourceResponse response = player.page.getWebViewClient().shouldInterceptRequest(player.webView, file.get("localUrl").getAsString());
        assertArrayEquals(kept, response.getData().readAllBytes());
        // A local URL with no file behind it gets null, so the WebView handles that request
        // itself.
        assertNull(player.page.getWebViewClient().shouldInterceptRequest(player.webView, VIRTUAL_URL + "8"));
    }

    @Test
    public void aMountedVolumeBecomesABankAndRetriesFilesThatHadNoDisk() throws Exception {
        Harness player = new Harness();
        serveHuge("9");
        player.android.queueAddFile("9", "", "");
        // 9 fits no bank, so it ends in noDisk.
        assertEquals("noDisk", player.waitForEnd("9").get("status").getAsString());
        File volume = Files.createTempDirectory("volume").toFile();
        // The temporary volume gets the app folder layout a mounted volume is expected to have.
        File appFiles = new File(volume, "Android/data/pritator.player/files");
        appFiles.mkdirs();

        // A media-mounted broadcast carrying the volume's file URI.
        player.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
        // The page is told of the storage change with null data.
        Harness.waitFor(() -> player.events().contains("queueStorageChanged null"));

        // The volume's app folder is now a bank.
        assertTrue(player.banks().contains(appFiles));
        // The new bank sends 9 to the queue again, and a second begin and end make four statuses.
        Harness.waitFor(() -> player.statuses("9").size() == 4);
    }
}
