/*
 * Robolectric tests of the export path. MediaProcessingActivity is opened with an EditingMedia
 * extra; a scheduler shadow captures the job it enqueues; the job is passed through a Parcel and
 * handed straight to MediaProcessingService. The service replies through a broadcast
 * PendingIntent, which the test delivers to the screen as onActivityResult. Inputs are made, and
 * outputs read back, by the host's /usr/bin/ffmpeg, and blur is measured as lost contrast on a
 * checkered pattern. A content provider for the media authority keeps each inserted row as a cache
 * file. The helpers share controller, service and reply, so open() must run before run().
 */
package com.briderio.blurimagevideo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.blur.model.BlurConstants;
import app.blur.model.BlurFilterModel;
import app.blur.model.EditingMedia;
import app.blur.model.MediaConstants;
import app.blur.model.MediaItem;
import app.blur.model.TimeRange;
import app.filter.FfmpegCommand;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FfmpegLogLines;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.ReturnCode;
import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.ImagePreviewActivity;
import com.briderio.blurimagevideo.activities.MediaProcessingActivity;
import com.briderio.blurimagevideo.activities.NotificationActivity;
import com.briderio.blurimagevideo.components.SerializableRect;
import detection.MatchSegment;
import detection.ObjectMatch;
import drawing.DrawnPath;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import util2.MediaHelper;
import util2.MediaUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaProcessingTest.JobSchedulerHost.class)
public class MediaProcessingTest {
  /**
   * Static because Robolectric, not the test, creates the shadow. setUp clears it, and open()
   * takes the last entry, which is the job of the screen it just built.
   */
  private static final List<Intent> enqueued = new ArrayList<>();

