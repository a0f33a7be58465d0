// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs ffmpeg commands with Debian's /usr/bin/ffmpeg. */
public class FFmpegKit {

    /**
     * Runs one command and waits until it ends. The string is split into arguments at spaces, with
     * text in single or double quotes kept together and the quotes removed. Each stderr line goes to
     * FFmpegKitConfig's log callback; the result is FFmpegKitConfig.getLastSession() from the start of the run.
     */
    public static Session execute(String command) {
        List<String> arguments = new ArrayList<>(Arrays.asList(
                "/usr/bin/ffmpeg", "-nostdin", "-loglevel", "repeat+level+info"));
        arguments.addAll(parseArguments(command));
        Session session = FFmpegKitConfig.newSession();
        session.execute(arguments, true);
        return session;
    }

    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0;
                else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) arguments.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments;
    }
}
