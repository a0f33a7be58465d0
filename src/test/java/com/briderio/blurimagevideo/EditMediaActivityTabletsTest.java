/*
 * Checks the tablet editor together with its gallery of the camera folder, backed by a fake
 * MediaStore provider that the setup fills with two 60x40 PNGs. The editor is always reached
 * through the intent that MainActivity or the editor itself starts, and start checks that this
 * intent names the tablet class. The tests tap a gallery row, or use a row's menu to delete, share
 * or rename the file behind it. They then check the files on disk, the provider rows, the sent
 * intents and the names the gallery shows.
 */
package com.briderio.blurimagevideo;

import static com.briderio.blurimagevideo.TestSupport.mediaStore;
import static com.briderio.blurimagevideo.TestSupport.openEditor;
import static com.briderio.blurimagevideo.TestSupport.settle;
import static com.briderio.blurimagevideo.TestSupport.shown;
import static com.briderio.blurimagevideo.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.briderio.blurimagevideo.activities.EditMediaActivityTablets;
import com.briderio.blurimagevideo.activities.MainActivity;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tablet editor with the gallery of the camera's images beside it: beach (blue, newest), photo (red). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
public class EditMediaActivityTabletsTest {
  private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  private FakeMediaProvider media;
  private File photo;
  private File beach;
  private EditMediaActivityTablets editor;

  @Before public void openPhoto() throws Exception {
    // The fake provider is set up before any file is added, because png() registers each file with
    // it.
    media = mediaStore();
    File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    photo = png(new File(camera, "photo.png"), Color.RED);
    // Beach is added after photo, which is what puts it first in the gallery.
    beach = png(new File(camera, "beach.png"), Color.BLUE);
    MainActivity main = openEditor(photo, "photo");
    editor = start(shadowOf(main).getNextStartedActivity());
  }

  private File png(File file, int color) throws Exception {
    media.add(file, IMAGES);
    Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return writePng(bitmap, file);
  }

  private static EditMediaActivityTablets start(Intent intent) throws InterruptedException {
    // Fails straight away if MainActivity or the gallery started some other screen, such as the
    // phone editor.
    assertEquals(EditMediaActivityTablets.class.getName(), intent.getComponent().getClassName());
    EditMediaActivityTablets editor = Robolectric.buildActivity(EditMediaActivityTablets.class, intent).setup().get();
    settle(); // layout and the media check (a background thread)
    return editor;
  }

  private int shownColor(EditMediaActivityTablets editor) {
    ImageView image = editor.findViewById(R.id.image_view);
    // The whole bitmap is one colour, so a single pixel tells which file was loaded.
    return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10);
  }

  /** Picks an entry of the row's "more" menu: Delete, Share, Rename. */
  private void menu(int row, int entry) {
    shadowOf(TestSupport.menu(editor, row)).clickOnItem(entry);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void opensBesideTheGalleryAndLoadsATappedItem() throws Exception {
    assertEquals(Color.RED, shownColor(editor));
    assertEquals(Arrays.asList("beach", "photo"), shown(editor));
    RecyclerView rv = editor.findViewById(R.id.rv_media_gallery);
    // Row 0 is beach. Tapping it finishes this editor and opens a new one for the file that was
    // tapped.
    rv.findViewHolderForAdapterPosition(0).itemView.performClick();
    assertTrue(editor.isFinishing());
    assertEquals(Color.BLUE, shownColor(start(shadowOf(editor).getNextStartedActivity())));
  }

  @Test public void deleteRemovesTheImageAndNotTheVideoRowOfTheSameId() throws Exception {
    Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    Uri clip = ContentUris.withAppendedId(videos, media.add(new File(photo.getParent(), "clip.mp4"), videos)); // 1, as photo
    // Row 1 is photo, and entry 0 is Delete.
    menu(1, 0);
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_options_a).performClick(); // Yes
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's removal animation
    assertFalse(photo.exists());
    assertEquals(Arrays.asList("beach"), shown(editor));
    // The video with the same id is still in the provider, so the delete went to the image
    // collection only.
    assertEquals(1, editor.getContentResolver().query(clip, null, null, null, null).getCount());
  }

  @Test public void shareGoesThroughTheChooser() {
    // Row 0 is beach, and entry 1 is Share; the share intent is wrapped in a chooser as its
    // EXTRA_INTENT.
    menu(0, 1);
    Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", send.getType());
    assertEquals(FileProvider.getUriForFile(editor, "com.briderio.blurimagevideo.provider", beach),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test public void renameRefusesAnExistingNameThenRenames() {
    // Row 0 is beach, and entry 2 is Rename.
    menu(0, 2);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = dialog.findViewById(R.id.et_input);
    input.setText("photo.png");
    // A name that another file already has sets an error on the field and leaves the dialog open.
    dialog.findViewById(R.id.btn_positive).performClick();
    assertEquals(editor.getString(R.string.message_duplicate_file_name), input.getError().toString());
    input.setText("sea.png");
    dialog.findViewById(R.id.btn_positive).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertTrue(new File(beach.getParent(), "sea.png").exists());
    // The renamed row keeps its place, and the gallery shows the name without its extension.
    assertEquals(Arrays.asList("sea", "photo"), shown(editor));
  }
}
