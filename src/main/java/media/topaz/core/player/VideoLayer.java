/*
 * Places and drives a single media player inside a layout. layerShowVideo() sizes and shows the
 * layout, creates the player and its telemetry collector on first use, and starts the given
 * source. layerHideVideo() only stops playback and hides the layout, keeping the player for reuse.
 * onActivityHiding() releases the player fully, so the next show builds a fresh one.
 * getTelemetry() reads whichever collector belongs to the current player.
 */
package media.topaz.core.player;

import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import java.io.File;

import media.topaz.core.data.VideoSource;
import media.topaz.core.data.VideoSourceType;
import media.topaz.core.player.exo.MyRenderersFactory;

public class VideoLayer {

    private final String TAG = "VideoLayer";
    private final Context context;
    private final PlayerView simpleExoPlayerView;
    private final LinearLayout videoPlayerLayout;
    private SimpleExoPlayer player;
    /**
     * Shared by every media source built in play(), so all requests use the user agent given to
     * the constructor.
     */
    private final DefaultDataSourceFactory mediaDataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

    private PlayerTelemetry telemetry;

    public VideoLayer(Context context, PlayerView simpleExoPlayerView, LinearLayout videoPlayerLayout, String userAgent) {
        this.context = context;
        this.simpleExoPlayerView = simpleExoPlayerView;
        this.videoPlayerLayout = videoPlayerLayout;
        this.mediaDataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
    }

    /**
     * Shows the video layer at the given position and plays the given files
     */
    public void layerShowVideo(String videoFilePath, String audioFilePath, int marginLeft, int marginTop, int width, int height) {
        // Wraps the two paths in a source object and delegates, so both overloads follow one path.
        VideoSource videoSource = new VideoSource();
        videoSource.videoFilePath = videoFilePath;
        videoSource.audioFilePath = audioFilePath;

        layerShowVideo(videoSource, marginLeft, marginTop, width, height);
    }

    /**
     * Shows the video layer at the given position and plays the given source
     */
    public void layerShowVideo(VideoSource videoSource, int marginLeft, int marginTop, int width, int height) {
        // The cast requires the layout's params to be FrameLayout params. Size and margins are
        // changed in place, then reapplied with setLayoutParams so the next layout pass picks them
        // up.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoPlayerLayout.getLayoutParams();
        params.height = height;
        params.width = width;
        params.leftMargin = marginLeft;
        params.topMargin = marginTop;

        videoPlayerLayout.setLayoutParams(params);
        videoPlayerLayout.setVisibility(View.VISIBLE);

        // requirePlayer() must run before play(), since play() uses both the player and the
        // telemetry that requirePlayer() creates.
        requirePlayer();
        play(videoSource);
    }

    /**
     * Hide and stop video
     */
    public void layerHideVideo() {
        // With no player, nothing is stopped and the layout keeps its current visibility.
        if (player != null) {
            player.stop();
            videoPlayerLayout.setVisibility(View.GONE);
        }
    }

    public String getTelemetry() {
        // Telemetry is null before the first show and after onActivityHiding(), so callers get a
        // status line instead of a report.
        if (telemetry == null) {
            return "Telemetry collector is not initialized";
        } else {
            return telemetry.collect();
        }
    }

    /**
     * Need to call on activity hiding
     */
    public void onActivityHiding() {
        releasePlayer();
    }

    // =================== Internals ===================
    private void requirePlayer() {
        // Returns early so repeated shows reuse one player and one telemetry collector.
        if (player != null) {
            return;
        }

        Log.d(TAG, "requirePlayer() in");

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
        MyRenderersFactory renderersFactory = new MyRenderersFactory(context);
        // The same load control goes to the player and to PlayerTelemetry, so the allocator
        // figures match this player's buffer.
        LoadControl loadControl = new DefaultLoadControl();
        player = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();

        telemetry = new PlayerTelemetry(context, player, loadControl);

        simpleExoPlayerView.setPlayer(player);
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }

        Log.d(TAG, "releasePlayer() in");

        // Stops playback, detaches the view and drops the collector before release, so nothing
        // reads the player after it is released. Clearing player lets requirePlayer() build a new
        // one.
        player.stop();
        simpleExoPlayerView.setPlayer(null);
        telemetry = null;
        player.release();
        player = null;
    }


    private void play(VideoSource video) {
        Log.d(TAG, "play( video: " + (video.videoFilePath != null ? video.videoFilePath + " " + Formatter.formatFileSize(context, new File(video.videoFilePath).length()) : "NULL") + ", audio: " + (video.audioFilePath != null ? video.audioFilePath + " " + Formatter.formatFileSize(context, new File(video.audioFilePath).length()) : "NULL") + ")");
        // Updates the report's file lines before the new source is prepared.
        telemetry.setFileData(video.videoFilePath, video.audioFilePath);

        // Stops the current item so the player can be prepared again with the new source.
        player.stop();

        MediaSource mediaSource;
        // HLS plays from the video path alone. An audio path appears only in telemetry.
        if (video.type == VideoSourceType.HLS) {
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(video.videoFilePath)));
        } else {
            MediaSource videoSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(video.videoFilePath)));
            // Without an audio path the video source plays alone. Otherwise the two progressive
            // sources are merged so their tracks play together.
            if (video.audioFilePath == null) {
                mediaSource = videoSource;
            } else {
                MediaSource audioSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(video.audioFilePath)));
                mediaSource = new MergingMediaSource(videoSource, audioSource);
            }
        }

        player.prepare(mediaSource);
        // Starts playback as soon as the player has buffered enough.
        player.setPlayWhenReady(true);
    }
}
