package media.topaz.core.data;

/**
 * audioUrl is null for a file without separate audio.
 */
public class GetMediaFileUrlsResponse {
    public String url;
    public String audioUrl;
}
