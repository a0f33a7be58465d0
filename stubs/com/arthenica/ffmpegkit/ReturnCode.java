// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

/**
 * The return code of a finished session: the process's exit status, or CANCEL when the session was
 * cancelled.
 */
public class ReturnCode {
    /** Success: the process exited with status 0. */
    public static final int SUCCESS = 0;
    /** A cancelled session ends with this code, as ffmpeg does when it is stopped. */
    static final int CANCEL = 255;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