  /** The job scheduler's part: Robolectric's drops the enqueued work, this keeps it. */
  @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
  public static class JobSchedulerHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
      // Keeps the work item's intent, then lets the normal scheduling go on.
      enqueued.add(work.getIntent());
      return super.enqueue(job, work);
    }
  }

  /** The media provider's part (Robolectric has none): each row is a file. */
  public static class MediaStoreHost extends ContentProvider {
    /**
     * Row ids are 1-based positions in this list: insert adds and then returns the new size, and
     * openFile subtracts 1. delete removes nothing, so ids stay stable for the whole test.
     */
    final List<File> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
      // The first row is named "row0-" plus the display name. That five-character prefix is what
      // the export test cuts off with substring(5).
      rows.add(new File(getContext().getCacheDir(), "row" + rows.size() + "-" + values.getAsString("_display_name")));
      return ContentUris.withAppendedId(uri, rows.size());
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The mode string is parsed the way the platform parses it, so "w" creates or truncates the
      // cache file. An unknown id throws IndexOutOfBoundsException, not FileNotFoundException.
      return ParcelFileDescriptor.open(rows.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  }

  private final Context app = RuntimeEnvironment.getApplication();
  private MediaStoreHost mediaStore;
  private ActivityController<MediaProcessingActivity> controller;
  private MediaProcessingService service;
  private PendingIntent reply;

  @Before
  public void setUp() {
    enqueued.clear();
    mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    // createPendingResult gives null under Robolectric, so the service's replies come back through a
    // broadcast and reach the screen as Android delivers a result: paused, onActivityResult, resumed.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent data) {
        // Once the screen is finishing, later replies are dropped, so a finished activity is not
        // paused and resumed again.
        if (controller.get().isFinishing()) return;
        controller.pause();
        // getResultCode() is the code given to PendingIntent.send, and the request code is the
        // service's constant, so the activity sees its own request.
        shadowOf(controller.get()).callOnActivityResult(MediaProcessingService.RESULT_REQUEST_CODE, getResultCode(), data);
        controller.resume().postResume();
      }
    }, new IntentFilter("test.reply"), Context.RECEIVER_NOT_EXPORTED);
    // FLAG_MUTABLE lets send() fill in the extras the service or test adds. setPackage keeps the
    // broadcast inside the app, matching the not-exported receiver.
    reply = PendingIntent.getBroadcast(app, 0, new Intent("test.reply").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE);
  }

  private static File ffmpeg(String name, String... args) throws Exception {
    File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    // -y overwrites outputs left by earlier tests in the shared cache dir. The output path goes
    // last, where ffmpeg expects it.
    List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
    cmd.addAll(List.of(args));
    cmd.add(out.getPath());
    // Any nonzero exit from ffmpeg fails the test here, before the export runs.
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    return out;
  }

  /** Small sharp squares, so a blur shows as lost contrast. */
  private static final String CHECKERS = "geq=lum='if(mod(floor(X/2)+floor(Y/2),2),235,16)':cb=128:cr=128";

  /** An EditingMedia as the editor hands it over: the picked item, the areas, the output name. */
  private static EditingMedia edit(File in, int type, long duration, BlurFilterModel... areas) {
    // 64x48 matches the generated inputs; the cancel test raises it for its 1280x720 clip.
    MediaItem item = new MediaItem();
    item.contentPath = in.getPath();
    item.title = in.getName();
    item.width = 64;
    item.height = 48;
    item.setDuration(duration);
    EditingMedia media = new EditingMedia();
    media.media = item;
    media.mediaType = type;
    // The tests pass 86 for images and 87 for videos as the type, and the output lands in that
    // type's media dir under the input's name.
    media.blurIntensity = 3;
    media.pixelBlockSize = 8;
    media.filters = new ArrayList<>(List.of(areas));
    media.outputPath = new File(MediaHelper.getMediaDir(type), in.getName()).getPath();
    return media;
  }

  private static BlurFilterModel rectangle(float left, float top, float right, float bottom) {
    BlurFilterModel area = new BlurFilterModel();
    area.rect = new SerializableRect(left, top, right, bottom);
    return area;
  }

  /** Opens the export screen as the editor does; returns the job it enqueued, as the scheduler hands it over. */
  private Intent open(EditingMedia media) {
    controller = Robolectric.buildActivity(MediaProcessingActivity.class,
        new Intent(app, MediaProcessingActivity.class).putExtra("IntentData_Blur_Editor", media)).setup();
    // A Parcel round trip hands the service new objects, as the scheduler would, so the
    // EditingMedia extra must survive parcelling.
    Parcel parcel = Parcel.obtain();
    enqueued.get(enqueued.size() - 1).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent job = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    // Added after the round trip, because createPendingResult gives no reply target here.
    return job.putExtra("pending_result", reply);
  }

  private void run(Intent job) {
    service = Robolectric.buildService(MediaProcessingService.class).create().get();
    // onHandleWork runs on the test thread, so the export finishes before the next line. Idling
    // the main looper then delivers the reply broadcast and posted UI updates.
    service.onHandleWork(job);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Gray levels of one frame, read back with ffmpeg. */
  private static byte[] gray(File media, double seconds) throws Exception {
    // -ss before -i seeks the input, and rawvideo in gray gives one byte per pixel, row by row:
    // 3072 bytes for a 64x48 frame. The exit status is not checked.
    Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-ss", String.valueOf(seconds), "-i", media.getPath(),
        "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
    byte[] pixels = p.getInputStream().readAllBytes();
    p.waitFor();
    return pixels;
  }

  /** Mean difference of horizontal neighbours in x0..x1, y0..y1 of a 64 wide frame. */
  private static double contrast(byte[] gray, int x0, int y0, int x1, int y1) {
    double sum = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1 - 1; x++) sum += Math.abs((gray[y * 64 + x] & 0xff) - (gray[y * 64 + x + 1] & 0xff));
    // The divisor is the number of neighbour pairs. For x 34..54 and y 10..30 that is 20 rows of
    // 19 pairs, 380 in all. With 2 px checker squares, 9 of every 19 pairs differ by 235 - 16 =
    // 219, so a sharp window there averages about 104.
    return sum / ((y1 - y0) * (x1 - x0 - 1));
  }

  private String text(int id) {
    return ((TextView) controller.get().findViewById(id)).getText().toString();
  }

  /** Exports a checkered image with a rectangle and a freehand area; returns the input. */
  private File exportedImage() throws Exception {
    // A 64x48 white frame turned into checkers, written as a single PNG frame.
    File in = ffmpeg("photo.png", "-f", "lavfi", "-i", "color=white:s=64x48", "-vf", CHECKERS, "-frames:v", "1");
    DrawnPath stroke = new DrawnPath();
    stroke.moveTo(2, 26);
    stroke.lineTo(30, 26);
    stroke.lineTo(30, 46);
    stroke.lineTo(2, 46);
    stroke.close();
    // The stroke closes a box from 2,26 to 30,46. The freehand window checked below, 6..26 by
    // 30..42, lies 4 px inside it.
    stroke.storePoints();
    BlurFilterModel freehand = new BlurFilterModel();
    freehand.path = stroke;
    run(open(edit(in, 86, 0, rectangle(32, 8, 56, 32), freehand)));
    return in;
  }

  @Test
  public void exportsAnImageIntoTheMediaStore() throws Exception {
    // Contrast is compared on the input file, since the output is read from the provider's row.
    byte[] before = gray(exportedImage(), 0);

    assertEquals(100, ((ProgressBar) controller.get().findViewById(R.id.prgb)).getProgress());
    // The message uses the title without its extension.
    assertEquals("photo is saved", text(R.id.txt_progress_percent));
    File saved = mediaStore.rows.get(0);
    assertEquals("com.briderio.blurimagevideo_photo.png", saved.getName().substring(5));
    // The file at outputPath must not remain in the media dir once the copy is in the store.
    assertFalse(new File(MediaHelper.getMediaDir(86), "com.briderio.blurimagevideo_photo.png").exists());
    byte[] after = gray(saved, 0);
    // Each window sits 2 to 4 px inside its area and must lose at least three quarters of its
    // contrast. The untouched window 0..28 by 0..20 meets neither area and must stay within 5.0.
    assertTrue(contrast(after, 34, 10, 54, 30) < contrast(before, 34, 10, 54, 30) / 4);   // rectangle
    assertTrue(contrast(after, 6, 30, 26, 42) < contrast(before, 6, 30, 26, 42) / 4);     // freehand
    assertEquals(contrast(before, 0, 0, 28, 20), contrast(after, 0, 0, 28, 20), 5.0);      // untouched

    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    Notification done = shadowOf(notifications).getNotification(BlurConstants.completionNotificationId);
    assertEquals("Processing complete", shadowOf(done).getContentTitle());
    assertEquals(NotificationActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    controller.get().findViewById(R.id.btn_done).performClick();
    assertTrue(controller.get().isFinishing());
    // Done is expected to finish the screen and clear every notification, the completion one
    // included.
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void exportsAVideoBlurringOnlyInTheTimeRange() throws Exception {
    // 10 fps for 2 s. -q:v 2 keeps the checkers sharp enough that an unblurred frame still has
    // much of its contrast.
    File in = ffmpeg("clip.mp4", "-f", "lavfi", "-i", "color=white:s=64x48:r=10:d=2", "-vf", CHECKERS, "-c:v", "mpeg4", "-q:v", "2",
        "-metadata", "creation_time=2024-05-01T10:20:30Z");
    assertEquals("2024-05-01T10:20:30.000Z", MediaUtils.probeMetadata(in.getPath()).codecTag);
    BlurFilterModel area = rectangle(16, 8, 48, 40);
    TimeRange range = new TimeRange();
    // 1000..2000 ms in a 2000 ms clip, so the frame at 0.5 s is outside the range and the frame at
    // 1.5 s is inside.
    range.start = 1000;
    range.end = 2000;
    area.filters = new ArrayList<>(List.of(range));
    run(open(edit(in, 87, 2000, area)));

    assertEquals("clip is saved", text(R.id.txt_progress_percent));
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    File saved = mediaStore.rows.get(0);
    // The window 18..46 by 10..38 lies 2 px inside the 16..48 by 8..40 area.
    double sharp = contrast(gray(saved, 0.5), 18, 10, 46, 38);
    assertTrue(contrast(gray(saved, 1.5), 18, 10, 46, 38) < sharp / 4);
    // The outside frame must keep at least half the input's contrast, so the drop at 1.5 s comes
    // from the blur, not from re-encoding.
    assertTrue(sharp > contrast(gray(in, 0.5), 18, 10, 46, 38) / 2);
  }

  @Test
  public void stoppingAnExportCancelsItAndDeletesThePartialOutput() throws Exception {
    // Twelve seconds of 1280x720 keeps ffmpeg busy long enough to be stopped while running.
    File in = ffmpeg("long.mp4", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=25:duration=12", "-c:v", "mpeg4");
    BlurFilterModel outside = rectangle(16, 8, 48, 40);
    outside.areaType = BlurConstants.blurUnSelectedAreaType;
    EditingMedia media = edit(in, 87, 12000, outside);
    media.media.width = 1280;
    media.media.height = 720;
    Intent job = open(media);
    service = Robolectric.buildService(MediaProcessingService.class).create().get();
    Thread worker = new Thread(() -> service.onHandleWork(job)); // a worker thread, as JobIntentService runs it
    worker.start();
    ProgressBar progress = controller.get().findViewById(R.id.prgb);
    // Polls for up to 500 rounds of 20 ms, about 10 s, idling the main looper so the worker's
    // posted progress updates reach the bar.
    for (int i = 0; i < 500 && progress.getProgress() == 0; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(progress.getProgress() > 0);

    controller.get().findViewById(R.id.btn_back).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.message_stop_media_processing), ((TextView) stop.findViewById(R.id.txt_message)).getText().toString());
    // Option A of the stop dialog is expected to end the export.
    stop.findViewById(R.id.btn_options_a).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The bounded join turns a hang into a failing assertion instead of a stuck test.
    worker.join(10000);
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(worker.isAlive());
    assertNotEquals(ReturnCode.SUCCESS, FFmpegKitConfig.getLastSession().getReturnCode().getValue()); // ffmpeg was stopped, not finished
    assertTrue(controller.get().isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    // The media dir must be empty and no row inserted, so a stopped export leaves no partial file.
    assertEquals(0, new File(MediaHelper.getMediaDir(87)).list().length);
    assertTrue(mediaStore.rows.isEmpty());
  }

  @Test
  public void asksForTheNotificationPermissionUnlessAllowed() throws Exception {
    File in = ffmpeg("ask.png", "-f", "lavfi", "-i", "color=white:s=64x48", "-frames:v", "1");
    // Only opened, not run: the permission request is expected as soon as the screen starts.
    open(edit(in, 86, 0, rectangle(8, 8, 24, 24)));
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    open(edit(in, 86, 0, rectangle(8, 8, 24, 24)));
    // After the grant, a fresh screen requests nothing.
    assertEquals(null, shadowOf(controller.get()).getLastRequestedPermission());
  }

  @Test
  public void previewOpensTheSavedImage() throws Exception {
    exportedImage();
    // onPlay accepts a null view.
    controller.get().onPlay(null);
    Intent preview = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
    assertEquals("content://media/external/images/media/1", preview.getData().toString());
  }

  @Test
  public void sharesTheSavedImageThroughTheChooser() throws Exception {
    exportedImage();
    // Share targets are found by view tag; "other" opens the system chooser.
    controller.get().findViewById(android.R.id.content).findViewWithTag("other").performClick();
    Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
    // The chooser wraps the actual send intent in EXTRA_INTENT.
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("image/*", share.getType());
    assertEquals(Uri.parse("content://media/external/images/media/1"), share.getParcelableExtra(Intent.EXTRA_STREAM));

    // This tag names an app package that is not installed here, so only a toast is expected.
    controller.get().findViewById(android.R.id.content).findViewWithTag("com.whatsapp").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Whatsapp is not installed", ShadowToast.getTextOfLatestToast());
  }

  /** The lines ffmpeg prints for each failure, and the message the screen shows for the code the service gives them. */
  @Test
  public void failuresShowTheMessageOfTheirCode() throws Exception {
    exportedImage();
    // Each row holds a string resource name, then the error lines ffmpeg would print; copyOfRange
    // drops the name.
    String[][] cases = {
        {"error_message_media_extension_error", "Unable to find a suitable output format for '/x/out.abc'", "/x/out.abc: Invalid argument",
            "Unable to find a suitable output format for '/x/out.abc'", "/x/out.abc: Invalid argument"},
        {"error_message_in_sufficent_storage", "av_interleaved_write_frame(): No space left on device"},
        {"error_message_corrupted_video", "[mov,mp4,m4a,3gp,3g2,mj2 @ 0x1] moov atom not found"},
        {"error_message_file_not_exist", "/x/in.mp4: No such file or directory"}};
    for (String[] failure : cases) {
      // A new screen for each case, since the last one finishes when its dialog is closed. The
      // service left by exportedImage takes the emitted lines.
      open(edit(new File("/x/in.png"), 86, 0, rectangle(0, 0, 8, 8)));
      FfmpegLogLines.emit(Level.AV_LOG_ERROR, java.util.Arrays.copyOfRange(failure, 1, failure.length));
      // The reply carries the code the service set from those lines as the result_code extra.
      reply.send(app, 6, new Intent().putExtra("result_code", service.resultCode));
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // The expected message is found by resource name, so a renamed string fails the lookup here.
      int message = app.getResources().getIdentifier(failure[0], "string", app.getPackageName());
      assertEquals(app.getString(message), ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
      dialog.findViewById(R.id.rl_btn_positive).performClick();
      assertTrue(controller.get().isFinishing());
    }
    // A failure with a message and no code gets the general message.
    open(edit(new File("/x/in.png"), 86, 0, rectangle(0, 0, 8, 8)));
    // A reply with a RESULT message but no result_code.
    reply.send(app, 1, new Intent().putExtra("RESULT", "ffmpeg failed"));
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.error_message_processing_media), ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
  }

  @Test
  public void logCallbackSetsCodesAndMendsTheNextAttempt() throws Exception {
    exportedImage();
    // commandBuilder is private, so reflection reads the builder the last run used.
    Field field = MediaProcessingService.class.getDeclaredField("commandBuilder");
    field.setAccessible(true);
    FfmpegCommand.Builder builder = (FfmpegCommand.Builder) field.get(service);

    // An info-level line leaves the code at 0, so only error-level lines set codes.
    FfmpegLogLines.emit(Level.AV_LOG_INFO, "No space left on device");
    assertEquals(0, service.resultCode);
    // This line is expected to add -max_muxing_queue_size 1024 to the next attempt's command.
    FfmpegLogLines.emit(Level.AV_LOG_ERROR, "Too many packets buffered for output stream 0:0.");
    assertTrue(TextUtils.join(" ", builder.getCommand()).contains("-max_muxing_queue_size 1024"));
    FfmpegLogLines.emit(Level.AV_LOG_ERROR, "Too many bits per frame requested");
    assertEquals(MediaConstants.TOO_MANY_BITS, service.resultCode);
    // A second bits error moves the code from TOO_MANY_BITS to TOO_MANY_BITS_RETRY.
    FfmpegLogLines.emit(Level.AV_LOG_ERROR, "Too many bits per frame requested");
    assertEquals(MediaConstants.TOO_MANY_BITS_RETRY, service.resultCode);
    FfmpegLogLines.emit(Level.AV_LOG_ERROR, "Requested output format 'webm' is not a suitable output format", "/x/out.png: Invalid argument");
    assertEquals(MediaConstants.UNSUITABLE_OUTPUT_FORMAT, service.resultCode);
    String command = TextUtils.join(" ", builder.getCommand());
    // An unsuitable format switches the next attempt to -f mp4 with a quoted .mp4 path in the same
    // media dir.
    assertTrue(command, command.endsWith("-f mp4 \"" + new File(MediaHelper.getMediaDir(86), "com.briderio.blurimagevideo_photo.mp4") + "\""));
    // After a storage error the rest of the attempt is not acted on.
    FfmpegLogLines.emit(Level.AV_LOG_ERROR, "No space left on device", "Too many bits per frame requested");
    // The bits line after the storage error leaves NO_SPACE_LEFT in place.
    assertEquals(MediaConstants.NO_SPACE_LEFT, service.resultCode);
  }

  private static TimeRange range(long start, long end) {
    TimeRange range = new TimeRange();
    range.start = start;
    range.end = end;
    return range;
  }

  private static BlurFilterModel freehand(float left, float top, float right, float bottom, TimeRange range) {
    DrawnPath stroke = new DrawnPath();
    stroke.moveTo(left, top);
    stroke.lineTo(right, top);
    stroke.lineTo(right, bottom);
    stroke.lineTo(left, bottom);
    stroke.close();
    stroke.storePoints();
    BlurFilterModel area = new BlurFilterModel();
    area.path = stroke;
    area.filters = new ArrayList<>(List.of(range));
    return area;
  }

  /**
   * Each segment lasts 500 ms from its start.
   */
  private static MatchSegment segment(long start, SerializableRect rect) {
    MatchSegment segment = new MatchSegment();
    segment.start = start;
    segment.end = start + 500;
    segment.rect = rect;
    return segment;
  }

  /** A 64x48 white frame with a 12 px red square at x, y. */
  private static Bitmap squareAt(int x, int y) {
    Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.WHITE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    // The red square covers x to x+12 and y to y+12 on white.
    new Canvas(frame).drawRect(x, y, x + 12, y + 12, red);
    return frame;
  }

  @Test
  public void timedFreehandAreasGetOneMaskPerSpanOfTheirOverlap() throws Exception {
    File in = ffmpeg("spans.mp4", "-f", "lavfi", "-i", "color=white:s=64x48:r=10:d=2", "-vf", CHECKERS, "-c:v", "mpeg4", "-q:v", "2");
    // The ranges 200..1200 and 800..2000 ms overlap in 800..1200. The edges 200, 800, 1200 and
    // 2000 give three spans.
    run(open(edit(in, 87, 2000, freehand(4, 4, 28, 28, range(200, 1200)), freehand(30, 20, 60, 44, range(800, 2000)))));

    assertEquals("spans is saved", text(R.id.txt_progress_percent));
    Field field = MediaProcessingService.class.getDeclaredField("commandBuilder");
    field.setAccessible(true);
    String command = TextUtils.join(" ", ((FfmpegCommand.Builder) field.get(service)).getCommand());
    // Each span is expected in seconds with six decimals; for example 800 ms becomes 0.800000.
    for (String span : new String[] {"0.200000,0.800000", "0.800000,1.200000", "1.200000,2.000000"})
      assertTrue(command, command.contains("enable='between(t," + span + ")'"));
  }

  /** A tracked square on a 37 minute video with a time range at its start and one near its end. */
  @Test
  public void tracksAnObjectInEachTimeRangeOfALongVideo() throws Exception {
    // The file lasts 2 s, but the edit claims 2,220,000 ms; frames are taken from the shadow
    // retriever instead.
    File in = ffmpeg("long.mp4", "-f", "lavfi", "-i", "color=white:s=64x48:r=10:d=2", "-c:v", "mpeg4");
    ShadowMediaMetadataRetriever.addFrame(in.getPath(), 0, squareAt(10, 10));
    // Frame times are in microseconds: 2,160,000,000 µs is 2,160,000 ms, the start of the second
    // range.
    ShadowMediaMetadataRetriever.addFrame(in.getPath(), 2_160_000_000L, squareAt(40, 28)); // at 36:00
    // a template inside the frame, and one past its right edge: that one only leaves the search out
    for (SerializableRect template : new SerializableRect[] {new SerializableRect(8, 8, 24, 24), new SerializableRect(50, 8, 80, 24)}) {
      BlurFilterModel area = rectangle(8, 8, 24, 24);
      area.detectObject = true;
      // One range at the start and one at 36:00, each 1000 ms long.
      area.filters = new ArrayList<>(List.of(range(0, 1000), range(2_160_000, 2_161_000)));
      area.objectMatch = new ObjectMatch();
      area.objectMatch.templateRect = template;
      // the places the editor found, one in each range
      area.objectMatch.segments = new ArrayList<>(List.of(segment(0, new SerializableRect(1, 2, 17, 18)), segment(2_160_500, new SerializableRect(3, 4, 19, 20))));
      run(open(edit(in, 87, 2_220_000, area)));

      assertEquals("long is saved", text(R.id.txt_progress_percent));
      Field field = MediaProcessingService.class.getDeclaredField("editModel");
      field.setAccessible(true);
      // editModel is private; reflection reads the segments the service holds after the run.
      List<MatchSegment> segments = ((EditingMedia) field.get(service)).filters.get(0).objectMatch.segments;
      assertTrue(segments.stream().anyMatch(s -> s.start == 0 && s.rect.savedLeft == 1));
      assertTrue(segments.stream().anyMatch(s -> s.start == 2_160_500 && s.rect.savedLeft == 3));
      // The square moved by +30,+18, from 10,10 to 40,28. So the 8,8 template is expected at
      // 38,26, in a segment starting at 2,160,000 ms.
      if (template.left == 8) // the square is found where it has moved to
        assertTrue(segments.stream().anyMatch(s -> s.start == 2_160_000 && s.rect.savedLeft == 38 && s.rect.savedTop == 26));
    }
  }
}
