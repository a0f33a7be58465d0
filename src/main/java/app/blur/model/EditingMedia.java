/*
 * Bundles one media item with its edit settings (blur filters, blur and background blur intensity,
 * pixel block size, output quality, aspect ratio, target size and output paths) so it can be
 * serialized and described in logs.
 */
package app.blur.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

public class EditingMedia implements Serializable {
    public MediaItem media = null;
    public int mediaType;
    public int pixelBlockSize;
    public ArrayList<BlurFilterModel> filters;
    public int blurIntensity;
    public String outputQuality = null;
    public String thumbnailPath = null;
    public String aspectRatio = null;
    public int backgroundBlurIntensity = 0;
    public Dimension targetSize = null;
    public String outputPath = null;

    /**
     * Being transient, the uri is left out of serialization and is null in any instance read back
     * from a stream.
     */
    transient public Uri uri;

    @Override
    public String toString() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("EditingMedia:");
            sb.append("\n");
            // Throws when media is null. The catch then returns Object.toString() instead.
            sb.append(media.toString());
            sb.append(" MediaType:");
            // mediaType goes through blurTypeName, so 86 and 87 print as Image and Video and other
            // values as their numbers.
            sb.append(BlurConstants.blurTypeName(mediaType));
            sb.append(" BlurIntensity:");
            sb.append(blurIntensity);
            if (this.targetSize != null) {
                sb.append(" UserSelectedResolution:");
                sb.append(targetSize);
            }
            // Background blur intensity is printed only alongside a non-empty aspect ratio.
            if (aspectRatio != null && aspectRatio.length() > 0) {
                sb.append(" AspectRatio:");
                sb.append(aspectRatio);
                sb.append(" BackgroundBlurIntensity:");
                sb.append(backgroundBlurIntensity);
            }
            if (filters != null && filters.size() > 0) {
                for (BlurFilterModel filter :
                        filters) {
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
