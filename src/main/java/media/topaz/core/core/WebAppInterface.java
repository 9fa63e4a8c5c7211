/*
 * Bridges the web page and the native side. Its @JavascriptInterface methods let page script keep
 * key/value strings in shared preferences, drive the video layer, read system and debug info and
 * manage the media queue. Its WebAppFeatures methods let native parts reach the same store, the
 * server API and the page. Construction loads or creates a persistent device id, then builds the
 * server API with it and a media package that is handed this object back. Events reach the page as
 * JavaScript calls to the handler set by setEventHandler, and none are sent until one is set.
 */
package media.topaz.core.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import media.topaz.core.data.CodecDescription;
import media.topaz.core.data.Orientation;
import media.topaz.core.data.PlayerCapabilities;
import media.topaz.core.data.SystemInfo;
import media.topaz.core.data.VideoSource;
import media.topaz.core.data.VideoSourceType;
import media.topaz.core.media.MediaPackageThreadSafe;

public class WebAppInterface implements WebAppFeatures {

    private final Context context;
    private static final String DEVICE_ID_DB_KEY = "core/deviceId";
    private static final String TAG = "WebAppInterface";
    /**
     * Static, so the codec scan in getCapabilities runs once per process and its result is shared
     * by every instance.
     */
    private static PlayerCapabilities playerCapabilities;
    private String deviceId;
    private SharedPreferences sharedPreferences;
    private UiController ui;
    private ServerApiThreadSafe serverApi;
    private MediaPackageThreadSafe mediaPackage;
    private String eventFunction;
    private StartupCodeLoader startupCodeLoader = null;

    public WebAppInterface(final Context context, UiController ui, Config config) {
        this.context = context;
        // Preferences must be set before requireDeviceId, which reads them through dbGet, and the
        // id must exist before the server API is built with it.
        this.sharedPreferences = context.getSharedPreferences(
                "prefs", Context.MODE_MULTI_PROCESS);
        this.ui = ui;
        requireDeviceId();

        this.serverApi = new ServerApiThreadSafe(config.getApiBaseUrl(), this.deviceId);

        this.mediaPackage = new MediaPackageThreadSafe(context, this);

    }

    private void requireDeviceId() {
        Gson gson = new Gson();
        String saved = dbGet(DEVICE_ID_DB_KEY, null);
        if (saved == null) {
            // generates a long random id from two uuids
            this.deviceId = UUID.randomUUID().toString().replace("-", "").substring(12) + UUID.randomUUID().toString().replace("-", "").substring(12);
            dbSet(DEVICE_ID_DB_KEY, gson.toJson(this.deviceId));
        } else
            this.deviceId = gson.fromJson(saved, String.class);
    }

    // Loading

    @Override
    public void smartLoadPlayerHtml() {
        // Each call replaces the loader, so the cache methods below act on the latest loader and
        // do nothing before the first call.
        this.startupCodeLoader = new StartupCodeLoader(this, ui);
        this.startupCodeLoader.run();
    }

    @Override
    @JavascriptInterface
    public void dbSet(String key, String value_json) {
        // apply writes to disk in the background, and later reads in this process see the new
        // value at once.
        this.sharedPreferences.edit().putString(key, value_json).apply();
    }

    @Override
    @JavascriptInterface
    public String dbGet(String key, String default_json) {
        return this.sharedPreferences.getString(key, default_json);
    }

    @JavascriptInterface
    public void cacheFreshPlayerHtml(String code) {
        if (this.startupCodeLoader != null)
            this.startupCodeLoader.freshPlayerHtml(code);
    }

    @JavascriptInterface
    public void cacheReloadPlayerToNewerVersion() {
        if (this.startupCodeLoader != null)
            this.startupCodeLoader.reloadPlayerToNewerVersion();
    }

    // Video layer

    @JavascriptInterface
    public void layerShowVideoStream(String type, String videoFilePath, int x, int y, int width, int height) {
        VideoSource source = new VideoSource();
        // valueOf throws IllegalArgumentException unless type exactly matches a VideoSourceType
        // constant name.
        source.type = VideoSourceType.valueOf(type);
        source.videoFilePath = videoFilePath;
        this.ui.layerShowVideo(source, x, y, width, height);
    }

    @JavascriptInterface
    public void layerShowVideo(String fileId, int x, int y, int width, int height) {
        // Here the paths come from the media package's local files for fileId rather than from the
        // caller, and the source type is not set.
        MediaPackageThreadSafe.MediaFilePaths paths = this.mediaPackage.getMediaFilePaths(fileId);
        VideoSource source = new VideoSource();
        source.videoFilePath = paths.videoPath;
        source.audioFilePath = paths.audioPath;
        this.ui.layerShowVideo(source, x, y, width, height);
    }

    @JavascriptInterface
    public void layerHideVideo() {
        this.ui.layerHideVideo();
    }

    // System
    @JavascriptInterface
    public String systemGetInfo() {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "Not found";
        }

