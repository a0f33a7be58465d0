package app.ui.styles;

import com.briderio.blurimagevideo.R;

/**
 * The attribute arrays the custom views read, each in ascending attribute-id order as
 * obtainStyledAttributes needs.
 */
public class StyleableAttrs {
    public static final int[] fontAttributes = {R.attr.fontName};

    /** Active dot, -, current index, dot size, -, inactive dot, animation delay (ms), spacing. */
    public static final int[] dottedProgressBarAttrs = {R.attr.activeDot, R.attr.barSlot1, R.attr.currentIndex,
            R.attr.dotSize, R.attr.dotSlot4, R.attr.inactiveDot, R.attr.jumpingSpeed, R.attr.spacing};
}
