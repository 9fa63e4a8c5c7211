/*
 * Robolectric tests of video layers shown over the page. Media is either written into the app's
 * files folder or served and downloaded, queued with queueAddFile, and shown with layerShowVideo
 * or layerShowVideoStream. Results are checked on the layout, on the PlayerView's player and in
 * the telemetry text. wav builds short silent sound files the player can run to their end, and
 * withKeptFile pairs one with a fresh Harness. Tests wait on player state with Harness.waitFor and
 * advance the main looper where the overlay needs time.
 */
package pritator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Silence as 16-bit PCM WAV, which plays here without decoders.
     */
    static byte[] wav(int millis) {
        // 8000 samples per second, one channel, 2 bytes per sample.
        int rate = 8000;
        // For 300 ms this gives 8000 * 300 / 1000 = 2400 samples, times 2 = 4800 bytes.
        // Multiplying first matters, since 300 / 1000 alone would be 0, and rate * millis stays
        // within int up to about 268000 ms.
        int dataSize = rate * millis / 1000 * 2;
        // 44 header bytes precede the data, WAV fields are little-endian, and a newly allocated
        // buffer is all zeros, which is the silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The header in order: RIFF size 36 + dataSize (file length minus 8, so 4836 for 300 ms),
        // then a 16-byte fmt chunk with format 1 (PCM), 1 channel, the rate, byte rate rate * 2,
        // block size 2 and 16 bits, then the data chunk's size.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        // Only the header was written, so the data bytes stay zero.
        return wav.array();
    }

    /**
     * Starts the player with the file fileId already in the internal bank.
     */
    static Harness withKeptFile(String fileId) throws Exception {
        File bank = RuntimeEnvironment.getApplication().getFilesDir();
        // The file is written under media-ID before the Harness starts, so the test can queue it
        // without serving it.
        Files.write(new File(bank, "media-" + fileId).toPath(), wav(300));
        Harness player = new Harness();
        player.android.queueAddFile(fileId, "", "");
        return player;
    }

    static Player exoPlayer(Harness player) {
        // This is the PlayerView's current player, which can be null, as it is after a pause.
        return ((PlayerView) player.activity.findViewById(R.id.simpleExoPlayerView)).getPlayer();
    }

    @Test
    public void layerShowVideoPlaysTheDownloadedFileWithItsAudioInTheRectangle() throws Exception {
        Harness.bindFileDownloader();
        Harness player = new Harness();
        // Serving an ID-audio file beside ID makes the media URLs answer carry a separate audio
        // URL, so both parts get fetched.
        Harness.serve("30", wav(300));
        Harness.serve("30-audio", wav(300));
        player.android.queueAddFile("30", "", "");
        JsonObject file = player.waitForEnd("30");
        assertEquals("https://api.vendor.example/virtual/30a", file.get("localAudioUrl").getAsString());
        // The two parts are kept under the file id with a v or a suffix.
        assertTrue(player.bankFiles().containsAll(Arrays.asList("media-30v", "media-30a")));

        player.android.layerShowVideo("30", 10, 20, 300, 200);
        View layer = player.activity.findViewById(R.id.videoPlayerLayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer.getLayoutParams();
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The four arguments become the layer's left margin, top margin, width and height, in that
        // order.
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        Player exo = exoPlayer(player);
        // Each wav lasts 300 ms, so waiting for STATE_ENDED lets the whole media play through.
        Harness.waitFor(() -> exo.getPlaybackState() == Player.STATE_ENDED);
        // Two track groups show the separate audio file was played alongside the video file.
        assertEquals(2, exo.getCurrentTracks().getGroups().size());
        String telemetry = player.activity.getPlayerTelemetry();
        assertTrue(telemetry.contains("media-30a"));
        // the load control that the telemetry reads is the player's own
        assertFalse(telemetry.contains("Buffer Allocation: 0 B"));

        // Hiding the layer also stops the player, leaving it idle rather than ended.
        player.android.layerHideVideo();
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
    }

    @Test
    public void layerShowVideoStreamPlaysHls() throws Exception {
        // The playlist has one 4.0 s entry and an end tag, so its duration is known from the
        // playlist alone; serve returns the URL to play.
        String playlist = Harness.serve("live.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nsegment.ts\n#EXT-X-ENDLIST\n")
                .getBytes(StandardCharsets.US_ASCII));
        Harness player = new Harness();

        player.android.layerShowVideoStream("HLS", playlist, 0, 0, 640, 360);
        Player exo = exoPlayer(player);
        // A duration of 4000 ms shows the playlist was fetched and parsed.
        Harness.waitFor(() -> exo.getDuration() == 4000);
        assertEquals(playlist, exo.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void debugInformationShowsTelemetryWhileVideoShowsAndTheDeviceLog() throws Exception {
        // File 31 is already kept, so it can be shown straight away.
        Harness player = withKeptFile("31");
        TextView overlay = player.activity.findViewById(R.id.telemetryText);

        // Turning debug information on does not show the overlay by itself; it appears once a
        // video layer is visible.
        player.android.systemSetShowDebugInformation(true);
        assertEquals(View.GONE, overlay.getVisibility());
        player.android.layerShowVideo("31", 0, 0, 100, 100);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // the player buffers through the load control that telemetry reads
        Harness.waitFor(() -> !player.android.systemGetDebugInfo().contains("Buffer Allocation: 0 B"));
        // Advancing the main looper clock by 1100 ms gives the overlay time to refresh its text
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(overlay.getText().toString().startsWith("Position: "));

        String debugInfo = player.android.systemGetDebugInfo();
        assertTrue(debugInfo.startsWith("Position: "));
        // A blank line separates the telemetry from the device log that follows it.
        assertTrue(debugInfo.contains("\n\n"));
        // The log includes the activity's own debug lines, such as the one from onCreate.
        assertTrue(debugInfo.contains("D/MainActivity: onCreate"));

        // Turning it off hides the overlay even while the video layer still shows.
        player.android.systemSetShowDebugInformation(false);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void pauseAndResumeAreSentToThePageAndPauseReleasesThePlayer() throws Exception {
        Harness player = withKeptFile("32");
        player.android.layerShowVideo("32", 0, 0, 100, 100);
        PlayerView view = player.activity.findViewById(R.id.simpleExoPlayerView);

        // Pausing through the lifecycle controller detaches the player from the view.
        player.controller.pause();
        assertNull(view.getPlayer());
        player.controller.resume();
        // Each event reads as a name and then an argument; both lifecycle events carry none, shown
        // as null, and arrive in pause-then-resume order.
        assertEquals(Arrays.asList("systemAppSuspend null", "systemAppResume null"), player.events());
    }
}
