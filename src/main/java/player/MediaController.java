/*
 * Keeps a bar of playback controls that stays GONE until show(), which reads the player's state
 * into the buttons and seek bar, makes the bar visible and restarts a single 3 s hide timer. The
 * bar can only become visible once a player is set, so its listeners use player without checking
 * it. Dragging the seek bar holds the timer off, and releasing it starts a fresh one.
 */
package player;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.briderio.blurimagevideo.R;

/**
 * Playback controls (play/pause, seek bar, full screen) laid over the bottom of the anchor view.
 * They drive a MediaPlayerControl, appear on show() and hide again 3 s later.
 */
public class MediaController extends FrameLayout {
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        void toggleFullScreen();
    }

    /**
     * Posted and removed as one instance, so removeCallbacks cancels exactly the pending hide.
     */
    private final Runnable hide = () -> setVisibility(GONE);
    private MediaPlayerControl player;

    public MediaController(Context context) {
        super(context);
        inflate(context, R.layout.media_controller, this);
        setVisibility(GONE);
        findViewById(R.id.btn_pause).setOnClickListener(v -> {
            if (player.isPlaying())
                player.pause();
            else
                player.start();
            // Refreshes the play/pause icon to the new state and restarts the hide timer.
            show();
        });
        findViewById(R.id.btn_full_screen).setOnClickListener(v -> player.toggleFullScreen());
        ((SeekBar) findViewById(R.id.seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // show() sets progress itself; only the user's drags are passed on as seeks.
                if (fromUser)
                    player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                removeCallbacks(hide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                show();
            }
        });
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setAnchorView(ViewGroup anchor) {
        // A view can have only one parent, so it is detached before being added again.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Does nothing until a player is set: touches can arrive before the video is prepared.
     */
    public void show() {
        if (player == null)
            return;
        ImageButton pauseButton = findViewById(R.id.btn_pause);
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        pauseButton.setEnabled(player.canPause());
        SeekBar seekBar = findViewById(R.id.seek_bar);
        seekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(player.getCurrentPosition());
        // The buffered share of the duration: for example, 60000 with 25% buffered gives 15000.
        seekBar.setSecondaryProgress(player.getDuration() * player.getBufferPercentage() / 100);
        setVisibility(VISIBLE);
        // Dropping the pending hide first leaves exactly one, 3000 ms after the latest show.
        removeCallbacks(hide);
        postDelayed(hide, 3000);
    }
}
