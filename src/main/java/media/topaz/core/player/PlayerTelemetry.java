/*
 * Gathers playback diagnostics into one multi-line text report. The constructor registers a player
 * listener and an analytics listener, and their callbacks write into shared fields: the last
 * reported state, an ordered map of named metrics, an accumulated error text and a dropped-frame
 * total. collect() polls the player, the load control's allocator and system memory on demand,
 * then joins those live readings with the stored fields. setFileData() replaces only the file
 * lines of the report and can be called at any time.
 */
package media.topaz.core.player;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Computes a string with telemetry data collected from player events. Full text is available by {@link #collect()} method.
 * <br>To add more metrics, put a new entry into {@link #metrics} from an {@link AnalyticsListener} callback and it will appear
 * in general telemetry output.
 */
public class PlayerTelemetry {

    private final String TAG = "PlayerTelemetry";

    private final Context context;
    private final SimpleExoPlayer player;
    private final LoadControl loadControl;

    /**
     * Holds the state name last delivered by the listener. collect() shows it next to the state it
     * polls so the two can be compared. It stays empty until the first callback.
     */
    private String playbackStateFromOnPlayerStateChanged = "";
    /**
     * Insertion-ordered, so report lines keep the order in which each key was first put. A later
     * put with the same key replaces the value without moving its line.
     */
    private final LinkedHashMap<String, String> metrics = new LinkedHashMap<>();
    /**
     * Stays null until the first error, which keeps the Errors section out of the report. Later
     * errors are appended on new lines by addError().
     */
    private String errors;
    private String currentFileTelemetry = "";
    /**
     * Running sum of drops reported by the analytics listener. It is only ever added to, so it
     * covers every item this player has played.
     */
    private int droppedFramesCount;

    public PlayerTelemetry(Context context, SimpleExoPlayer player, LoadControl loadControl) {
        this.context = context;
        this.player = player;
        this.loadControl = loadControl;

        // Listeners are attached here, so the fields fill in from the first player event after
        // construction.
        attachEvents();
    }

    public void setFileData(String videoPath, String audioPath) {
        // Builds one line per file. A null path shows as the word null, so a video-only source
        // still produces an Audio File line.
        currentFileTelemetry = "Video File: " + describeFile(videoPath) + "\n"
                + "Audio File: " + describeFile(audioPath);
    }

    private String describeFile(String filePath) {
        if (filePath == null) {
            return "null";
        } else if (filePath.startsWith("http")) {
            return filePath.substring(filePath.lastIndexOf('/') + 1);
        } else {
            // Local paths get their formatted size appended. File.length() returns 0 for a missing
            // file, so a wrong path shows zero bytes instead of failing.
            return filePath + " " + Formatter.formatFileSize(context, new File(filePath).length());
        }
    }

    public String collect() {
        // Returns a fixed status line instead of a report when no player was supplied.
        if (player == null) {
            return "Telemetry status: Player is not created";
        }

        Runtime runtime = Runtime.getRuntime();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        DecoderCounters videoDecoderCounters = player.getVideoDecoderCounters();

        // Multiplies before dividing so integer math keeps the percentage, e.g. position 30000 ms
        // of 120000 ms gives 3000000 / 120000 = 25%.
        String res = "Position: " + (int) ((player.getCurrentPosition() * 100) / player.getDuration()) + "% "
                + player.getCurrentPosition() + " / " + player.getDuration()
                + " (buffered: " + player.getBufferedPercentage() + "% " + player.getBufferedPosition() + ")\n"
                + currentFileTelemetry + "\n"
                + "\n"
                + "Free RAM: " + Formatter.formatFileSize(context, memoryInfo.availMem) + " / " + Formatter.formatFileSize(context, memoryInfo.totalMem)
                + ", MC " + activityManager.getMemoryClass() + ", LMC " + activityManager.getLargeMemoryClass()
                + "\nFree heap: " + Formatter.formatFileSize(context, runtime.freeMemory()) + " / " + Formatter.formatFileSize(context, runtime.totalMemory())
                + "\nBuffer Allocation: " + Formatter.formatFileSize(context, loadControl.getAllocator().getTotalBytesAllocated())
                + "\nPlayback State: " + getPlaybackState(player.getPlaybackState()) + " / event: " + playbackStateFromOnPlayerStateChanged + "\n"
                + "\n"
                + "Dropped Frames: " + droppedFramesCount + "\n";

        // The counters can be null, for instance before video is enabled, so this section falls
        // back to a null marker.
        if (videoDecoderCounters != null) {
            // Here dec + and - are decoder inits and releases, drop and max are the total and the
            // longest run of dropped buffers, and ren and skip are rendered and skipped output
            // buffers.
            res +=
                "DecoderCounters: dec +" + videoDecoderCounters.decoderInitCount + " -" + videoDecoderCounters.decoderReleaseCount
                + ", input " + videoDecoderCounters.queuedInputBufferCount + ", drop " + videoDecoderCounters.droppedBufferCount + " (max " + videoDecoderCounters.maxConsecutiveDroppedBufferCount+ ")"
                + ", ren " + videoDecoderCounters.renderedOutputBufferCount + ", skip " + videoDecoderCounters.skippedOutputBufferCount + "\n";
        } else {
            res += "DecoderCounters: null\n";
        }

        // Appends each metric gathered by the analytics callbacks in map order, one key: value
        // line each.
        for (String key : metrics.keySet()) {
            res += key + ": " + metrics.get(key) + "\n";
        }

        if (errors != null) {
            res += "Errors: " + errors;
        }

        // trim() drops the trailing newline left by the last section.
        return res.trim();
    }

    // =================== ============= ===================
    // =================== Player setup ===================
    // =================== ============= ===================

    private void attachEvents() {
        player.addListener(new Player.Listener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Stores the name form of the state, so collect() prints it without converting
                // again.
                playbackStateFromOnPlayerStateChanged = getPlaybackState(playbackState);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                // null is reported when the previous error is cleared
                if (error == null) {
                    return;
                }
                // Each non-null error is logged with its code and code name before being added to
                // the report.
                Log.e(TAG, "ERROR: " + error.errorCode + ", code name = " + error.getErrorCodeName() + "; message= " + error.getMessage());

                ExoPlaybackException e = (ExoPlaybackException) error;
                // Each case appends the type label, the top-level message and the message of the
                // matching cause.
                switch (e.type) {
                    case ExoPlaybackException.TYPE_RENDERER:
                        addError("TYPE_RENDERER: " + error.getMessage() + " " + e.getRendererException().getMessage());
                        break;
                    case ExoPlaybackException.TYPE_SOURCE:
                        addError("TYPE_SOURCE: " + error.getMessage() + " " + e.getSourceException().getMessage());
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        addError("TYPE_UNEXPECTED: " + error.getMessage() + " " + e.getUnexpectedException().getMessage());
                        break;
                    default:
                        // Any other type adds only its number, without messages.
                        addError("Unexpected error " + e.type);
                }
            }
        });

        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {
                AnalyticsListener.super.onVideoSizeChanged(eventTime, videoSize);
                // Replaces the Video line on each size change, e.g. 1920x1080 (urd=0,
                // whRatio=1.0).
                metrics.put("Video", videoSize.width + "x" + videoSize.height + " (urd=" + videoSize.unappliedRotationDegrees + ", whRatio=" + videoSize.pixelWidthHeightRatio + ")");
            }

            @Override
            public void onVideoEnabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {
            }

            @Override
            public void onVideoDisabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {
            }

            @Override
            public void onRenderedFirstFrame(@NonNull EventTime eventTime, @NonNull Object output, long renderTimeMs) {
            }

            @Override
            public void onDroppedVideoFrames(@NonNull EventTime eventTime, int droppedFrames, long elapsedMs) {
                // Adds each batch to the total, e.g. batches of 3 then 2 make 5.
                droppedFramesCount += droppedFrames;
            }

            @Override
            public void onVideoInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
                // Keeps only the latest video format. Fields the format lacks print as null.
                metrics.put("Video Format", format.id + " " + format.codecs + " " + format.sampleMimeType );
            }

            @Override
            public void onVideoDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                // The two numbers are the init timestamp and the init duration in ms, as passed in
                // by the callback.
                metrics.put("Video Decoder", decoderName + " : " + initializedTimestampMs + ", " + initializationDurationMs);
            }

            @Override
            public void onAudioEnabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {

            }

            @Override
            public void onAudioDisabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {

            }

            @Override
            public void onAudioDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                // Same layout as the video decoder line, kept under its own key.
                metrics.put("Audio Decoder",  decoderName + " : " + initializedTimestampMs + ", " + initializationDurationMs);
            }

            @Override
            public void onAudioInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
                // Keeps only the latest audio format, in the same form as the video format line.
                metrics.put("Audio Format", format.id + " " + format.codecs + " " + format.sampleMimeType );
            }
        });
    }

    /**
     * Maps the four Player state constants to a name plus the raw number, e.g. READY=3. Any other
     * value prints as the bare number.
     */
    private String getPlaybackState(int playbackState) {
        switch(playbackState) {
            case(Player.STATE_IDLE): return "IDLE=" + playbackState;
            case(Player.STATE_ENDED): return "ENDED=" + playbackState;
            case(Player.STATE_READY): return "READY=" + playbackState;
            case(Player.STATE_BUFFERING): return "BUFFERING=" + playbackState;
            default: return playbackState + "";
        }
    }

    private void addError(String error) {
        // Joins errors with newlines: the first call stores A, and a second call gives A and B on
        // separate lines with no leading newline.
        errors = ((errors != null) ? errors + "\n" : "") + error;
    }
}
