package pritator.player;

import media.topaz.core.core.Config;

class RunConfig implements Config {

    /**
     * The system property player.apiBaseUrl points the API at another server, such as the
     * stand-in on this machine; the app stays in production mode.
     */
    private static final String PRODUCTION_URL = System.getProperty("player.apiBaseUrl", "https://api.mediaplayer.example/v1");

    public boolean showDebugInformation;

    private final String TAG = "RunConfig";
    private final String apiBaseUrl;

    public RunConfig(String apiBaseUrl, boolean showDebugInformation) {
        this.apiBaseUrl = apiBaseUrl;
        this.showDebugInformation = showDebugInformation;
    }

    /**
     * Always the production URL with debug off, so isOfflineModeEnabled is always true.
     */
    public static RunConfig getCurrent() {
        return new RunConfig(PRODUCTION_URL, false);
    }

    @Override
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getPlayerUrl() {
        return "https://api.mediaplayer.example";
    }

    public boolean isInProductionMode() {
        return PRODUCTION_URL.equals(apiBaseUrl);
    }

    /**
     * Offline mode follows production mode: the player HTML is loaded locally instead of from
     * getPlayerUrl.
     */
    public boolean isOfflineModeEnabled() {
        return isInProductionMode();
    }
}
