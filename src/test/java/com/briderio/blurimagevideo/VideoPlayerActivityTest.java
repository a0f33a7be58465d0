package com.briderio.blurimagevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.VideoView;
import com.briderio.blurimagevideo.activities.VideoPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
  /**
   * setup() runs create, start and resume, so the views exist and the VideoView listeners are
   * registered before a test asks the shadow for them.
   */
  private static VideoPlayerActivity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
        .setDataAndType(Uri.parse("file:///sdcard/Blur%20Media/clip.mp4"), "video/*");
    return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
  }

  @Test
  public void controllerPlaysPausesSeeksTogglesFullScreenAndTheEndReportsOk() {
    VideoPlayerActivity activity = open();
    VideoView video = activity.findViewById(R.id.video_view);
    ShadowVideoView host = shadowOf(video);
    // The shadow reports 10000 ms as the duration. No decoder runs, so onPrepared is fired by
    // hand, and playback is expected to start from it.
    host.setDuration(10000);
    host.getOnPreparedListener().onPrepared(new MediaPlayer());
    assertTrue(video.isPlaying());

    // A touch at 10,10 is expected to bring up the controller, so the pause button is visible
    // before it is clicked.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertTrue(activity.findViewById(R.id.btn_pause).isShown());
    // One button toggles: the first click pauses and the second resumes.
    activity.findViewById(R.id.btn_pause).performClick();
    assertFalse(video.isPlaying());
    activity.findViewById(R.id.btn_pause).performClick();
    assertTrue(video.isPlaying());
    SeekBar seekBar = activity.findViewById(R.id.seek_bar);
    // fromUser is true, so this counts as a drag. Progress 4000 is expected as a 4000 ms position,
    // so the bar's units are milliseconds of the 10000 ms clip.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    assertEquals(4000, video.getCurrentPosition());
    // Only the FLAG_FULLSCREEN bit is kept, so the click must flip it from whatever state it
    // started in.
    int fullScreen = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    activity.findViewById(R.id.btn_full_screen).performClick();
    assertNotEquals(fullScreen, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

    host.getOnCompletionListener().onCompletion(new MediaPlayer());
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void aHalfTurnedVideoKeepsItsAspectRatio() {
    // The metadata is keyed on a DataSource built from the same URI that open() passes, so the
    // activity's retriever reads these values.
    DataSource clip = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("file:///sdcard/Blur%20Media/clip.mp4"));
    ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "180");
    ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
    ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
    VideoView video = open().findViewById(R.id.video_view);
    // A 180 degree turn keeps width and height unswapped. A 640x360 clip in an exact 1000x1000 box
    // gives 1000 wide and 1000 * 360 / 640 = 562.5 high, truncated to 562.
    video.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
    assertEquals(1000, video.getMeasuredWidth());
    assertEquals(562, video.getMeasuredHeight());
  }

  @Test
  public void closeReportsOkAndAPlaybackErrorReportsTheErrorResult() {
    VideoPlayerActivity closed = open();
    // Back goes through the dispatcher, as a system back press does.
    closed.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(closed.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());

    VideoPlayerActivity failed = open();
    // An unknown-error callback is expected to finish the screen with result code 5, not
    // RESULT_OK.
    shadowOf((VideoView) failed.findViewById(R.id.video_view)).getOnErrorListener()
        .onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertTrue(failed.isFinishing());
    assertEquals(5, shadowOf(failed).getResultCode());
  }
}
