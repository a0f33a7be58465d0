package com.briderio.blurimagevideo;

import static com.briderio.blurimagevideo.TestSupport.click;
import static com.briderio.blurimagevideo.TestSupport.drag;
import static com.briderio.blurimagevideo.TestSupport.drawn;
import static com.briderio.blurimagevideo.TestSupport.eventually;
import static com.briderio.blurimagevideo.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.Parcel;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.briderio.blurimagevideo.activities.EditMediaActivity;
import com.briderio.blurimagevideo.activities.MainActivity;
import com.briderio.blurimagevideo.components.overlayview.RectangleOverlayView;
import com.briderio.blurimagevideo.services.MediaProcessingService;
import com.briderio.blurimagevideo.services.MediaProcessingTest;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import app.blur.model.BlurFilterModel;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import app.fragments.DurationSettingsFragment;
import detection.MatchSegment;
import detection.ObjectMatch;

/**
 * The video editor's jobs on a 2 s, 10 fps, 320x240 video that ffmpeg makes: a 40 px red square
 * on white, at 40,100 at the start, moving right 100 px a second. The preview shows it 360x270.
 * The host's part: the player learns the video's length, the frame reader gets ffmpeg's frames,
 * and the texture view's surface is handed to its listener (Robolectric draws no TextureView).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class VideoEditorTest {
  private EditMediaActivity editor;
  private RectangleOverlayView rectangles;

  @Before
  public void openVideo() throws Exception {
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    File video = new File(dir, "square.mp4");
    ffmpeg("-f", "lavfi", "-i", "color=white:s=320x240:r=10:d=2", "-f", "lavfi", "-i", "color=red:s=40x40:r=10:d=2",
        "-filter_complex", "[0][1]overlay=x='40+100*t':y=100", "-c:v", "mpeg4", "-q:v", "2", video.getPath());
    ffmpeg("-i", video.getPath(), "-vf", "fps=10", new File(dir, "f%02d.png").getPath());
    for (int i = 0; i < 20; i++)
      ShadowMediaMetadataRetriever.addFrame(video.getPath(), i * 100_000L,
          BitmapFactory.decodeFile(new File(dir, String.format("f%02d.png", i + 1)).getPath()));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.btn_upload_video).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("pick_media")).getDialog()
        .findViewById(R.id.tvPickFromGallery).performClick();
    IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
    MediaItem item = new MediaItem(); // as the gallery returns it
    item.contentPath = video.getPath();
    item.setResolution("320x240");
    item.durationMillis = 2000;
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("IntentData_Blur_Editor", item));
    editor = Robolectric.buildActivity(EditMediaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    rectangles = editor.findViewById(R.id.rectangle_overlay_view);
    TextureView texture = editor.findViewById(R.id.texture_view);
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 360, 270);
    settle();
  }

  private static void ffmpeg(String... args) throws Exception {
    String[] command = new String[args.length + 4];
    command[0] = "/usr/bin/ffmpeg";
    command[1] = "-y";
    command[2] = "-loglevel";
    command[3] = "error";
    System.arraycopy(args, 0, command, 4, args.length);
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  /** The user drags the seek bar to the time (ms). */
  private void seekTo(int ms) throws InterruptedException {
    SeekBar seek = editor.findViewById(R.id.media_seek_bar);
    shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, ms, true);
    settle();
  }

  /** The editor as drawn, at a point of the shown video. */
  private int shown(int x, int y) {
    return drawn(editor, R.id.texture_view, x, y);
  }

  /** The sharpest step between neighbours along the square's rows at the time (s), at 320x240: 179 where it is sharp. */
  private static int sharpestEdge(File video, double seconds) throws Exception {
    Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-ss", String.valueOf(seconds), "-i", video.getPath(),
        "-frames:v", "1", "-vf", "scale=320:240", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
    byte[] gray = p.getInputStream().readAllBytes();
    p.waitFor();
    int sharpest = 0;
    int left = (int) (40 + 100 * seconds);
    for (int y = 105; y < 135; y++)
      for (int x = left - 15; x < left + 55; x++)
        sharpest = Math.max(sharpest, Math.abs((gray[y * 320 + x] & 0xff) - (gray[y * 320 + x + 1] & 0xff)));
    return sharpest;
  }

  private static boolean isWhite(int color) {
    return Color.red(color) > 235 && Color.green(color) > 235 && Color.blue(color) > 235;
  }

  @Test
  public void playsPausesSeeksAndUndoesFromItsButtons() throws Exception {
    View video = editor.findViewById(R.id.texture_view);
    assertEquals(360, video.getWidth());
    assertEquals(270, video.getHeight());
    assertEquals(video.getHeight(), editor.findViewById(R.id.fl_blur_area).getHeight());
    SeekBar seek = editor.findViewById(R.id.media_seek_bar);
    assertEquals(2000, seek.getMax());

    click(editor, R.id.btn_play_pause);
    assertEquals("playing", editor.findViewById(R.id.btn_play_pause).getTag());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(seek.getProgress() >= 400);
    click(editor, R.id.btn_play_pause);
    assertEquals("paused", editor.findViewById(R.id.btn_play_pause).getTag());
    int paused = seek.getProgress();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(paused, seek.getProgress());

    // at 1.5 s the square is at 190,100 (214,112 shown)
    assertTrue(isWhite(shown(236, 135)));
    seekTo(1500);
    assertEquals("00:01", ((TextView) editor.findViewById(R.id.txt_video_progress)).getText().toString());
    assertEquals(1500, editor.getCurrentPlaybackTime());
    assertTrue(eventually(() -> !isWhite(shown(236, 135))));

    drag(rectangles, 180, 135, 200, 140);
    click(editor, R.id.btn_delete);
    assertNull(rectangles.getCurrentRect());
    click(editor, R.id.btn_undo);
    assertNotNull(rectangles.getCurrentRect());
    click(editor, R.id.btn_redo);
    assertNull(rectangles.getCurrentRect());
  }

  /** The time dialog the time button opened. */
  private DurationSettingsFragment timeDialog() {
    return (DurationSettingsFragment) editor.getSupportFragmentManager().findFragmentByTag("areas")
        .getChildFragmentManager().findFragmentByTag(DurationSettingsFragment.class.getName());
  }

  /** The dialog's list, laid out 1000 px wide and the given height. */
  private RecyclerView rows(int height) {
    RecyclerView rows = timeDialog().getDialog().findViewById(R.id.rv_blur_duration_intervals);
    rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    rows.layout(0, 0, 1000, height);
    return rows;
  }

  /** The dialog's row, its list laid out. */
  private View row(int i) {
    return rows(1000).findViewHolderForAdapterPosition(i).itemView;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** Types the start and end seconds into the row. */
  private static void type(View row, String start, String end) {
    ((EditText) row.findViewById(R.id.et_start_seconds)).setText(start);
    ((EditText) row.findViewById(R.id.et_end_seconds)).setText(end);
  }

  /** Types the start and end seconds into the first row, then presses done; the row's message. */
  private String setSeconds(String start, String end) throws InterruptedException {
    type(row(0), start, end);
    timeDialog().getDialog().findViewById(R.id.btn_done).performClick();
    settle();
    return timeDialog() == null ? null : text(row(0), R.id.txt_error);
  }

  @Test
  public void limitsAnAreaToATimeRangeThePreviewFollows() throws Exception {
    // the area 37,28 - 325,244 covers the square's path; blurred, the white left of the square is not
    drag(rectangles, 180, 135, 181, 136);
    seekTo(200);
    assertTrue(eventually(() -> !isWhite(shown(64, 135))));
    click(editor, R.id.btn_time_adjustments);
    assertNull(setSeconds("0", "0.5"));
    BlurFilterModel area = rectangles.getCurrentRect();
    assertEquals(1, area.filters.size());
    assertEquals(500, area.filters.get(0).end);
    seekTo(1000);
    assertTrue(eventually(() -> isWhite(shown(154, 135))));
    seekTo(200);
    assertTrue(eventually(() -> !isWhite(shown(64, 135))));
  }

  @Test
  public void aTimeRangeMustRunForwardWithinTheVideo() throws Exception {
    drag(rectangles, 180, 135, 181, 136);
    click(editor, R.id.btn_time_adjustments);
    assertEquals(editor.getString(R.string.duration_settings_validation_message_2, "00:02"), setSeconds("1", "3"));
    assertTrue(rectangles.getCurrentRect().filters.isEmpty());
    // an end within half a second of the video's end is its end
    assertNull(setSeconds("1.25", "2.4"));
    assertEquals(1250, rectangles.getCurrentRect().filters.get(0).start);
    assertEquals(2000, rectangles.getCurrentRect().filters.get(0).end);
    click(editor, R.id.btn_time_adjustments);
    assertEquals(editor.getString(R.string.duration_settings_validation_message), setSeconds("1.5", "1"));
  }

  @Test
  public void eachTimeRowKeepsWhatWasTypedInItAndShowsItsOwnMessage() throws Exception {
    drag(rectangles, 180, 135, 181, 136);
    click(editor, R.id.btn_time_adjustments);
    View done = timeDialog().getDialog().findViewById(R.id.btn_done);
    for (int i = 1; i < 5; i++) {
      timeDialog().getDialog().findViewById(R.id.btn_add).performClick();
      row(i);
    }
    for (int i = 0; i < 5; i++)
      type(row(i), "0", "1." + i);
    // one row high, the list scrolled row by row shows rows in other rows' recycled views
    int height = row(0).getHeight();
    for (int i = 0; i < 5; i++) {
      rows(height).scrollToPosition(i);
      rows(height);
    }

    type(row(0), "1.5", "1");
    type(row(1), "1", "3");
    done.performClick();
    assertEquals(editor.getString(R.string.duration_settings_validation_message), text(row(0), R.id.txt_error));
    assertEquals("3", text(row(1), R.id.et_end_seconds)); // shown again with its message
    type(row(0), "0", "1.0");
    type(row(1), "1.5", "1.2");
    done.performClick();
    assertEquals(View.GONE, row(0).findViewById(R.id.txt_error).getVisibility());
    assertEquals(editor.getString(R.string.duration_settings_validation_message), text(row(1), R.id.txt_error));
    type(row(1), "0", "1.1");
    done.performClick();
    settle();
    assertNull(timeDialog());
    for (int i = 0; i < 5; i++)
      assertEquals(1000 + 100 * i, rectangles.getCurrentRect().filters.get(i).end);
  }

  @Test
  public void tracksTheMovingSquareIntoTheExport() throws Exception {
    // the area 40,108 - 95,162 round the square (45,112 - 90,157 shown)
    drag(rectangles, 37, 28, 40, 108);
    drag(rectangles, 325, 244, 95, 162);
    int areaId = rectangles.getCurrentRect().index;
    click(editor, R.id.btn_detect_object);
    DialogFragment hint = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("detect_object_hint");
    ((CheckBox) hint.getDialog().findViewById(R.id.chk_understand)).setChecked(true);
    hint.getDialog().findViewById(R.id.btn_done).performClick();
    assertEquals("track_object", editor.findViewById(R.id.btn_detect_object).getTag());

    // half a second on, the square has moved 50 px (56 shown) to the right: the area follows
    seekTo(500);
    assertTrue(eventually(() -> editor.getObjectMatch(areaId).bounds.left > 80));
    RectF found = editor.getObjectMatch(areaId).bounds;
    assertEquals(40 + 56, found.left, 3);
    assertEquals(108, found.top, 3);

    click(editor, R.id.btn_save);
    ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("resolution")).getDialog().findViewById(R.id.btn_done).performClick();
    settle();
    Intent export = shadowOf(editor).getNextStartedActivity();
    EditingMedia exported = (EditingMedia) export.getSerializableExtra("IntentData_Blur_Editor");
    BlurFilterModel area = exported.filters.get(0);
    assertTrue(area.detectObject);
    ObjectMatch match = area.objectMatch;
    assertEquals(0, match.frameTime);
    MatchSegment moved = match.segments.get(match.detectedMoments.get(500));
    // the template cut round the square at the start in the video's pixels; found 50 px on, at
    // the output's 720 wide
    assertEquals((match.templateRect.left + 50) * 720 / 320, moved.rect.left, 5);
    assertEquals(500, moved.start);
    assertEquals(1000, moved.end);

    // the export, handed the media as an Intent carries it (serialized): the blur follows the square
    Parcel parcel = Parcel.obtain();
    export.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent job = Intent.CREATOR.createFromParcel(parcel).putExtra("pending_result",
        PendingIntent.getBroadcast(editor, 0, new Intent("test.reply"), PendingIntent.FLAG_IMMUTABLE));
    parcel.recycle();
    Robolectric.setupContentProvider(MediaProcessingTest.MediaStoreHost.class, "media");
    Method work = MediaProcessingService.class.getDeclaredMethod("onHandleWork", Intent.class);
    work.setAccessible(true);
    work.invoke(Robolectric.buildService(MediaProcessingService.class).create().get(), job);
    File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "row0-square.mp4"); // the media store's row
    File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "square.mp4");
    for (double seconds : new double[] {0.5, 1.5}) // a place found in the editor, and one the export finds
      assertTrue(sharpestEdge(saved, seconds) < sharpestEdge(video, seconds) / 2);

    // ticked once, the hint does not come again
    click(editor, R.id.btn_detect_object);
    click(editor, R.id.btn_detect_object);
    assertNull(editor.getSupportFragmentManager().findFragmentByTag("detect_object_hint"));
  }
}
