package app.blur.listener;

/**
 * The host of the tool bar (BlurFiltersFragment): what its buttons and sliders ask for.
 */
public interface BlurFilter {
    void addArea();

    /** "x:y", or "-1" to remove; returns whether the ratio was applied. */
    boolean applyAspectRatio(String aspectType, boolean fromUser);

    void applyBlur(int value, boolean isBlur, boolean isBackground);

    void deleteArea();

    void openTimeAdjustments();

    void setAreaSelection(int selection);

    void setAreaType(int areaType, boolean isBackground);

    void setColorMode(boolean isBackground);

    void setObjectTracking(boolean track);
}
