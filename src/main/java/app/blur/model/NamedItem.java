/*
 * Pairs a text label with a selection flag that starts false.
 */
package app.blur.model;

public class NamedItem {
    public String label = null;
    public boolean selected = false;

    public NamedItem(String label) {
        this.label = label;
    }
}
