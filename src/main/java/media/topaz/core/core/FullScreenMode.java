package media.topaz.core.core;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class FullScreenMode {

    /**
     * This snippet hides the system bars.
     */
    public static void enable(Activity activity) {
        // Set the sticky IMMERSIVE flag and hide the status and navigation bars.

        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window w = activity.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int newUiOptions = w.getDecorView().getSystemUiVisibility();

        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        w.getDecorView().setSystemUiVisibility(newUiOptions);
    }

}
