/*
 * Collects video and audio properties from FFmpegKit stream information and formats them for
 * display and logging. Callers fill it piece by piece. parseVideoStream, parseStreamDetails (which
 * also runs parseAspectRatios), parseRotation and parseAudioStream each take one
 * StreamInformation, while setDurations and the bitrate setters take string values. Each property
 * read sits in its own try/catch, so a missing or malformed value leaves just that field at its
 * previous value and the rest still fill in. Bitrates are kept in kbit/s, from integer division of
 * bit/s values.
 */
package app.blur.model;

import com.arthenica.ffmpegkit.StreamInformation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

import util2.MediaHelper;

public class MediaStreamInfo implements Serializable {
    public float videoDuration;
    public long videoDurationMillis;
    public String sampleFormat;
    public String decodedFormat;
    public String audioSampleRate;
    public String audioChannels;
    public float frameRate;
    public Dimension videoResolution;
    public Dimension displayAspectRatio;
    public Dimension sampleAspectRatio;
    public String videoCodec;
    public String audioCodec;
    public String codecTag;
    public int frameRateValue;
    /**
     * Whole-stream bitrate in kbit/s, set by setDurations.
     */
    public float totalBitrate;
    public float videoBitrate;//video part in kbit/s
    public float audioBitrate;//audio part in kbit/s
    public String videoLanguage;
    public String audioLanguage;
    public int rotation = 0;
    public String audioSampleFormat;

    /**
     * Throws NullPointerException if videoCodec was never set; an empty codec counts as not
     * MPEG-4.
     */
    public boolean isNotMpeg4() {
        return videoCodec.length() == 0 || !videoCodec.startsWith("mpeg4");
    }

    public String getAudioCodecName() {
        if (audioCodec == null || audioCodec.length() <= 0) return "";
        // Checks run in order against the lower-cased name and the first match wins; e.g. "aac"
        // gets the AAC label, and an unrecognised name is returned as given.
        if (audioCodec.toLowerCase().startsWith("wmav2"))
            return "Windows Media Audio 2 (WMA2)";
        else if (audioCodec.toLowerCase().contains("aac"))
            return "MPEG AAC Audio (mp4a)";
        else if (audioCodec.toLowerCase().contains("mp3")) {
            // Inside the mp3 branch, a name containing ".mp3" gets the layer 1/2 label and any
            // other mp3 name the layer 3 label.
            if (audioCodec.toLowerCase().contains(".mp3"))
                return "MPEG Audio layer 1/2 (.mp3)";
            else
                return "MPEG Audio layer 3 (mp3)";
        } else if (audioCodec.toLowerCase().contains("vorbis"))
            return "Vorbis Audio (vorb)";
        else if (audioCodec.toLowerCase().contains("amr_nb")) {
            String s = "AMR narrow band";
            if (audioCodec.toLowerCase().contains("samr"))
                s += " (samr)";
            return s;
        } else if (audioCodec.toLowerCase().contains("mp2"))
            return "MPEG Audio layer 1/2 (mpga)";
        else if (audioCodec.toLowerCase().equals("qdm2"))
            return "QDM2 Audio (QDM2)";
        else if (audioCodec.toLowerCase().equals("pcm_dvd"))
            return "DVD LPCM Audio (lpcm)";
        else if (audioCodec.toLowerCase().equals("cook"))
            return "Cook Audio(cook)";
        else
            return audioCodec;
    }

    public void setAudioBitrate(String bitrate) {
        try {
            // Integer division runs before widening to float, so "128000" gives 128 and "127999"
            // gives 127. Empty or "N/A" leaves the field unchanged, while null or non-numeric text
            // throws and resets it to 0.
            if (!bitrate.isEmpty() && !bitrate.equals("N/A"))
                audioBitrate = Integer.parseInt(bitrate) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            MediaHelper.logException(e);
            audioBitrate = 0;
        }
    }

    public void parseAudioStream(StreamInformation stream) {
        try {
            audioSampleFormat = stream.getSampleFormat().toString();
        } catch (Exception e) {
            e.printStackTrace();
            MediaHelper.logException(e);
        }
        try {
            audioCodec = stream.getCodec();
        } catch (Exception e) {
            e.printStackTrace();
            MediaHelper.logException(e);
        }

        try {
            String channelLayout = stream.getChannelLayout();
            // Only layouts containing "stereo" or "mono" set audioChannels; any other layout
            // leaves it unchanged. A null layout throws before the sample rate is read, so that is
            // skipped too.
            if (channelLayout.contains("stereo")) {
                audioChannels = "Stereo";
            } else if (channelLayout.contains("mono")) {
                audioChannels = "Mono";
            }
            audioSampleRate = stream.getSampleRate();
        } catch (Exception e) {
            e.printStackTrace();
            MediaHelper.logException(e);
        }

        try {
            JSONObject tags_json = stream.getTags();
            // optString gives an empty string when the tag is absent; if getTags returns null, the
            // exception is caught and audioLanguage keeps its value.
            audioLanguage = tags_json.optString("language");
        } catch (Exception e) {
            e.printStackTrace();
            MediaHelper.logException(e);
        }
    }

