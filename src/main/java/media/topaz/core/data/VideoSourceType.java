package media.topaz.core.data;

/**
 * Streams the video layer can play. A source with no type is a local file.
 */
public enum VideoSourceType {
    HLS
}
