// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads media information with Debian's /usr/bin/ffprobe. */
public class FFprobeKit {

    /**
     * Runs "ffprobe -v quiet -print_format json -show_format -show_streams path" and waits for it.
     * The session's getMediaInformation() holds the parsed result, or null when ffprobe failed or printed no JSON.
     */
    public static Session getMediaInformation(String path) {
        Session session = new Session();
        String output = session.execute(Arrays.asList("/usr/bin/ffprobe", "-v", "quiet",
                "-print_format", "json", "-show_format", "-show_streams", path), false);
        if (session.getReturnCode() != null && session.getReturnCode().getValue() == ReturnCode.SUCCESS) {
            try {
                session.mediaInformation = new MediaInformation(new JSONObject(output));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return session;
    }
}
