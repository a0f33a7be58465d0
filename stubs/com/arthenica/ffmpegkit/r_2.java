// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKitConfig, d_2, g_2).
package com.arthenica.ffmpegkit;

/**
 * The return code of a finished session: the process's exit status, or CANCEL when the session was
 * cancelled.
 */
public class r_2 {
    /** Success: the process exited with status 0. */
    public static final int b = 0;
    /** A cancelled session ends with this code, as ffmpeg does when it is stopped. */
    static final int CANCEL = 255;

    private final int value;

    r_2(int value) {
        this.value = value;
    }

    public int a() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
