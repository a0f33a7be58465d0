/*
 * Holds app-wide integer codes and string keys (area and effect kinds, blur modes, tool bar
 * states, notification ids, request codes and bit flags) plus two helpers. blurTypeName turns blur
 * and area codes into readable names for the toString methods of the model classes, and
 * getRequiredPermissions picks the media permissions to request from the running Android version.
 */
package app.blur.model;

import android.Manifest;
import android.os.Build;

public class BlurConstants {
    /**
     * Every field here is public, static and not final, so any code can reassign one at run time,
     * and blurTypeName compares against the current values rather than the initial ones.
     */
    public static String INTENT_EXTRA_KEY_FOR_MEDIA_TYPE = "IntentDataMediaType_Blur_Editor";
    public static int progressNotificationId = 9837;
    public static int colorAreaType = 193;
    public static int blurAreaType = 194;
    public static int pixelatedAreaType = 195;

    public static int lassoBlurType = 89;
    public static int rectangleBlurType = 90;
    public static int blurSelectedAreaShown = 107;
    public static int blurUnSelectedAreaShown = 108;
    public static int blurEffectShown = 109;
    public static int pixelateEffectShown = 110;
    public static int zoomModeStarted = 95;
    public static int zoomModeEnded = 96;
    public static int deleteButtonShown = 113;
    public static int addButtonShown = 100;
    public static int addButtonHidden = 101;
    public static int areaToolsShown = 102;
    public static int areaToolsHidden = 103;
    public static int trackingButtonOn = 104;
    public static int trackingButtonOff = 105;
    public static int effectOptionShown = 114;
    public static int effectOptionHidden = 115;
    public static int colorEffectShown = 116;
    public static int backgroundColorShown = 117;
    public static int selectRectangleTool = 118;
    public static int trackedAreaSelected = 119;
    public static int untrackedAreaSelected = 120;

    public static int blurSelectedAreaType = 91;
    public static int blurUnSelectedAreaType = 92;

    /**
     * The checks run in order and the first match wins, so these codes must stay distinct.
     * Anything unmatched, including every tool bar state and zoom code, comes back as its number in text.
     */
    public static String blurTypeName(int aValue) {
        if (aValue == lassoBlurType) {
            return "LassoBlur";
        } else if (aValue == rectangleBlurType) {
            return "RectangleBlur";
        } else if (aValue == blurSelectedAreaType) {
            return "BlurSelectedArea";
        } else if (aValue == blurUnSelectedAreaType) {
            return "BlurUnSelectedArea";
        } else if (aValue == blurAreaType) {
            return "BlurArea";
        } else if (aValue == pixelatedAreaType) {
            return "PixelatedArea";
        } else if (aValue == colorAreaType) {
            return "ColorArea";
        } else if (aValue == 86) {
            return "Image";
        } else if (aValue == 87) {
            return "Video";
        } else {
            return String.valueOf(aValue);
        }
    }

    /**
     * The three flags are the separate bits 1, 2 and 4, so an OR of them, such as 1 | 4 = 5, still
     * shows which ones are set.
     */
    public static int flagFirst = 1;
    public static int flagSecond = 2;
    public static int flagThird = 4;
    public static int toastType = flagSecond; // toast type of the gallery's "try again" messages
    public static int completionNotificationId = 93337;
    public static int pickRequestCode = 111;
    public static int previewRequestCode = 112;
    public static int resultRequestCode = 113;

    public static int cropRequestCode = 110;
    public static int undoRequestCode = 106;
    public static int saveRequestCode = 107;
    public static int exportRequestCode = 108;
    public static int shareRequestCode = 109;

    /**
     * Returns the API level constant Q as a plain int, for comparing against
     * Build.VERSION.SDK_INT.
     */
    public static int scopedStorageSdk() { return Build.VERSION_CODES.Q; }
    public static String[] getRequiredPermissions() {
        // Picks by the running API level, highest first: 33 and up gets the two media read
        // permissions, 30 to 32 only read external storage, and anything lower both write and read
        // external storage, so a device on API 31 gets a one-entry array.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else if (Build.VERSION.SDK_INT >= 30) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }
}
