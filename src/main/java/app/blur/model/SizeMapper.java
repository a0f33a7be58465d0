/*
 * Computes a box with the display's aspect ratio around a source size, storing the source and
 * fitted dimensions in its public fields.
 */
package app.blur.model;

import java.io.Serializable;

public class SizeMapper implements Serializable {
    public int originalWidth = 0;
    public int originalHeight = 0;
    public int fittedWidth = 0;
    public int fittedHeight = 0;

    /**
     * With fromHeight true the result covers the source on both sides, up to int truncation: one
     * side is kept, the other scaled by the display ratio, and when that falls short it retries
     * from the other side. Example: 1920x1080 with display 1000x500 gives 1920x960, too short, so
     * 2160x1080. With fromHeight false no check is made: portrait sources are fitted by width,
     * others by height. The recursive call passes false, so it never recurses again.
     */
    public void fitDimensions(boolean fromHeight, int originalWidth, int originalHeight, float displayWidth, float displayHeight) {
        if (originalHeight > originalWidth) {
            if (fromHeight) {
                this.originalHeight = originalHeight;
                fittedHeight = originalHeight;
                fittedWidth = (int) ((originalHeight * displayWidth) / displayHeight);
                this.originalWidth = originalWidth;
                if (originalWidth < fittedWidth) {
                    return;
                } else {
                    fitDimensions(false, originalWidth, originalHeight, displayWidth, displayHeight);
                }
            } else {
                this.originalWidth = originalWidth;
                fittedWidth = originalWidth;
                fittedHeight = (int) ((originalWidth * displayHeight) / displayWidth);
                this.originalHeight = originalHeight;
            }
        } else if (!fromHeight) {
            this.originalHeight = originalHeight;
            fittedHeight = originalHeight;
            fittedWidth = (int) ((originalHeight * displayWidth) / displayHeight);
            this.originalWidth = originalWidth;
        } else {
            this.originalWidth = originalWidth;
            fittedWidth = originalWidth;
            fittedHeight = (int) ((originalWidth * displayHeight) / displayWidth);
            this.originalHeight = originalHeight;
            if (originalHeight < fittedHeight) {
                return;
            } else {
                fitDimensions(false, originalWidth, originalHeight, displayWidth, displayHeight);
            }
        }
    }
}
