package app.blur.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

public class EditingMedia implements Serializable {
    public MediaItem mediaInfo = null;
    public int mediaType;
    public int selectionMode;
    public ArrayList<BlurFilterModel> blurFilters;
    public int blurIntensity;
    public String sourceName = null;
    public String thumbnailPath = null;
    public String aspectRatio = null;
    public int backgroundBlurIntensity = 0;
    public Dimension resolution = null;
    public String displayName = null;

    /**
     * Transient, so it is null after deserialization and must be set again.
     */
    transient public Uri uri;

    @Override
    public String toString() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("EditingMedia:");
            sb.append("\n");
            // Throws when mediaInfo is null. The catch then returns Object.toString() instead.
            sb.append(mediaInfo.toString());
            sb.append(" MediaType:");
            sb.append(BlurConstants.blurTypeName(mediaType));
            sb.append(" BlurIntensity:");
            sb.append(blurIntensity);
            if (this.resolution != null) {
                sb.append(" UserSelectedResolution:");
                sb.append(resolution);
            }
            // Background intensity is printed only together with a non-empty aspect ratio.
            if (aspectRatio != null && aspectRatio.length() > 0) {
                sb.append(" AspectRatio:");
                sb.append(aspectRatio);
                sb.append(" BackgroundBlurIntensity:");
                sb.append(backgroundBlurIntensity);
            }
            if (blurFilters != null && blurFilters.size() > 0) {
                for (BlurFilterModel filter :
                        blurFilters) {
                    sb.append("\n");
                    sb.append(" blurFilterModel=");
                    sb.append(filter.toString());
                }
            }

            return sb.toString();
        } catch (Exception e) {

        }
        return super.toString();
    }
}
