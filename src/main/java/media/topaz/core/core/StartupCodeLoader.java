/*
 * Picks the player HTML the web view shows at startup. It shows a loader screen and fetches fresh
 * HTML off the main thread. If the fetch fails it falls back to the copy cached under
 * PLAYER_CODE_KEY, and if there is no cached copy it asks the page to request internet.
 */
package media.topaz.core.core;

import android.os.AsyncTask;

class StartupCodeLoader {

    private static final String PLAYER_CODE_KEY = "core/playerHtml";
    private final WebAppFeatures webAppFeatures;
    private final UiController ui;

    StartupCodeLoader(WebAppFeatures webAppFeatures, UiController ui) {
        this.webAppFeatures = webAppFeatures;
        this.ui = ui;
    }

    void run() {
        showLoading();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return webAppFeatures.getServerApi().getPlayerHtml();
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the web view calls made in
                // dispatchNewCode happen there.
                dispatchNewCode(result);
            }
        }.execute();
    }

    private void showLoading() {
        ui.webViewLoadAsset("loaderScreens.html");
    }

    private void dispatchNewCode(String code) {
        if (code != null) {
            webAppFeatures.dbSet(PLAYER_CODE_KEY, code);
            ui.webViewLoadSaved(code);
        } else {
            String saved = webAppFeatures.dbGet(PLAYER_CODE_KEY, null);
            if (saved != null) {
                ui.webViewLoadSaved(saved);
            } else {
                ui.webViewEvaluateJavaScript("app.loaderScreens.askForInternet()");
            }
        }
    }

    /**
     * Only updates the cache; the page keeps running its current code until
     * reloadPlayerToNewerVersion loads the cached copy.
     */
    void freshPlayerHtml(String html) {
        webAppFeatures.dbSet(PLAYER_CODE_KEY, html);
    }

    void reloadPlayerToNewerVersion() {
        String html = webAppFeatures.dbGet(PLAYER_CODE_KEY, null);
        if (html == null) {
            return;
        }
        ui.webViewLoadSaved(html);
    }

}
