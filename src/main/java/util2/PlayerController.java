package util2;

import android.media.MediaPlayer;

/**
 * Wraps the preview's MediaPlayer. Until the player is prepared, a seek or a play is kept as
 * pending and applied by the caller once it is.
 */
public class PlayerController {
    private MediaPlayer player;
    private boolean prepared;
    private boolean pendingPlay;
    private int pendingSeek;

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public boolean isReady() {
        return player != null && prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public int getPendingSeek() {
        return pendingSeek;
    }

    public void setPendingSeek(int pendingSeek) {
        this.pendingSeek = pendingSeek;
    }

    public boolean isPendingPlay() {
        return pendingPlay;
    }

    public void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }

    public int getPosition() {
        return isReady() ? player.getCurrentPosition() : pendingSeek;
    }

    public boolean isPlaying() {
        return isReady() && player.isPlaying();
    }

    public void play() {
        if (isReady())
            player.start();
        else
            pendingPlay = true;
    }

    public void pause() {
        if (isPlaying())
            player.pause();
        pendingPlay = false;
    }

    public void seekTo(int position) {
        if (isReady())
            player.seekTo(position);
        else
            pendingSeek = position;
    }

    /** Shows the frame at the current position without playing. */
    public void playPreview() {
        if (isReady() && !player.isPlaying())
            player.seekTo(player.getCurrentPosition());
    }

    /** Releases the player; a new one must be set before playing again. */
    public void release() {
        if (player != null)
            player.release();
        player = null;
        prepared = false;
    }
}
