// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

/**
 * ffmpeg's log levels. Each has the tag ffmpeg prints with "-loglevel level+..."; AV_LOG_STDERR is
 * for stderr text that carries no tag.
 */
public enum Level {
    AV_LOG_STDERR(null),
    AV_LOG_QUIET("quiet"),
    AV_LOG_PANIC("panic"),
    AV_LOG_FATAL("fatal"),
    AV_LOG_ERROR("error"),
    AV_LOG_WARNING("warning"),
    AV_LOG_INFO("info"),
    AV_LOG_VERBOSE("verbose"),
    AV_LOG_DEBUG("debug"),
    AV_LOG_TRACE("trace");

    private final String tag;

    Level(String tag) {
        this.tag = tag;
    }

    /** The level printed as "[tag]", or null when ffmpeg has no such tag. */
    static Level fromTag(String tag) {
        for (Level level : values()) {
            if (tag.equals(level.tag)) return level;
        }
        return null;
    }
}
