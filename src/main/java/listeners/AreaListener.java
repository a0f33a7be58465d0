package listeners;

import app.blur.model.BlurFilterModel;

/**
 * Told when an area's settings were changed outside the overlays (its time ranges).
 */
public interface AreaListener {
    void onAreaDeselected(BlurFilterModel area);
}
