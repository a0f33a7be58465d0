package app.edit;

import java.io.Serializable;

/**
 * A change of the background colour for the editor's history: the colour before and after ("" or
 * null is the blurred background).
 */
public class EditAction implements Serializable {
    public final String previousColor;
    public final String color;

    /** The flag is passed false by its caller (BlurBackgroundFragment) and read by nothing. */
    public EditAction(boolean flag, String previousColor, String color) {
        this.previousColor = previousColor;
        this.color = color;
    }
}
