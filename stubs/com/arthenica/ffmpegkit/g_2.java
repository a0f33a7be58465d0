// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKitConfig, d_2, g_2).
package com.arthenica.ffmpegkit;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads media information with Debian's /usr/bin/ffprobe. */
public class g_2 {

    /**
     * Runs "ffprobe -v quiet -print_format json -show_format -show_streams path" and waits for it.
     * The session's q() holds the parsed result, or null when ffprobe failed or printed no JSON.
     */
    public static Session b(String path) {
        Session session = new Session();
        String output = session.execute(Arrays.asList("/usr/bin/ffprobe", "-v", "quiet",
                "-print_format", "json", "-show_format", "-show_streams", path), false);
        if (session.f() != null && session.f().a() == r_2.b) {
            try {
                session.mediaInformation = new l_2(new JSONObject(output));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return session;
    }
}