    public void parseAspectRatios(StreamInformation stream) {
        try {
            // Text like "16:9" becomes Dimension(16, 9) only when there are exactly two parts that
            // MediaHelper.isInteger accepts; otherwise the field is left unchanged.
            String sAspectRatio = stream.getSampleAspectRatio();
            String[] dimension = sAspectRatio.split(":");
            if (dimension.length == 2 && MediaHelper.isInteger(dimension[0]) && MediaHelper.isInteger(dimension[1]))
                sampleAspectRatio = new Dimension(Integer.parseInt(dimension[0].trim()), Integer.parseInt(dimension[1].trim()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String dAspectRatio = stream.getDisplayAspectRatio();
            String[] dimension = dAspectRatio.split(":");
            if (dimension.length == 2 && MediaHelper.isInteger(dimension[0]) && MediaHelper.isInteger(dimension[1]))
                displayAspectRatio = new Dimension(Integer.parseInt(dimension[0].trim()), Integer.parseInt(dimension[1].trim()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoBitrate(String bitrate) {
        try {
            // Same kbit/s conversion as setAudioBitrate, but failures are only printed, not passed
            // to MediaHelper.logException.
            if (!bitrate.isEmpty() && !bitrate.equals("N/A"))
                videoBitrate = Integer.parseInt(bitrate) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            videoBitrate = 0;
        }
    }

    public void parseVideoStream(StreamInformation stream) {
        try {
            sampleFormat = stream.getSampleFormat().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            videoCodec = stream.getCodec();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            decodedFormat = stream.getFormat();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // "30000/1001" gives 29.97; "0/0" (a still image) gives NaN, which counts as no rate.
            String[] rate = stream.getAllProperties().optString("avg_frame_rate").split("/");
            // Text without a slash throws on rate[1] and leaves frameRate unchanged.
            frameRate = Float.parseFloat(rate[0]) / Float.parseFloat(rate[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject tags_json = stream.getTags();
            videoLanguage = tags_json.optString("language");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDurations(String duration, String totalBitrate) {
        try {
            // Rounds seconds half-up to two places before deriving milliseconds, e.g. "12.345"
            // gives 12.35 s. Null or unparsable input sets videoDuration to 0 but leaves
            // videoDurationMillis as it was.
            videoDuration = new BigDecimal(duration).setScale(2, RoundingMode.HALF_UP).floatValue();
            videoDurationMillis = (long) (videoDuration * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            videoDuration = 0;
        }
        try {
            // Same kbit/s conversion as the other bitrates; the this prefix is needed because the
            // parameter shadows the field.
            if (!totalBitrate.isEmpty() && !totalBitrate.equals("N/A"))
                this.totalBitrate = Integer.parseInt(totalBitrate) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            this.totalBitrate = 0;
        }
    }

    public void parseStreamDetails(StreamInformation stream) {
        try {
            // If width or height is missing, intValue throws and videoResolution stays unset, but
            // aspect ratios are still parsed below.
            videoResolution = new Dimension(stream.getWidth().intValue(), stream.getHeight().intValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        parseAspectRatios(stream);
    }

    public void parseRotation(StreamInformation stream) {
        try {
            // Reads only the first side_data_list entry; optInt gives 0 when it has no rotation
            // key. A missing or empty list keeps the current rotation, which defaults to 0.
            JSONArray side_data_list = stream.getAllProperties().optJSONArray("side_data_list");
            if (side_data_list != null && side_data_list.length() > 0)
                rotation = side_data_list.optJSONObject(0).optInt("rotation");
        } catch (Exception e) {
            e.printStackTrace();
            MediaHelper.logException(e);
        }
    }

    @Override
    public String toString() {
        // Missing codecs and dimensions print as "n/a", but other null strings such as
        // audioChannels print as "null".
        return "TotalBitrate:" + totalBitrate
                + " VideoBitrate:" + videoBitrate
                + " AudioBitrate:" + audioBitrate
                + " VideoDuration:" + videoDuration
                + " Rotation:" + rotation
                + " VideoCodec:" + (videoCodec
                == null ? "n/a" : videoCodec) + " VideoFrameRate:" + frameRate
                + " AudioChannel:" + audioChannels
                + " AudioSampleRate:" + audioSampleRate
                + " VideoDecodedFormat:" + decodedFormat
                + " AudioCodec:" + (audioCodec
                == null ? "n/a" : audioCodec)
                + " VideoResolution:" + (videoResolution == null ? "n/a" : videoResolution.width + "," + videoResolution.height)
                + " SampleAspectRatio:" + (sampleAspectRatio == null ? "n/a" : sampleAspectRatio.width + "," + sampleAspectRatio.height)
                + " DisplayAspectRatio:" + (displayAspectRatio == null ? "n/a" : displayAspectRatio.width + "," + displayAspectRatio.height)
                + " FrameRate" + frameRateValue;
    }
}
