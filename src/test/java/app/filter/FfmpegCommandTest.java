/*
 * Checks the ffmpeg argument lists that FfmpegCommand.Builder builds from blur areas. Most cases
 * join the list with spaces and compare it with a whole expected command or look for a fragment of
 * it. Each case makes a new builder, passes stream info through withSettings and the areas through
 * setAreas, then reads getCommand. Robolectric runs the class so that android.text.TextUtils works
 * on the JVM. One case checks only how setAreas reorders the list it is given, in place.
 */
package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import app.blur.model.BlurConstants;
import app.blur.model.BlurSelection;
import app.blur.model.MediaStreamInfo;
import com.briderio.blurimagevideo.components.SerializableRect;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FfmpegCommandTest {
  /**
   * The image command with the filter graph left as %s, because the image cases differ only in
   * that graph.
   */
  private static final String IMAGE = "-hide_banner -y -i \"/in.png\" -filter_complex \" %s \" -map [v0] -frames:v 1 \"/out.png\"";

  /**
   * One rectangle from 16,8 to 48,40: 32 wide and 32 high, so crops read 32.0:32.0:16.0:8.0 and
   * overlays read 16.0:8.0.
   */
  private static BlurSelection area() {
    BlurSelection area = new BlurSelection();
    area.addRect(new SerializableRect(16, 8, 48, 40));
    return area;
  }

  private static String command(int mode, BlurSelection area) {
    // Mode 86 gets the .png paths and any other mode gets the .mp4 ones, which matches the two
    // shapes of expected command below.
    FfmpegCommand.Builder builder = new FfmpegCommand.Builder(mode == 86 ? "/in.png" : "/in.mp4", mode == 86 ? "/out.png" : "/out.mp4", mode, 0, null);
    MediaStreamInfo probe = new MediaStreamInfo();
    probe.videoCodec = "mpeg4";
    probe.videoDuration = 2.5f;
    // The areas go in as a mutable ArrayList because setAreas can reorder the list it is given.
    builder.withSettings(probe).setAreas(new ArrayList<>(List.of(area)), 8, null, 64, 48, false, 0, 8, null);
    return TextUtils.join(" ", builder.getCommand());
  }

  @Test
  public void eachAreaKindMakesItsFilterGraph() {
    BlurSelection blur = area();
    assertEquals(String.format(IMAGE, "[0:v]crop=32.0:32.0:16.0:8.0,avgblur=8[alfb0];[0:v][alfb0]overlay=16.0:8.0[v0]"), command(86, blur));

    BlurSelection pixelate = area();
    pixelate.pixelate = true;
    // The 32x32 crop is squeezed to 4x4 and scaled back with nearest-neighbour, so each block is
    // 32 / 4 = 8 px wide.
    assertEquals(String.format(IMAGE, "[0:v]crop=32.0:32.0:16.0:8.0,scale='4:4',scale='32:32:flags=neighbor'[alfb0];[0:v][alfb0]overlay=16.0:8.0[v0]"), command(86, pixelate));

    BlurSelection colour = area();
    colour.color = "#FF0000";
    // A colour area takes nothing from the input: "#FF0000" becomes the source colour 0xFF0000,
    // sized to the area and laid over it at 16,8.
    assertEquals(String.format(IMAGE, "color=0xFF0000:s=32x32:d=1[alfb0];[0:v][alfb0]overlay=16.0:8.0[v0]"), command(86, colour));

    BlurSelection outside = area();
    outside.blurType = BlurConstants.blurUnSelectedAreaType;
    // For the outside kind the whole frame is blurred as bg0, and the sharp crop of the area is
    // laid back over it.
    assertEquals(String.format(IMAGE, "[0:v]avgblur=8[bg0];[0:v]crop=32.0:32.0:16.0:8.0[fg0];[bg0][fg0]overlay=16.0:8.0:shortest=1[v0]"), command(86, outside));

    BlurSelection freehand = new BlurSelection();
    freehand.maskPath = "/mask.png";
    // The mask is looped as a second input and merged as alpha, so the blur keeps only the mask's
    // shape and the overlay needs no offset.
    assertEquals("-hide_banner -y -i \"/in.mp4\" -loop 1 -i \"/mask.png\" -t 2 -filter_complex \" [0:v][1:v]alphamerge,avgblur=8[alfb0];[0:v][alfb0]overlay[v0] \" -map [v0] -map 0:a? -c:a copy -f mp4 \"/out.mp4\"",
        command(87, freehand));

    BlurSelection timed = area();
    timed.startTime = 1000;
    timed.endTime = 2500;
    // The times of 1000 and 2500 ms turn into 1.000000 and 2.500000 s, and the same enable window
    // is set on both the blur and the overlay.
    assertEquals("-hide_banner -y -i \"/in.mp4\" -filter_complex \" [0:v]crop=32.0:32.0:16.0:8.0,avgblur=8:enable='between(t,1.000000,2.500000)'[alfb0];"
        + "[0:v][alfb0]overlay=16.0:8.0:enable='between(t,1.000000,2.500000)'[v0] \" -map [v0] -map 0:a? -c:a copy -f mp4 \"/out.mp4\"", command(87, timed));
  }

  @Test
  public void aWiderRatioPadsEachSideFromItsOwnEdge() {
    FfmpegCommand.Builder builder = new FfmpegCommand.Builder("/in.png", "/out.png", 86, 0, null);
    builder.withSettings(new MediaStreamInfo()).setAreas(new ArrayList<>(List.of(area())), 8, "16:9", 64, 48, false, 4, 8, null);
    String command = TextUtils.join(" ", builder.getCommand());
    // 64x48 at 16:9 is 84 wide: a 10 px pad each side, scaled from a 6 px strip of that side's edge
    assertTrue(command, command.contains("[b1]crop=6:48:0:0,scale=w=10:h=48[bga];[b2]crop=6:48:58:0,scale=w=10:h=48[bgb];"));
  }

  @Test
  public void aPreviewTurnsA270RotationBackWithoutMirroring() {
    FfmpegCommand.Builder builder = new FfmpegCommand.Builder("/in.png", "/out.png", 86, 270, null);
    // The size is passed as 48x64, the reverse of the other cases, together with the constructor's
    // 270.
    builder.withSettings(new MediaStreamInfo()).setAreas(new ArrayList<>(List.of(area())), 8, null, 48, 64, false, 0, 8, null);
    String command = TextUtils.join(" ", builder.getCommand());
    // In ffmpeg, transpose=2 turns the frame 90 degrees counter-clockwise with no flip, whereas
    // transpose modes 0 and 3 also mirror it.
    assertTrue(command, command.contains("[0:v]transpose=2,split="));
  }

  @Test
  public void masksAndOutsideAreasSortAlikeWhateverTheirOrder() {
    BlurSelection mask = new BlurSelection();
    mask.maskPath = "/mask.png";
    BlurSelection outside = area();
    outside.blurType = BlurConstants.blurUnSelectedAreaType;
    BlurSelection otherMask = new BlurSelection();
    otherMask.maskPath = "/other.png";
    otherMask.blurType = BlurConstants.blurUnSelectedAreaType;
    // Each pair is tried in both orders. One pair is a mask with a rectangle of the outside kind,
    // and the other is two masks of which the second is of the outside kind.
    for (List<BlurSelection> given : List.of(List.of(mask, outside), List.of(outside, mask), List.of(mask, otherMask), List.of(otherMask, mask))) {
      ArrayList<BlurSelection> areas = new ArrayList<>(given);
      new FfmpegCommand.Builder("/in.mp4", "/out.mp4", 87, 0, null).setAreas(areas, 8, null, 64, 48, false, 0, 8, null);
      // With the outside rectangle the plain mask ends up first. With two masks the outside-kind
      // mask ends up first. In both cases the result does not depend on the order given.
      assertEquals(given.contains(outside) ? List.of(mask, outside) : List.of(otherMask, mask), areas);
    }
  }
}
