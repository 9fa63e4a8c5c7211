package pritator.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.topaz.core.core.WebAppInterface;
import stubs.ApiServer;

/**
 * Does Android's part for the tests and the start: the API stand-in on 127.0.0.1, the activity
 * started as Android starts it, FileDownloader's service, and what reaches the page.
 */
class Harness {
    private static final Pattern EVENT = Pattern.compile("^javascript:page\\.onEvent\\(\"(\\w+)\",(.*)\\)$");
    /**
     * One stand-in a sandbox, since RunConfig reads its URL once.
     */
    static ApiServer api;
    static File apiDir;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final PageWebView page;
    final WebAppInterface android;

    Harness() throws IOException {
        api();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        page = Shadow.extract(webView);
        android = (WebAppInterface) page.getJavascriptInterface("Android");
    }

    static ApiServer api() throws IOException {
        if (api == null) {
            apiDir = Files.createTempDirectory("api").toFile();
            api = new ApiServer(0, apiDir);
            System.setProperty("player.apiBaseUrl", api.baseUrl());
        }
        return api;
    }

    static void servePlayerPage() throws IOException {
        api();
        Files.copy(Paths.get("stubs/www/player.html"), apiDir.toPath().resolve("player.html"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static File serve(String name, byte[] content) throws IOException {
        api();
        return Files.write(apiDir.toPath().resolve(name), content).toFile();
    }

    /**
     * Binds FileDownloader to its service, as Android would; once a sandbox, since its singletons
     * outlive a test.
     */
    static void bindFileDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        FileDownloader.setup(app);
        if (!FileDownloader.getImpl().isServiceConnected()) {
            Class<?> service = FileDownloadService.SeparateProcessService.class;
            FileDownloadService.SeparateProcessService created =
                    Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                    created.onBind(new Intent(app, service)));
        }
    }

    /**
     * Runs the main looper and the background threads until the condition holds, 20 s at most.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The events that reached the page's handler, "name data" each.
     */
    List<String> events() {
        List<String> events = new ArrayList<>();
        for (String load : page.loads) {
            Matcher m = EVENT.matcher(load);
            if (m.matches()) events.add(m.group(1) + " " + m.group(2));
        }
        return events;
    }

    /**
     * The data of the last queueFileStatusUpdate of fileId.
     */
    JsonElement lastStatus(String fileId) {
        JsonElement last = null;
        for (String event : events()) {
            if (!event.startsWith("queueFileStatusUpdate ")) continue;
            JsonElement data = JsonParser.parseString(event.substring(event.indexOf(' ') + 1));
            if (data.getAsJsonObject().get("id").getAsString().equals(fileId)) last = data;
        }
        return last;
    }

    String status(String fileId) {
        JsonElement data = lastStatus(fileId);
        return data == null ? null : data.getAsJsonObject().get("status").getAsString();
    }
}
