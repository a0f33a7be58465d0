package listeners;

/**
 * Told when an area fragment has set up its overlays.
 */
public interface ActivityAreaListener {
    void onBlurFragmentShown(String fragmentName);
}
