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
        String asset = "file:///android_asset/";
        for (String load : player.page.loads) {
            if (load.startsWith(asset)) {
                System.out.println("The WebView shows " + load + ":\n" + new String(
                        player.activity.getAssets().open(load.substring(asset.length())).readAllBytes(), "UTF-8"));
            } else {
                System.out.println("The WebView shows the player page from the server:\n" + load);
            }
        }
    }
}
