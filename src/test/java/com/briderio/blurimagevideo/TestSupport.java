package com.briderio.blurimagevideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import app.blur.model.BlurConstants;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import app.fragments.ColorPickerFragment;
import com.briderio.blurimagevideo.activities.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import util2.MediaHelper;

/** What the editor and gallery tests share: opening, waiting, touching, drawing and reading rows. */
public final class TestSupport {
  private TestSupport() {}

  /** Lets layout, the media check, the player's events and the background work (blur, matching) finish. */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 8; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(15);
    }
  }

  /** Waits for the preview to show what is asked (the blur runs in the background). */
  static boolean eventually(BooleanSupplier shows) throws InterruptedException {
    for (int i = 0; i < 100 && !shows.getAsBoolean(); i++)
      settle();
    return shows.getAsBoolean();
  }

  /** A finger from x0,y0 to x1,y1 in four moves. */
  static void drag(View view, float x0, float y0, float x1, float y1) throws InterruptedException {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    for (int i = 1; i <= 4; i++)
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    settle();
  }

  static void click(Activity editor, int id) throws InterruptedException {
    editor.findViewById(id).performClick();
    settle();
  }

  /** The editor as drawn, at a point of one of its views. */
  static int drawn(Activity editor, int view, int x, int y) {
    View frame = editor.findViewById(R.id.fl_editor);
    Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
    frame.draw(new Canvas(bitmap));
    View shown = editor.findViewById(view);
    return bitmap.getPixel(shown.getLeft() + x, shown.getTop() + y);
  }

  /** Taps the picker's colour at the position, its list laid out. */
  static void pickColour(ColorPickerFragment picker, int position) throws InterruptedException {
    RecyclerView colours = picker.getView().findViewById(R.id.rv_colors);
    colours.measure(0, 0);
    colours.layout(0, 0, 1000, 100);
    colours.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_color).performClick();
    settle();
  }

  /** The media of the export the editor started. */
  static EditingMedia exported(Activity editor) {
    Intent intent = shadowOf(editor).getNextStartedActivity();
    assertEquals("com.briderio.blurimagevideo.activities.MediaProcessingActivity", intent.getComponent().getClassName());
    return (EditingMedia) intent.getSerializableExtra("IntentData_Blur_Editor");
  }

  static File writePng(Bitmap bitmap, File file) throws Exception {
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** A 600x400 image of 30 px wide black and white stripes. */
  static File stripes() throws Exception {
    Bitmap image = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
    int[] pixels = new int[600 * 400];
    for (int i = 0; i < pixels.length; i++) pixels[i] = i % 600 / 30 % 2 == 0 ? Color.BLACK : Color.WHITE;
    image.setPixels(pixels, 0, 600, 0, 0, 600, 400);
    return writePng(image, new File(RuntimeEnvironment.getApplication().getFilesDir(), "stripes.png"));
  }

  /** MainActivity that has opened the editor on the image: the editor's intent is its next started activity. */
  static MainActivity openEditor(File image, String title) {
    MediaItem item = new MediaItem();
    item.contentPath = image.getAbsolutePath();
    item.title = title;
    EditingMedia media = new EditingMedia();
    media.media = MediaHelper.readImageResolution(RuntimeEnvironment.getApplication(), item);
    media.mediaType = 86;
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.openEditor(media, 86);
    return main;
  }

  /** The host's media store, mounted and granted, FileProvider's roots of an earlier test cleared. */
  static FakeMediaProvider mediaStore() throws Exception {
    Field roots = FileProvider.class.getDeclaredField("sCache"); // a static map: the files dir of an earlier test
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BlurConstants.getRequiredPermissions());
    return Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
  }

  /** Texts of the gallery list's rows: names of media rows, titles of section headers. */
  static List<String> shown(Activity gallery) {
    RecyclerView rv = gallery.findViewById(R.id.rv_media_gallery);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < rv.getChildCount(); i++) {
      View row = rv.getChildAt(i);
      TextView name = row.findViewById(R.id.txt_mediaName);
      texts.add(((TextView) (name != null ? name : row)).getText().toString());
    }
    return texts;
  }

  /** Opens the gallery row's "more" menu. */
  static AlertDialog menu(Activity gallery, int row) {
    RecyclerView rv = gallery.findViewById(R.id.rv_media_gallery);
    rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ivMore).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
