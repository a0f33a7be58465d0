// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Media information from ffprobe's JSON: the "format" section and the streams. */
public class MediaInformation {
    private final JSONObject format;
    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(JSONObject probe) {
        JSONObject f = probe.optJSONObject("format");
        format = f != null ? f : new JSONObject();
        JSONArray list = probe.optJSONArray("streams");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject stream = list.optJSONObject(i);
                if (stream != null) streams.add(new StreamInformation(stream));
            }
        }
    }

    /** Overall bit rate in bits per second (format bit_rate), or null. */
    public String getBitrate() {
        return format.isNull("bit_rate") ? null : format.optString("bit_rate");
    }

    /** Duration in seconds, for example "12.345000" (format duration), or null. */
    public String getDuration() {
        return format.isNull("duration") ? null : format.optString("duration");
    }

    /** The streams in ffprobe's order. */
    public List<StreamInformation> getStreams() {
        return streams;
    }

    /** The container's tags (creation_time and others), or null. */
    public JSONObject getTags() {
        return format.optJSONObject("tags");
    }
}
