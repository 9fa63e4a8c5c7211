/*
 * Abstracts the screen for the rest of the program: it runs script in the WebView and loads an
 * asset or saved HTML into it. It also shows or hides a video layer at a display position and
 * size, sets orientation, and reads display facts, telemetry and the debug flag.
 */
package media.topaz.core.core;

import media.topaz.core.data.Orientation;
import media.topaz.core.data.VideoSource;

/**
 * The screen that hosts the web app: its WebView, video layer and display.
 */
public interface UiController {
    void webViewEvaluateJavaScript(String jsCode);

    void webViewLoadAsset(String assetPath);

    void webViewLoadSaved(String htmlContent);

    void setScreenOrientation(Orientation screenOrientation);

    void layerShowVideo(VideoSource videoSource, int displayX, int displayY, int width, int height);

    void layerHideVideo();

    String getDisplayPhysicalResolution();

    String getDisplayViewportSize();

    Orientation getDisplayOrientation();

    String getPlayerTelemetry();

    boolean getShowDebugInformation();

    void setShowDebugInformation(boolean value);
}
