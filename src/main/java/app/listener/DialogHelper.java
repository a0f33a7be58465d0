package app.listener;

/** Told the ratio the user typed in the custom aspect ratio dialog. */
public interface DialogHelper {
    void onAspectRatioSelected(int aspectX, int aspectY);
}
