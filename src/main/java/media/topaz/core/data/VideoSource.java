package media.topaz.core.data;

/**
 * audioFilePath is a separate audio file played together with the video, or null.
 */
public class VideoSource {
    public VideoSourceType type;
    public String videoFilePath;
    public String audioFilePath;
}
