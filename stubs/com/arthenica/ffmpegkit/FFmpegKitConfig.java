// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

/** Global settings: the log callback, and the last ffmpeg session. */
public class FFmpegKitConfig {
    static volatile LogCallback logCallback;
    private static Session lastSession;

    /** Sets the callback that gets every ffmpeg log line; null stops delivery. */
    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    /**
     * The last ffmpeg session: the running one while a command runs, else the one that ran last.
     * Before any command it is a session that has not started, so cancel() and getReturnCode() can be called.
     */
    public static synchronized Session getLastSession() {
        if (lastSession == null) lastSession = new Session();
        return lastSession;
    }

    static synchronized Session newSession() {
        lastSession = new Session();
        return lastSession;
    }
}
