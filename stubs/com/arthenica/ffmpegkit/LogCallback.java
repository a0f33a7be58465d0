// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKitConfig, d_2, g_2).
package com.arthenica.ffmpegkit;

/**
 * The log callback callers implement. It is a j_2, so it can be handed to FFmpegKitConfig.e and to
 * MediaUtils.executeCommand.
 */
public interface LogCallback extends j_2 {
}
