/*
 * Refreshes a text view with the video layer's telemetry report about once a second until
 * released. The constructor shows the view and schedules the first update, and each update
 * reschedules itself on the same handler while the view is still set.
 */
package media.topaz.core.player;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class TelemetryViewWrapper {
    private Context context;
    private TextView textView;
    private VideoLayer videoLayer;
    private Handler handler = new Handler();
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            // After release() has cleared the view, this neither updates nor reposts, which ends
            // the loop.
            if (textView != null) {
                textView.setText(videoLayer.getTelemetry());
                runProgressAction();
            }
        }
    };

    public TelemetryViewWrapper(Context context, @NonNull TextView textView, @NonNull VideoLayer videoLayer) {
        this.context = context;
        this.textView = textView;
        this.videoLayer = videoLayer;
        this.textView.setVisibility(View.VISIBLE);
        this.runProgressAction();
    }

    public void release() {
        textView.setVisibility(View.GONE);
        context = null;
        textView = null;
        videoLayer = null;
    }

    private void runProgressAction() {
        handler.postDelayed(updateProgressAction, 1000);
    }
}