        // versionName falls back to Not found if the package lookup fails. The rest of the info
        // comes from the UI controller and Build, and the whole object is returned as JSON.
        SystemInfo info = new SystemInfo(
                this.ui.getShowDebugInformation(),
                versionName,
                "Android",
                Build.VERSION.RELEASE,
                Build.MODEL,
                this.ui.getDisplayViewportSize(),
                this.ui.getDisplayPhysicalResolution(),
                this.getCapabilities(),
                this.ui.getDisplayOrientation()
        );
        return new Gson().toJson(info);
    }

    @JavascriptInterface
    public String systemGetDebugInfo() {
        try {
            StringBuilder b = new StringBuilder();
            b.append(this.ui.getPlayerTelemetry());
            b.append('\n');
            b.append('\n');
            // Dumps the current log buffer once (-d) and reads it to the end. The reader is closed
            // and the process destroyed even if reading fails, and an IOException comes back as a
            // text message instead of being thrown.
            java.lang.Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    b.append(line);
                    b.append('\n');
                }
            } finally {
                bufferedReader.close();
                process.destroy();
            }
            return b.toString();
        } catch (IOException e) {
            return "Exception caught on logs. " + e.getClass() + ": " + e.getMessage();
        }
    }

    private PlayerCapabilities getCapabilities() {
        if (WebAppInterface.playerCapabilities != null) {
            return WebAppInterface.playerCapabilities;
        }
        // Lists every codec MediaCodecList reports, by index, with its name and MIME types. The
        // result is cached on first use.
        int count = MediaCodecList.getCodecCount();
        CodecDescription[] codecs = new CodecDescription[count];
        for (int i = 0; i < count; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            CodecDescription codec = new CodecDescription();
            codec.name = mediaCodecInfo.getName();
            codec.supportedTypes = mediaCodecInfo.getSupportedTypes();
            codecs[i] = codec;
        }
        WebAppInterface.playerCapabilities = new PlayerCapabilities();
        WebAppInterface.playerCapabilities.codecs = codecs;
        return WebAppInterface.playerCapabilities;
    }

    @JavascriptInterface
    public void systemSetOrientation(String orientation) {
        // Same exact-name rule as layerShowVideoStream: an unknown orientation value throws.
        this.ui.setScreenOrientation(Orientation.valueOf(orientation));
    }

    @JavascriptInterface
    public void systemSetShowDebugInformation(boolean value) {
        this.ui.setShowDebugInformation(value);
    }

    // Player orders

    @JavascriptInterface
    public String queueGetBanks() {
        // The queue getters return the media package's answers as JSON strings for the page.
        return new Gson().toJson(this.mediaPackage.queueGetBanks());
    }

    @JavascriptInterface
    public String queueGetList() {
        return new Gson().toJson(this.mediaPackage.queueGetList());
    }

    @JavascriptInterface
    public String queueGetFile(String fileId) {
        return new Gson().toJson(this.mediaPackage.queueGetFile(fileId));
    }

    @JavascriptInterface
    public void setEventHandler(String eventFunction) {
        // Stored as a raw expression name and later spliced into JavaScript by triggerApiEvent.
        this.eventFunction = eventFunction;
        Log.d(TAG, "setEventHandler " + eventFunction);
    }

    @JavascriptInterface
    public void queueAddFile(String fileId, String videoUrl, String audioUrl) {
        // empty urls are passed on as null
        this.mediaPackage.queueAddFile(
                fileId,
                "".equals(videoUrl) ? null : videoUrl,
                "".equals(audioUrl) ? null : audioUrl
        );
    }

    @JavascriptInterface
    public void queueRemoveFile(String fileId) {
        this.mediaPackage.queueRemoveFile(fileId);
    }

    @JavascriptInterface
    public void queueWipeDiskBanks() {
        this.mediaPackage.queueWipeDiskBanks();
    }

    @Override
    public void triggerApiEvent(String id, Object object) {
        if (this.eventFunction != null) {
            Gson gson = new Gson();
            // With eventFunction app.onEvent, id queueStorageChanged and a null object, this
            // yields app.onEvent("queueStorageChanged",null). Both arguments are JSON-encoded, so
            // strings arrive quoted.
            String jsonCode = this.eventFunction + "(" + gson.toJson(id) + "," + gson.toJson(object) + ")";
            Log.d(TAG, "triggerApiEvent, jsonCode = " + jsonCode);
            this.ui.webViewEvaluateJavaScript(jsonCode);
        }
    }

    @Override
    public InputStream openFileByUrl(String url) {
        Log.d(TAG, "openFileByUrl, url = " + url);
        return this.mediaPackage.openFileByUrl(url);
    }

    @Override
    public void onStorageChanged(boolean connected, String disk) {
        // The page is told of the change only when the media package's onStorageChanged returns
        // true.
        if (this.mediaPackage.onStorageChanged(connected, disk))
            this.triggerApiEvent("queueStorageChanged", null);
    }

    @Override
    public ServerApiThreadSafe getServerApi() {
        return this.serverApi;
    }

}
