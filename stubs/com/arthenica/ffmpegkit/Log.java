// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

/**
 * One line ffmpeg wrote to stderr, with the level ffmpeg printed for it. The level tag itself is
 * removed from the message; context prefixes such as "[mp4 @ 0x...] " are kept.
 */
public class Log {
    private final Level level;
    private final String message;

    Log(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
