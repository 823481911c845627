/*
 * Plays the stream URL passed in the launching intent's "ch_stream_url" extra full screen with
 * ExoPlayer. onCreate builds the player with adaptive track selection, attaches it to the
 * PlayerView, turns the URL into a media source matched to its stream format, and starts playback.
 * A listener hides the progress bar once the player is ready. On a playback error it stops the
 * player and shows a dialog that cannot be cancelled: retry rebuilds a source from the same stored
 * URL and prepares the same player again, and the other choice finishes the activity.
 */
package com.dorlerel.iptv.activities;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.dorlerel.iptv.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Static, so one meter is shared by every PlayerActivity instance; it is handed only to data
     * sources built with shouldUseBandwidthMeter set to true, which report their transfers to it.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * Set once in onCreate and read again by the retry path, so a retry always replays the URL the
     * activity was started with.
     */
    private String streamUrl;

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private Handler handler;
    private ProgressBar progressBar;

    /**
     * Built with the bandwidth meter in onCreate, which must happen before the first
     * buildMediaSource call. It loads DASH and SmoothStreaming chunks and everything for HLS and
     * progressive streams.
     */
    private DataSource.Factory dataSourceFactory;

    /**
     * The type comes from the URI. Any type without a case here throws IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // inferContentType looks at the URI path's extension, so ".../live.m3u8" gives TYPE_HLS
        // and ".../stream.mpd" gives TYPE_DASH. A path such as ".../1.ts" has no recognised
        // streaming extension, gives TYPE_OTHER and is played as a single progressive stream.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                // Media chunks go through the metered dataSourceFactory, while the manifest is
                // fetched through a separate factory built without the meter. The SmoothStreaming
                // case below follows the same split.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(
                    dataSourceFactory), createDefaultDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(
                    dataSourceFactory), createDefaultDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_HLS:
                // HLS has no separate manifest factory here, so playlists and segments both go
                // through the metered factory.
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * true passes the shared static meter as the transfer listener; false passes null, so those
     * transfers are not reported.
     */
    private DataSource.Factory createDefaultDataSourceFactory(boolean shouldUseBandwidthMeter) {
        return createDataSourceFactory(shouldUseBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * DefaultDataSourceFactory uses the HTTP factory for http and https URIs and handles other
     * schemes, such as file, asset and content URIs, itself.
     */
    private DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(PlayerActivity.this, bandwidthMeter,
            createHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent is built by Util.getUserAgent from the app and the given name, and the
        // same meter, or null, is set as the HTTP listener.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(PlayerActivity.this, "ExoPlayerDemo"), bandwidthMeter);
    }

    /**
     * onPlayerError has already stopped the player, leaving it idle, so it needs a fresh prepare
     * with a newly built source before setPlayWhenReady can restart playback.
     */
    private void onRetryConfirmed(DialogInterface dialog, int which) {
        final MediaSource mediaSource = buildMediaSource(Uri.parse(streamUrl));
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    /**
     * Called from the player listener after an error. The positive button retries through
     * onRetryConfirmed and the negative button closes the activity through onExitConfirmed.
     */
    public final void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getResources().getString(R.string.msg_oops));
        // dialog cannot be dismissed without choosing an option
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.msg_failed))
            .setPositiveButton(getResources().getString(R.string.option_retry), (dialog, which) -> {
                onRetryConfirmed(dialog, which);
            })
            .setNegativeButton(getResources().getString(R.string.option_no), (dialog, which) -> {
                onExitConfirmed(dialog, which);
            })
            .show();
    }

    /**
     * Finishing the activity returns the user to whatever screen launched the player.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling has started finishing the activity, and stops
        // playback so the stream does not keep playing while the activity closes.
        player.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen flag is set before setContentView, so the layout is first drawn without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_player);

        streamUrl = getIntent().getStringExtra("ch_stream_url");
        progressBar = findViewById(R.id.progressBar);

        // This must come before buildMediaSource further down, because that method reads
        // dataSourceFactory.
        dataSourceFactory = createDefaultDataSourceFactory(true);
        handler = new Handler();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        // Track selection adapts among the tracks on offer, and buffering uses the library's
        // default load control limits.
        player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                .setLoadControl(loadControl).build();

        playerView = findViewById(R.id.exoPlayerView);
        playerView.setPlayer(player);
        // The controller's repeat button cycles between off and REPEAT_MODE_ALL.
        playerView.setRepeatToggleModes(Player.REPEAT_MODE_ALL);
        playerView.setUseController(true);
        playerView.requestFocus();

        final MediaSource mediaSource = buildMediaSource(Uri.parse(streamUrl));
        // Prepare starts loading the source asynchronously, and setPlayWhenReady(true) makes
        // playback begin as soon as enough data is buffered, with no user action.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);

        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.d("PlayerActivity", "onTimelineChanged: ");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.d("PlayerActivity", "onTracksChanged: " + trackGroups.length);
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d("PlayerActivity", "onLoadingChanged: " + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d("PlayerActivity", "onPlayerStateChanged: " + playWhenReady);
                // Nothing shown here makes the progress bar visible again, so it stays hidden
                // after the first ready state.
                if (playbackState == Player.STATE_READY) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("PlayerActivity", "onPlayerError: ", error);
                // Stopping moves the player to the idle state before the dialog appears, which is
                // why the retry path must prepare it again.
                player.stop();
                showErrorDialog();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.d("PlayerActivity", "onPositionDiscontinuity: " + true);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });
    }
}
