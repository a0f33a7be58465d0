// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKitConfig, d_2, g_2).
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

/**
 * The stream type l_2.e() lists. It is a StreamInformation, so MediaUtils can pass it to
 * MediaStreamInfo's parse methods.
 */
public class w_2 extends StreamInformation {

    w_2(JSONObject properties) {
        super(properties);
    }
}
