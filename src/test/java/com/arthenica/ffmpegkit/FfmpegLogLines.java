package com.arthenica.ffmpegkit;

/** Hands log lines to the callback the app set, as ffmpeg-kit does while ffmpeg prints them. */
public class FfmpegLogLines {
  public static void emit(Level level, String... lines) {
    for (String line : lines) FFmpegKitConfig.logCallback.apply(new Log(level, line));
  }
}
