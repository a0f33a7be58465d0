// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

/**
 * Receives the log lines of a running ffmpeg command; set with FFmpegKitConfig.enableLogCallback
 * (MediaUtils.executeCommand takes one).
 */
public interface LogCallback {

    void apply(Log log);
}
