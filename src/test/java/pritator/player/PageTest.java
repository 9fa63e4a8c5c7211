/*
 * Checks two page features across Harness instances. Values saved with dbSet survive a restart,
 * and a newer player page is only stored until the page asks to reload it.
 */
package pritator.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test
    public void dbSetKeepsValuesAcrossStartsAndDbGetFallsBackToTheDefault() throws Exception {
        Harness first = new Harness();
        first.android.dbSet("page/volume", "{\"level\":7}");
        // The first activity is fully torn down before the second starts, so the value must come
        // back from storage.
        first.controller.pause().stop().destroy();

        Harness second = new Harness();
        assertEquals("{\"level\":7}", second.android.dbGet("page/volume", "null"));
        assertEquals("null", second.android.dbGet("page/unknown", "null"));
    }

    @Test
    public void aFreshPlayerIsStoredAndLoadedOnlyWhenThePageAsks() throws Exception {
        Harness player = new Harness();
        Harness.waitFor(() -> player.page.loads.size() >= 2);

        player.android.cacheFreshPlayerHtml("<p>version 2</p>");
        // Storing the fresh page loads nothing, so there are still two loads.
        assertEquals(2, player.page.loads.size());
        player.android.cacheReloadPlayerToNewerVersion();
        // The reload makes the stored HTML the third load.
        assertEquals("<p>version 2</p>", player.page.loads.get(2));
    }
}
