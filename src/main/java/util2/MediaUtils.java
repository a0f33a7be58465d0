/*
 * Wraps FFmpegKit in two helpers. One probes a media file with FFprobe and copies its durations,
 * creation time, stream details, rotation and audio data into a MediaStreamInfo. The other joins
 * arguments into one FFmpeg command and runs it with a log callback.
 */
package util2;

import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.StreamInformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.blur.model.MediaStreamInfo;

public class MediaUtils {

	public static MediaStreamInfo probeMetadata(String location) {

		MediaStreamInfo m = new MediaStreamInfo();

		m.codecTag = "";
		// A null MediaInformation is logged along with whether the file exists, and null is
		// returned, so callers must handle null.
		MediaInformation mediaInfo = FFprobeKit.getMediaInformation(location).getMediaInformation();
		if (mediaInfo == null) {
			MediaHelper.logException(new Exception("Get meta data failed on " + location + " Exist:" + new File(location).exists() + " trying hard way."));
			return null;
		}

		List<StreamInformation> streams = mediaInfo.getStreams();

		if (m.videoDuration == 0) {
			m.setDurations(mediaInfo.getDuration(), mediaInfo.getBitrate());
		}

		// codecTag receives the container's creation_time tag reformatted in UTC; if the tag is
		// missing or does not parse, the exception is printed and codecTag stays empty.
		if (m.codecTag.length() == 0) {
			try {
				String tag_creation_date = mediaInfo.getTags().optString("creation_time");
				final SimpleDateFormat ymdhms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
				ymdhms.setTimeZone(TimeZone.getTimeZone("UTC"));
				m.codecTag = ymdhms.format(ymdhms.parse(tag_creation_date));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < streams.size(); i++) {
			StreamInformation stream = streams.get(i);
			String streamType = stream.getType();

			// Stream details are parsed from a stream only while videoResolution is still null;
			// rotation is parsed from every stream.
			if (m.videoResolution == null) {
				m.setVideoBitrate(stream.getBitrate());
				m.parseStreamDetails(stream);
				m.parseVideoStream(stream);
			}
			m.parseRotation(stream);

			// Audio streams are parsed only while no audio codec name has been recorded.
			if (streamType.equals("audio") && (m.getAudioCodecName() == null || m.getAudioCodecName().length() == 0)) {
				m.setAudioBitrate(stream.getBitrate());
				m.parseAudioStream(stream);
			}
		}
		return m;
	}

	public static void executeCommand(ArrayList<String> command, LogCallback cb) {
		// Arguments are joined with single spaces, so [-i, in.mp4, out.gif] becomes "-i in.mp4
		// out.gif".
		String commandString = TextUtils.join(" ", command.toArray(new String[command.size()]));
		FFmpegKitConfig.enableLogCallback(cb);
		FFmpegKit.execute(commandString);
	}
}
