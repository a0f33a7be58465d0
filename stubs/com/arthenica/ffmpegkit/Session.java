// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of ffmpeg or ffprobe as a process. FFmpegKit.execute and FFprobeKit.getMediaInformation
 * create and run it; callers get it back from FFmpegKitConfig.getLastSession() or
 * FFprobeKit.getMediaInformation(path).
 */
public class Session {
    /** Up to two context prefixes ("[mp4 @ 0x55d0...] "), then the level tag ("[error] "). */
    private static final Pattern LEVEL_TAG = Pattern.compile("^((?:\\[[^\\]]* @ 0x[0-9a-fA-F]+\\] )*)\\[([a-z]+)\\] ?");

    private Process process;
    private boolean started;
    private boolean cancelled;
    private volatile ReturnCode returnCode;
    MediaInformation mediaInformation;

    /** The return code; null while the session has not ended. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** The media information ffprobe gave, or null when the probe failed or this is an ffmpeg run. */
    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }

    /**
     * Kills the running process. A session that has not started yet will not start, and ends at
     * once with the cancel code.
     */
    public void cancel() {
        Process running;
        synchronized (this) {
            cancelled = true;
            running = process;
            if (!started && returnCode == null) returnCode = new ReturnCode(ReturnCode.CANCEL);
        }
        if (running != null) running.destroyForcibly();
    }

    /**
     * Runs the program and waits for it. With logLines, each stderr line goes to the callback set by
     * FFmpegKitConfig.enableLogCallback (looked up per line, so enableLogCallback(null) stops delivery
     * at once) and stdout is dropped; otherwise stdout is collected and returned and stderr is
     * dropped.
     */
    String execute(List<String> arguments, boolean logLines) {
        ProcessBuilder builder = new ProcessBuilder(arguments);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        if (logLines) {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        } else {
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        StringBuilder output = new StringBuilder();
        Process running;
        try {
            synchronized (this) {
                started = true;
                if (cancelled) return output.toString();
                process = builder.start();
                running = process;
            }
        } catch (IOException e) {
            if (logLines) deliver(Level.AV_LOG_ERROR, "Cannot run " + arguments.get(0) + ": " + e.getMessage());
            returnCode = new ReturnCode(1);
            return output.toString();
        }

        Level lastLevel = Level.AV_LOG_STDERR;
        try (Reader reader = new InputStreamReader(logLines ? running.getErrorStream() : running.getInputStream(), StandardCharsets.UTF_8)) {
            if (logLines) {
                // ffmpeg ends its progress lines with '\r', so both '\r' and '\n' end a line.
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1) {
                    if (c == '\n' || c == '\r') {
                        if (line.length() > 0) lastLevel = deliverLine(line.toString(), lastLevel);
                        line.setLength(0);
                    } else {
                        line.append((char) c);
                    }
                }
                if (line.length() > 0) deliverLine(line.toString(), lastLevel);
            } else {
                char[] buffer = new char[8192];
                int n;
                while ((n = reader.read(buffer)) != -1) output.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // The stream closes when the process is killed; the exit status below still counts.
        }

        int exitCode;
        try {
            exitCode = running.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            running.destroyForcibly();
            cancelled = true;
            exitCode = ReturnCode.CANCEL;
        }
        synchronized (this) {
            process = null;
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
        }
        return output.toString();
    }

    /** Splits off ffmpeg's level tag; a line without one keeps the level of the line before. */
    private Level deliverLine(String text, Level lastLevel) {
        Level level = lastLevel;
        String message = text;
        Matcher m = LEVEL_TAG.matcher(text);
        if (m.find()) {
            Level tagged = Level.fromTag(m.group(2));
            if (tagged != null) {
                level = tagged;
                message = m.group(1) + text.substring(m.end());
            }
        }
        deliver(level, message);
        return level;
    }

    private void deliver(Level level, String message) {
        LogCallback callback = FFmpegKitConfig.logCallback;
        if (callback == null) return;
        try {
            callback.apply(new Log(level, message));
        } catch (Exception e) {
            // A failing callback must not stop the command.
            e.printStackTrace();
        }
    }
}
