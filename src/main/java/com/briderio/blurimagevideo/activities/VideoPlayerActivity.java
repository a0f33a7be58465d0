/*
 * Plays one video full screen and closes with RESULT_OK when it ends or on back press, or with
 * result 5 on a playback error or when no video can be found. onCreate picks the source, either
 * the file path of a MediaItem extra or the intent's data URI, and wires the view's listeners.
 * onVideoPrepared then makes this activity the MediaController's player, so the controller's play,
 * pause and seek calls come back through the MediaPlayerControl methods to the VideoView. onPause
 * and onSaveInstanceState keep the position and playing state, and onCreate and onResume read them
 * back.
 */
package com.briderio.blurimagevideo.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.components.FullScreenVideoView;

import java.io.File;

import app.blur.model.BlurConstants;
import app.blur.model.MediaItem;

import player.MediaController;

import util2.BaseActivity;
import util2.MediaHelper;

public class VideoPlayerActivity extends BaseActivity implements MediaController.MediaPlayerControl {
    private MediaController mediaController;
    /**
     * Recorded in onPause and carried across recreation through the bundle; on a fresh start they
     * stay false and 0, so the first onResume does nothing.
     */
    private boolean wasPlayingBeforeResume;
    private int videoPositionBeforeResume;

    /**
     * The MediaItem extra wins over the intent data when both are present; a null return makes
     * onCreate show an error and close.
     */
    private Uri getVideoUri() {
        if (getIntent().hasExtra("IntentData_Blur_Editor")) {
            return Uri.fromFile(new File(((MediaItem) getIntent().getSerializableExtra("IntentData_Blur_Editor")).contentPath));
        }
        if (getIntent().getData() != null) {
            return getIntent().getData();
        }
        return null;
    }

    /**
     * Uses the player's size only when FullScreenVideoView got none from metadata in setVideoURI;
     * the controller gets its player and anchor only now, and playback then starts on its own.
     */
    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        if (!((FullScreenVideoView) findViewById(R.id.video_view)).hasVideoSize()) {
            ((FullScreenVideoView) findViewById(R.id.video_view)).setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
        this.mediaController.setMediaPlayer(this);
        this.mediaController.setAnchorView(findViewById(R.id.frm_surface_container));
        ((FullScreenVideoView) findViewById(R.id.video_view)).start();
    }

    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        // Completion and a close request both report RESULT_OK, while a
        // playback error reports 5.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void handleBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return ((VideoView) findViewById(R.id.video_view)).getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return ((VideoView) findViewById(R.id.video_view)).getDuration();
    }

    @Override
    public boolean isPlaying() {
        return ((VideoView) findViewById(R.id.video_view)).isPlaying();
    }

    @Override
    public void toggleFullScreen() {
        // The mask limits the change to FLAG_FULLSCREEN, which takes the inverse of its current value.
        getWindow().setFlags(~getWindow().getAttributes().flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature has to be requested before setContentView or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_player_activity);
        // A null bundle means a fresh start; otherwise the state written in onSaveInstanceState is
        // read back for onResume to apply.
        if (bundle != null) {
            this.wasPlayingBeforeResume = bundle.getBoolean("wasPlayingBeforeResume");
            this.videoPositionBeforeResume = bundle.getInt("videoPositionBeforeResume");
        }
        // Created before the listeners are set, so it already exists when onVideoPrepared attaches
        // it.
        this.mediaController = new MediaController(this);
        Uri videoUri = getVideoUri();
        // In FullScreenVideoView, setVideoURI reads the size and rotation from metadata, which
        // onVideoPrepared later checks with hasVideoSize.
        if (videoUri != null) {
            ((VideoView) findViewById(R.id.video_view)).setVideoURI(videoUri);
            ((VideoView) findViewById(R.id.video_view)).setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));
            ((VideoView) findViewById(R.id.video_view)).setOnCompletionListener(mediaPlayer -> onVideoCompleted(mediaPlayer));
            ((VideoView) findViewById(R.id.video_view)).setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    try {
                        // stop can throw when the player is in an error state; any exception is
                        // ignored so the result is still set and the activity still finishes.
                        mediaPlayer.stop();
                    } catch (Exception unused) {
                    }
                    VideoPlayerActivity.this.setResult(5);
                    VideoPlayerActivity.this.finish();
                    // Returning true marks the error handled, so VideoView shows no error dialog
                    // of its own.
                    return true;
                }
            });
            return;
        }
        // Reached only when no URI could be built: it closes with the playback error result.
        MediaHelper.showToast(getString(R.string.error_message_video_play_error), BlurConstants.flagThird, Toast.LENGTH_LONG);
        setResult(5);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both values are read before pause, because isPlaying reports false once the view is
        // paused.
        this.videoPositionBeforeResume = ((VideoView) findViewById(R.id.video_view)).getCurrentPosition();
        this.wasPlayingBeforeResume = ((VideoView) findViewById(R.id.video_view)).isPlaying();
        ((VideoView) findViewById(R.id.video_view)).pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeks only when there is something to restore: paused at 12000 ms while playing, it
        // seeks to 12000 and starts again; stopped at 12000 ms while not playing, it only seeks.
        if (this.wasPlayingBeforeResume || this.videoPositionBeforeResume > 0) {
            ((VideoView) findViewById(R.id.video_view)).seekTo(this.videoPositionBeforeResume);
            if (this.wasPlayingBeforeResume) {
                ((VideoView) findViewById(R.id.video_view)).start();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("videoPositionBeforeResume", this.videoPositionBeforeResume);
        bundle.putBoolean("wasPlayingBeforeResume", this.wasPlayingBeforeResume);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any touch shows the controls; returning false leaves the event unconsumed.
        this.mediaController.show();
        return false;
    }

    @Override
    public void pause() {
        ((VideoView) findViewById(R.id.video_view)).pause();
    }

    @Override
    public void seekTo(int position) {
        ((VideoView) findViewById(R.id.video_view)).seekTo(position);
    }

    @Override
    public void start() {
        ((VideoView) findViewById(R.id.video_view)).start();
    }
}
