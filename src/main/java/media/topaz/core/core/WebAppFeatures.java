package media.topaz.core.core;

import java.io.InputStream;

/**
 * What the web app's bridge offers to the rest of the program: storage, API events to the page,
 * local files and the player page loading.
 */
public interface WebAppFeatures {
    ServerApiThreadSafe getServerApi();

    void dbSet(String key, String value_json);

    String dbGet(String key, String default_json);

    void triggerApiEvent(String id, Object object);

    /**
     * Returns null when the url is not one of the local files.
     */
    InputStream openFileByUrl(String url);

    void onStorageChanged(boolean connected, String disk);

    void smartLoadPlayerHtml();
}
