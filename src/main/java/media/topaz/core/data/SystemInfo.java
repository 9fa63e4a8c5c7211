/*
 * Holds one snapshot of device and player facts for the page. Every field is final and set only by
 * the constructor, and there are no getters. The values are therefore read only by serializing the
 * whole object to JSON, as its doc says, so field names become the JSON keys.
 */
package media.topaz.core.data;

/**
 * The device facts sent to the page as JSON.
 */
public class SystemInfo {
    private final boolean showDebugInformation;
    private final String versionName;
    private final String platform;
    private final String osVersion;
    private final String model;
    private final String viewportSize;
    private final String physicalResolution;
    private final PlayerCapabilities capabilities;
    private final Orientation orientation;

    public SystemInfo(boolean showDebugInformation, String versionName, String platform, String osVersion,
                      String model, String viewportSize, String physicalResolution,
                      PlayerCapabilities capabilities, Orientation orientation) {
        this.showDebugInformation = showDebugInformation;
        this.versionName = versionName;
        this.platform = platform;
        this.osVersion = osVersion;
        this.model = model;
        this.viewportSize = viewportSize;
        this.physicalResolution = physicalResolution;
        this.capabilities = capabilities;
        this.orientation = orientation;
    }
}
