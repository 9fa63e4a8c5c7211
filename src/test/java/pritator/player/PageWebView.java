package pritator.player;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The WebView as the tests see it: every page load and script, in order (Robolectric's own
 * shadow keeps only the last one). Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public final List<String> loads = new CopyOnWriteArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        loads.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loads.add(data);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
