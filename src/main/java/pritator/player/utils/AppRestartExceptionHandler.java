/*
 * Uncaught-exception handler that schedules the main activity to relaunch shortly after a crash,
 * then passes the exception to the handler it replaced. install wraps the calling thread's current
 * handler, so it covers only that thread.
 */
package pritator.player.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import pritator.player.MainActivity;

public class AppRestartExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Milliseconds between the crash and the relaunch, measured in wall-clock time (RTC).
     */
    private static final int RESTART_PAUSE_MILLIS = 100;
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public AppRestartExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Intent restartIntent = new Intent(context, MainActivity.class);
        restartIntent.putExtra("crash", true);
        // NEW_TASK is required when starting an activity from a non-activity context; with
        // CLEAR_TASK, the relaunch starts in a fresh task.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent = PendingIntent.getActivity(context, 0, restartIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedule a restart of the activity shortly after the crash
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_PAUSE_MILLIS, intent);
        // The alarm is set before delegating, because the previous handler normally ends the
        // process.
        defaultHandler.uncaughtException(thread, exception);
    }

    public static void install(Context context) {
        Thread.currentThread().setUncaughtExceptionHandler(
                new AppRestartExceptionHandler(context, Thread.currentThread().getUncaughtExceptionHandler()));
    }
}
