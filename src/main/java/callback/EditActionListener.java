package callback;

import app.blur.model.MediaItem;

/**
 * The editor host as its fragments see it: edit actions for the history, undo and redo, and the
 * preview's layout and playback reports.
 */
public interface EditActionListener {
    /** An edit to record; payload is the area, its new rect or the change made. */
    void onEditAction(int actionType, Object payload);

    boolean isObjectDetectionSupported();

    /** true undoes, false redoes; returns whether a further step remains that way. */
    boolean performUndoRedo(boolean undo);

    void onSizeChanged(int leftMargin, int topMargin);

    void onMediaLoaded(MediaItem mediaItem);

    void onImageLayoutChanged(int leftMargin, int topMargin);

    void onPositionChanged(int position, boolean fromUser);

    void onVideoOffsetChanged(int startMargin, int topMargin);
}
