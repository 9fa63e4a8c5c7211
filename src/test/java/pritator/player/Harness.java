package pritator.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.topaz.core.core.WebAppInterface;
import media.topaz.core.media.MediaPackageThreadSafe;
import stubs.ApiServer;

/**
 * Does Android's part for the tests and the start: the API stand-in on 127.0.0.1, the activity
 * started as Android starts it, FileDownloader's service, and what reaches the page.
 */
public class Harness {
    private static final Pattern EVENT = Pattern.compile("^javascript:page\\.onEvent\\(\"(\\w+)\",(.*)\\)$");
    /**
     * One stand-in a sandbox, since RunConfig reads its URL once.
     */
    public static ApiServer api;
    public static File apiDir;
    private static HttpServer testServer;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final PageWebView page;
    public final WebAppInterface android;

    public Harness() throws IOException {
        api();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        page = Shadow.extract(webView);
        android = (WebAppInterface) page.getJavascriptInterface("Android");
        android.setEventHandler("page.onEvent");
    }

    public static ApiServer api() throws IOException {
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
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Puts a media file on the stand-in and returns its URL.
     */
    public static String serve(String name, byte[] content) throws IOException {
        api();
        Files.write(apiDir.toPath().resolve(name), content);
        return api.baseUrl() + "/media/" + name;
    }

    /**
     * A server that is unlike the stand-in: /slow/N sends N bytes with a pause of two seconds
     * halfway, /nolength sends no Content-Length.
     */
    public static String testServer() throws IOException {
        if (testServer == null) {
            testServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            testServer.createContext("/slow/", exchange -> {
                int size = Integer.parseInt(exchange.getRequestURI().getPath().substring(6));
                exchange.sendResponseHeaders(200, size);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(new byte[size / 2]);
                    body.flush();
                    Thread.sleep(2000);
                    body.write(new byte[size - size / 2]);
                } catch (IOException | InterruptedException ignored) {
                }
            });
            testServer.createContext("/nolength", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[100]);
                exchange.close();
            });
            testServer.setExecutor(Executors.newCachedThreadPool());
            testServer.start();
        }
        return "http://127.0.0.1:" + testServer.getAddress().getPort();
    }

    /**
     * Binds FileDownloader to its service, as Android would; once a sandbox, since its singletons
     * outlive a test.
     */
    public static void bindFileDownloader() {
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
    public static void waitFor(BooleanSupplier condition) {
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
    public List<String> events() {
        List<String> events = new ArrayList<>();
        for (String load : page.loads) {
            Matcher m = EVENT.matcher(load);
            if (m.matches()) events.add(m.group(1) + " " + m.group(2));
        }
        return events;
    }

    /**
     * The statuses that queueFileStatusUpdate events gave fileId, in order; progress events
     * repeat nowDownloading.
     */
    public List<String> statuses(String fileId) {
        List<String> statuses = new ArrayList<>();
        for (String event : events()) {
            if (!event.startsWith("queueFileStatusUpdate ")) continue;
            JsonObject data = JsonParser.parseString(event.substring(event.indexOf(' ') + 1)).getAsJsonObject();
            if (data.get("id").getAsString().equals(fileId)) statuses.add(data.get("status").getAsString());
        }
        return statuses;
    }

    /**
     * Waits until the page is told of a status that ends fileId's download, and returns the file
     * as the page reads it.
     */
    public JsonObject waitForEnd(String fileId) {
        waitFor(() -> {
            List<String> statuses = statuses(fileId);
            return !statuses.isEmpty() && !statuses.get(statuses.size() - 1).equals("nowDownloading");
        });
        return file(fileId);
    }

    /**
     * The file as the page reads it with queueGetFile.
     */
    public JsonObject file(String fileId) {
        return JsonParser.parseString(android.queueGetFile(fileId)).getAsJsonObject();
    }

    /**
     * The folders of the disk banks, as queueGetBanks gives them.
     */
    public List<File> banks() {
        List<File> banks = new ArrayList<>();
        for (JsonElement bank : JsonParser.parseString(android.queueGetBanks()).getAsJsonArray()) {
            banks.add(new File(bank.getAsJsonObject().get("id").getAsString()));
        }
        return banks;
    }

    /**
     * The names of the files in all banks (FileDownloader keeps a folder there).
     */
    public List<String> bankFiles() {
        List<String> names = new ArrayList<>();
        for (File bank : banks()) {
            for (File file : bank.listFiles()) if (file.isFile()) names.add(file.getName());
        }
        return names;
    }

    public MediaPackageThreadSafe mediaPackage() throws ReflectiveOperationException {
        Field field = WebAppInterface.class.getDeclaredField("mediaPackage");
        field.setAccessible(true);
        return (MediaPackageThreadSafe) field.get(android);
    }
}
