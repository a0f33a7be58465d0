// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKitConfig, d_2, g_2).
package com.arthenica.ffmpegkit;

/**
 * Receives the log lines of a running ffmpeg command. MediaUtils.executeCommand takes this type;
 * LogCallback extends it, so a LogCallback can be passed there.
 */
public interface j_2 {

    void apply(Log log);
}
