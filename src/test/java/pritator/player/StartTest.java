/*
 * Robolectric tests of app start-up. Each test builds a Harness, waits until its page has had at
 * least two loads, and then checks what was loaded, stored or sent. Values saved through
 * player.android's dbSet are read back by a later Harness, so one start can prepare the next. The
 * device id test depends on the request log being cleared before either start. The last test calls
 * the current thread's uncaught exception handler directly and reads the alarm it leaves behind.
 */
package pritator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import pritator.player.utils.AppRestartExceptionHandler;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The first two tests expect every start to load this first, before either the API page or the
     * internet prompt.
     */
    private static final String LOADER = "file:///android_asset/loaderScreens.html";

    @Test
    public void opensFullScreenWithTheLoaderThenThePlayerPageFromTheApi() throws Exception {
        Harness.servePlayerPage();
        Harness player = new Harness();
        // Waiting for two loads (the loader screen, then whatever the start chose) keeps the
        // assertions off a start that is still running.
        Harness.waitFor(() -> player.page.loads.size() >= 2);

        // The page is loaded as HTML text, not a URL, so the expected value is read straight from
        // player.html in the API folder.
        String playerHtml = new String(Files.readAllBytes(new File(Harness.apiDir, "player.html").toPath()), "UTF-8");
        assertEquals(Arrays.asList(LOADER, playerHtml), player.page.loads);
        // FLAG_FULLSCREEN is a single bit of the window flags, and masking it checks that bit
        // whatever else is set.
        assertTrue((player.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(player.activity.findViewById(R.id.simpleExoPlayerView));
        // the page is kept for a start without a server
        assertEquals(playerHtml, player.android.dbGet("core/playerHtml", null));
    }

    @Test
    public void withoutAServerLoadsTheStoredPageOrAsksForTheInternet() throws Exception {
        Harness.api();
        // With player.html gone the API has no page to give, and since nothing is stored yet the
        // start falls back to the loader's internet prompt.
        new File(Harness.apiDir, "player.html").delete();
        Harness first = new Harness();
        Harness.waitFor(() -> first.page.loads.size() >= 2);
        assertEquals(Arrays.asList(LOADER, "javascript:app.loaderScreens.askForInternet()"), first.page.loads);

        // Storing HTML under core/playerHtml makes the next start without a page load that text
        // instead of the prompt.
        first.android.dbSet("core/playerHtml", "<p>stored</p>");
        Harness second = new Harness();
        Harness.waitFor(() -> second.page.loads.size() >= 2);
        assertEquals(Arrays.asList(LOADER, "<p>stored</p>"), second.page.loads);
    }

    @Test
    public void theDeviceIdIsMadeOnceAndSentWithEveryRequest() throws Exception {
        // Clearing the recorded ids makes the later counts cover only this test's two starts.
        Harness.api().deviceIds.clear();
        Harness first = new Harness();
        Harness.waitFor(() -> first.page.loads.size() >= 2);
        // The stored value carries quote marks, which are dropped before the id's length is
        // measured.
        String deviceId = first.android.dbGet("core/deviceId", null).replace("\"", "");
        Harness second = new Harness();
        Harness.waitFor(() -> second.page.loads.size() >= 2);

        assertEquals(40, deviceId.length());
        assertEquals(new HashSet<>(Arrays.asList(deviceId)), new HashSet<>(Harness.api.deviceIds));
        // Set equality shows a single distinct id, and a count of 2 shows two requests were
        // recorded, both carrying it.
        assertEquals(2, Harness.api.deviceIds.size());
    }

    @Test
    public void aCrashSchedulesMainActivityAgain() {
        Context app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        assertTrue(handler instanceof AppRestartExceptionHandler);

        long before = System.currentTimeMillis();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash test"));

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The restart is due about 100 ms after the crash: with before = 1000 and the handler
        // returning at 1005, the trigger must fall within 1100..1105.
        assertTrue(alarm.getTriggerAtMs() >= before + 100 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 100);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // getBooleanExtra defaults to false, so an intent with no crash extra fails this check.
        assertTrue(restart.getBooleanExtra("crash", false));
    }
}
