package pritator.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): Robolectric plays Android and starts the program from its manifest,
 * against the API stand-in; this prints what the WebView shows. Not a test: the test run leaves it
 * out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        Harness.servePlayerPage();
        Harness player = new Harness();
        Harness.waitFor(() -> player.page.loads.size() >= 2);
        System.out.println("API stand-in: " + Harness.api.baseUrl());
        for (String load : player.page.loads) {
            String asset = "file:///android_asset/";
            String shown = !load.startsWith(asset) ? load : new String(
                    player.activity.getAssets().open(load.substring(asset.length())).readAllBytes(), "UTF-8");
            System.out.println("The WebView shows " + load.substring(0, Math.min(40, load.length())) + "...:\n" + shown);
        }
    }
}
