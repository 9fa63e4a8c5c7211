/*
 * On process start, installs the handler that relaunches the main activity after an uncaught
 * crash.
 */
package pritator.player;

import android.app.Application;

import pritator.player.utils.AppRestartExceptionHandler;

public class PlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppRestartExceptionHandler.install(this);
    }
}
