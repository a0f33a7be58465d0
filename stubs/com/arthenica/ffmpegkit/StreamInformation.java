// Stand-in for the ffmpeg-kit library: runs Debian's ffmpeg/ffprobe (see FFmpegKit, FFprobeKit).
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

/**
 * One stream of ffprobe's JSON. Each getter returns the named ffprobe field, or null when the
 * stream has none.
 */
public class StreamInformation {
    private final JSONObject properties;

    StreamInformation(JSONObject properties) {
        this.properties = properties;
    }

    /** All fields of the stream, side_data_list included. */
    public JSONObject getAllProperties() {
        return properties;
    }

    /** bit_rate, in bits per second. */
    public String getBitrate() {
        return string("bit_rate");
    }

    /** channel_layout, for example "stereo". */
    public String getChannelLayout() {
        return string("channel_layout");
    }

    /** codec_name, for example "h264" or "aac". */
    public String getCodec() {
        return string("codec_name");
    }

    /** display_aspect_ratio, for example "16:9". */
    public String getDisplayAspectRatio() {
        return string("display_aspect_ratio");
    }

    /** pix_fmt, the decoded pixel format, for example "yuv420p". */
    public String getFormat() {
        return string("pix_fmt");
    }

    /** height in pixels. */
    public Long getHeight() {
        return number("height");
    }

    /** sample_fmt, the audio sample format, for example "fltp". */
    public String getSampleFormat() {
        return string("sample_fmt");
    }

    /** sample_aspect_ratio, for example "1:1". */
    public String getSampleAspectRatio() {
        return string("sample_aspect_ratio");
    }

    /** sample_rate, for example "44100". */
    public String getSampleRate() {
        return string("sample_rate");
    }

    /** tags (language and others). */
    public JSONObject getTags() {
        return properties.optJSONObject("tags");
    }

    /** codec_type: "video", "audio", "subtitle", "data" or "attachment". */
    public String getType() {
        return string("codec_type");
    }

    /** width in pixels. */
    public Long getWidth() {
        return number("width");
    }

    private String string(String key) {
        return properties.isNull(key) ? null : properties.optString(key);
    }

    private Long number(String key) {
        return properties.isNull(key) ? null : properties.optLong(key);
    }
}
