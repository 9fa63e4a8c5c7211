/*
 * Single activity that hosts a transparent WebView running the player page and acts as its native
 * side. One WebAppInterface serves as the "Android" JavaScript object and, as webAppFeatures,
 * serves intercepted requests, loads the page in offline mode, and receives lifecycle events and
 * storage changes. Through UiController the web side runs scripts, loads pages, sets the
 * orientation, places a native VideoLayer at given coordinates, and reads display and telemetry
 * data. View changes are posted with runOnUiThread. The telemetry overlay exists only while debug
 * information is on and the video layer is shown.
 */
package pritator.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Util;

import java.io.InputStream;

import media.topaz.core.core.FullScreenMode;
import media.topaz.core.core.UiController;
import media.topaz.core.core.WebAppFeatures;
import media.topaz.core.core.WebAppInterface;
import media.topaz.core.data.Orientation;
import media.topaz.core.data.VideoSource;
import media.topaz.core.media.StorageTracker;
import media.topaz.core.player.TelemetryViewWrapper;
import media.topaz.core.player.VideoLayer;

import pritator.player.utils.DisplayStats;

public class MainActivity extends AppCompatActivity implements UiController {

    private static final String TAG = "MainActivity";
    private static final String LIFECYCLE_TAG = "MainActivity lifecycle";
    /**
     * RunConfig.getCurrent builds a new object, so this activity and its WebAppInterface share one
     * config whose showDebugInformation can change at runtime.
     */
    private final RunConfig config = RunConfig.getCurrent();

    private String userAgent;
    private WebView webview;
    private BroadcastReceiver broadcastReceiver;
    private WebAppFeatures webAppFeatures;
    private TelemetryViewWrapper telemetryViewWrapper;
    private VideoLayer videoLayer;

    private WebAppInterface webViewCustomInterface;
    /**
     * Changed only inside UI-thread runnables; together with config.showDebugInformation it
     * decides whether a telemetry overlay exists.
     */
    private boolean videoLayerIsVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        webViewCustomInterface = new WebAppInterface(this, this, config);
        // The same object under its WebAppFeatures type; it must be set before configureWebView,
        // whose request interceptor reads it.
        webAppFeatures = webViewCustomInterface;
        // Registered before any view exists and unregistered in onDestroy, so storage events are
        // handled for the activity's whole lifetime.
        subscribeOnSystemEvents();

        FullScreenMode.enable(this);
        setContentView(R.layout.activity_main);

        webview = findViewById(R.id.webView);

        // Media3 appends the app version, the Android release and the library name to this
        // argument; the WebView and VideoLayer both use the result.
        userAgent = Util.getUserAgent(this, "Mozilla/5.0 (X11; Linux x86_64; rv:10.0) Gecko/20150101 Firefox/47.0 (Chrome)");
        videoLayer = new VideoLayer(this, findViewById(R.id.simpleExoPlayerView), findViewById(R.id.videoPlayerLayout), userAgent);

