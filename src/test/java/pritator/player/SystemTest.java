/*
 * Robolectric tests of the device description and screen control that player.android gives the
 * page. The JSON from systemGetInfo is parsed with Gson and checked against Build fields, a codec
 * registered beforehand in ShadowMediaCodecList, and the activity's own display readings.
 * Orientation requests are read back through getRequestedOrientation. DisplayStats is driven
 * through a table of sizes and rotations set on the shadow display.
 */
package pritator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodecList;

import media.topaz.core.data.Orientation;
import pritator.player.utils.DisplayStats;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    @Test
    public void systemGetInfoDescribesTheDevice() throws Exception {
        // Registering one decoder with a single audio/mp4a-latm format gives codecs[0] a known
        // name and a known first supported type.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build())
                .build());
        Harness player = new Harness();

        JsonObject info = JsonParser.parseString(player.android.systemGetInfo()).getAsJsonObject();
        // A fresh start reports the debug overlay as off.
        assertEquals(false, info.get("showDebugInformation").getAsBoolean());
        assertEquals("0.0.6", info.get("versionName").getAsString());
        assertEquals("Android", info.get("platform").getAsString());
        assertEquals(Build.VERSION.RELEASE, info.get("osVersion").getAsString());
        assertEquals(Build.MODEL, info.get("model").getAsString());
        JsonObject codec = info.getAsJsonObject("capabilities").getAsJsonArray("codecs").get(0).getAsJsonObject();
        assertEquals("test.aac.decoder", codec.get("name").getAsString());
        assertEquals("audio/mp4a-latm", codec.getAsJsonArray("supportedTypes").get(0).getAsString());
        // Only the shape is checked, digits on both sides of an x such as 1280x720, since the
        // numbers depend on the emulated screen.
        assertTrue(info.get("viewportSize").getAsString().matches("\\d+x\\d+"));
        // The info repeats the activity's own display readings, so the expected values come from
        // those same methods rather than fixed strings.
        assertEquals(player.activity.getDisplayPhysicalResolution(), info.get("physicalResolution").getAsString());
        assertEquals(player.activity.getDisplayOrientation().name(), info.get("orientation").getAsString());
    }

    @Test
    public void systemSetOrientationTurnsTheScreen() throws Exception {
        Harness player = new Harness();
        // Each name maps to one ActivityInfo constant and is read back straight after the call, so
        // each step checks only the latest request.
        player.android.systemSetOrientation("vertical");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.activity.getRequestedOrientation());
        player.android.systemSetOrientation("reverseVertical");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, player.activity.getRequestedOrientation());
        player.android.systemSetOrientation("horizontal");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.activity.getRequestedOrientation());
    }

    @Test
    public void displayStatsFollowTheRotationFromTheNaturalOrientation() throws Exception {
        Harness player = new Harness();
        Display display = ShadowDisplay.getDefaultDisplay();
        // The display reports a single 1920x1080 mode, yet the expected physical resolution in
        // every case follows the current width and height order.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(), new Display.Mode(1, 1920, 1080, 60f));
        // width, height, rotation -> orientation, physical resolution
        Object[][] cases = {
                {1920, 1080, Surface.ROTATION_0, Orientation.horizontal, "1920x1080"},
                {1080, 1920, Surface.ROTATION_90, Orientation.vertical, "1080x1920"},
                {1080, 1920, Surface.ROTATION_270, Orientation.reverseVertical, "1080x1920"},
                {1080, 1920, Surface.ROTATION_0, Orientation.vertical, "1080x1920"},
                {1080, 1920, Surface.ROTATION_180, Orientation.reverseVertical, "1080x1920"},
                {1920, 1080, Surface.ROTATION_90, Orientation.horizontal, "1920x1080"},
                {1920, 1080, Surface.ROTATION_270, Orientation.horizontal, "1920x1080"},
        };
        // Wide sizes give horizontal at rotations 0, 90 and 270. Tall sizes give vertical at 0 or
        // 90 and reverseVertical at 180 or 270. For example, 1080x1920 at ROTATION_270 expects
        // reverseVertical and "1080x1920".
        for (Object[] c : cases) {
            // All three values are set before reading, since the orientation depends on the shape
            // and the rotation together.
            shadowOf(display).setWidth((int) c[0]);
            shadowOf(display).setHeight((int) c[1]);
            shadowOf(display).setRotation((int) c[2]);
            // The label is passed as the assertion message so a failure names its case, for
            // example "1080x1920 rotation 3".
            String name = c[0] + "x" + c[1] + " rotation " + c[2];
            assertEquals(name, c[3], DisplayStats.getDisplayOrientation(player.activity));
            assertEquals(name, c[4], DisplayStats.getDisplayPhysicalResolution(player.activity));
        }
    }
}
