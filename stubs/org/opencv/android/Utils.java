// Stand-in for org.opencv.android.Utils, the Android-only bitmap bridge of OpenCV's Java API.
// The class of this name in org.bytedeco:opencv calls JNI code that only Android's OpenCV build
// has; this one copies the pixels in Java. Only the member the app calls is here.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    private Utils() {
    }

    /**
     * Copies a bitmap into {@code mat}, which becomes a rows = height, cols = width CV_8UC4 Mat in
     * RGBA byte order. As in OpenCV's own default, alpha stays premultiplied for a premultiplied
     * bitmap; a bitmap with no alpha (such as RGB_565) gets alpha 255.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) throw new IllegalArgumentException("bmp == null");
        if (mat == null) throw new IllegalArgumentException("mat == null");
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean premultiply = bmp.hasAlpha() && bmp.isPremultiplied();
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int c = pixels[i];
            int a = c >>> 24;
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            if (premultiply && a != 255) {
                // getPixels un-premultiplies; put the stored (premultiplied) values back.
                r = (r * a + 127) / 255;
                g = (g * a + 127) / 255;
                b = (b * a + 127) / 255;
            }
            rgba[j] = (byte) r;
            rgba[j + 1] = (byte) g;
            rgba[j + 2] = (byte) b;
            rgba[j + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        if (rgba.length > 0) {
            mat.put(0, 0, rgba);
        }
    }
}