        // The order matters here. The client, the settings and the bridge must be in place before
        // the first load, and the telemetry check needs videoLayer. With videoLayerIsVisible still
        // false, that check creates nothing.
        configureWebView();
        navigatePlayerUrl();
        updateTelemetryViewVisibility();
    }

    private void configureWebView() {
        // Fully transparent white
        webview.setBackgroundColor(0x00FFFFFF);

        // setWebContentsDebuggingEnabled applies to every WebView in the process and is read only
        // here, so turning debug information on later does not enable it.
        if (config.showDebugInformation) {
            //Enabling remote debugging of web contents.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = webview.getSettings();

        webSettings.setJavaScriptEnabled(true); //Enabling JS.
        webSettings.setMediaPlaybackRequiresUserGesture(false); //Allows play automatically.
        webSettings.setUserAgentString(this.userAgent);
        // Every load skips the HTTP cache and goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebViewClient(new WebViewClient() {
            // Runs for each resource request, on a WebView background thread. A non-null stream
            // from openFileByUrl is served with a generic MIME type; null lets the WebView fetch
            // the URL normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                InputStream inputStream = webAppFeatures.openFileByUrl(url);
                if (inputStream != null) {
                    return new WebResourceResponse("application/unknown", "", inputStream);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }
        });

        // The bridge reaches pages loaded after this call, so it must come before
        // navigatePlayerUrl; the name must match removeJavascriptInterface in onDestroy.
        webview.addJavascriptInterface(webViewCustomInterface, "Android");
    }

    private void navigatePlayerUrl() {
        // RunConfig ties offline mode to production mode, which holds for the config from
        // getCurrent; page loading is then left to webAppFeatures.
        if (config.isOfflineModeEnabled()) {
            Log.d(TAG, "navigatePlayerUrl; isOfflineModeEnabled = true");
            webAppFeatures.smartLoadPlayerHtml();
        } else {
            Log.d(TAG, "navigatePlayerUrl; config.getPlayerUrl() = " + config.getPlayerUrl());
            webview.loadUrl(config.getPlayerUrl());
        }
    }

    /*********************** UiController interface - start ***************************/

    @Override
    public void webViewEvaluateJavaScript(final String jsCode) {
        Log.d(TAG, "webViewEvaluateJavaScript, jsCode = " + jsCode);
        // The WebView is used only on the UI thread. The null check drops scripts that arrive
        // after onDestroy, and the javascript: URL runs jsCode in the current page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webview != null) {
                    webview.loadUrl("javascript:" + jsCode);
                }
            }
        });
    }

    @Override
    public void webViewLoadAsset(String assetPath) {
        webview.loadUrl("file:///android_asset/" + assetPath);
    }

    @Override
    public void webViewLoadSaved(String htmlContent) {
        if (webview == null) {
            return;
        }

        // Using the player URL as both the base and the history URL makes relative links and
        // origin checks resolve as if the saved HTML had come from that server.
        webview.loadDataWithBaseURL(config.getPlayerUrl(), htmlContent, "text/html", "UTF-8", config.getPlayerUrl());
    }

    @Override
    public void setScreenOrientation(Orientation screenOrientation) {
        // Only the two vertical values choose portrait modes; horizontal, any other value and null
        // all fall through to landscape.
        if (screenOrientation == Orientation.vertical) {
            // Portrait Mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (screenOrientation == Orientation.reverseVertical) {
            // Reverse Portrait Mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            // Landscape mode.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void layerShowVideo(final VideoSource videoSource, final int displayX, final int displayY, final int width,
                               final int height) {
        // The flag is set before the telemetry check so that an overlay gets built when debug
        // information is on; the hide path clears it after hiding the layer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLayerIsVisible = true;
                updateTelemetryViewVisibility();
                videoLayer.layerShowVideo(videoSource, displayX, displayY, width, height);
            }
        });
    }

    @Override
    public void layerHideVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLayer.layerHideVideo();
                videoLayerIsVisible = false;
                updateTelemetryViewVisibility();
            }
        });
    }

    @Override
    public String getDisplayPhysicalResolution() {
        return DisplayStats.getDisplayPhysicalResolution(this);
    }

    @Override
    public String getDisplayViewportSize() {
        // getRealMetrics measures the whole display, system bars included, in the current
        // rotation; for example, a 1920x1080 landscape screen yields "1920x1080".
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    @Override
    public Orientation getDisplayOrientation() {
        return DisplayStats.getDisplayOrientation(this);
    }

    @Override
    public String getPlayerTelemetry() {
        return videoLayer.getTelemetry();
    }

    @Override
    public boolean getShowDebugInformation() {
        return config.showDebugInformation;
    }

    @Override
    public void setShowDebugInformation(final boolean value) {
        // The write and the telemetry update are posted together so they stay ordered with show
        // and hide requests.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                config.showDebugInformation = value;
                updateTelemetryViewVisibility();
            }
        });
    }

    /**
     * While both flags hold, each call releases any old wrapper and builds a new one, so at most
     * one is bound to videoLayer. Otherwise any wrapper is released and dropped.
     */
    private void updateTelemetryViewVisibility() {
        if (config.showDebugInformation && videoLayerIsVisible) {
            if (telemetryViewWrapper != null)
                telemetryViewWrapper.release();
            telemetryViewWrapper = new TelemetryViewWrapper(this, findViewById(R.id.telemetryText), videoLayer);
        } else if (telemetryViewWrapper != null) {
            telemetryViewWrapper.release();
            telemetryViewWrapper = null;
        }
    }

    /*********************** UiController interface - end ***************************/

    /*********************** Application lifecycle - start ***************************/

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LIFECYCLE_TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LIFECYCLE_TAG, "onResume");
        // Lifecycle changes go to the web app as API events with no payload.
        webAppFeatures.triggerApiEvent("systemAppResume", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LIFECYCLE_TAG, "onPause");
        webAppFeatures.triggerApiEvent("systemAppSuspend", null);

        // The native player is told only when the activity is hiding, not when it resumes.
        videoLayer.onActivityHiding();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LIFECYCLE_TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LIFECYCLE_TAG, "onDestroy");

        // Teardown runs in this order: the overlay, then the receiver, then the WebView. The
        // WebView gets a blank page before its bridge is removed and it is destroyed.
        if (telemetryViewWrapper != null) {
            telemetryViewWrapper.release();
            telemetryViewWrapper = null;
        }

        unsubscribeFromSystemEvents();

        webview.loadUrl("about:blank");
        webview.removeJavascriptInterface("Android");
        webview.destroy();
        // Set to null so that queued script runnables and webViewLoadSaved skip the destroyed
        // view.
        webview = null;
    }

    /*********************** Application lifecycle - end ***************************/

    /******************** Internal system events - start ***************************/

    private void subscribeOnSystemEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media broadcasts carry a file: URI. A filter without a data scheme matches only intents
        // with no data, so without this line none of these actions would arrive.
        filter.addDataScheme("file");

        // Add storage broadcast receiver for monitoring storage
        // add/remove/(un)mount events.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_MEDIA_MOUNTED counts as an addition; every other listed action is
                // reported as a removal.
                final String path = intent.getData().getPath();
                final boolean isAdded = intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // StorageTracker maps the mount path and package name to an app files
                        // path; a null result means the event is ignored.
                        String appFilesPath = StorageTracker.getAppFilesPathByMediaIntentPath(path,
                                getPackageName());

                        if (appFilesPath != null) {
                            webAppFeatures.onStorageChanged(isAdded, appFilesPath);
                        }
                    }
                });
            }
        };

        registerReceiver(broadcastReceiver, filter);
    }

    private void unsubscribeFromSystemEvents() {
        // Pairs with registerReceiver in subscribeOnSystemEvents.
        this.unregisterReceiver(broadcastReceiver);
    }

    /******************** Internal system events - end ***************************/
}
