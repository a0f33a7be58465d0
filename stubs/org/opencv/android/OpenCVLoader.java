// Stand-in for org.opencv.android.OpenCVLoader, the Android-only native loader of OpenCV's Java
// API. Here the natives come from org.bytedeco:opencv (opencv-platform), loaded through JavaCPP.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;

public class OpenCVLoader {

    private OpenCVLoader() {
    }

    /** Loads OpenCV's Java natives for this platform; true when they are loaded. */
    public static boolean initDebug() {
        try {
            Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable t) {
            android.util.Log.e("OpenCVLoader", "OpenCV natives could not be loaded", t);
            return false;
        }
    }
}
