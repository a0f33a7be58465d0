/*
 * Drives MediaGalleryActivity through picking, the recent section, answering other apps, the app's
 * own gallery, deletion, sharing and open-with, using FakeMediaProvider rows and files in the
 * app's private media folder. Tests add rows and files before building the activity, so its first
 * load sees them. EditorSpy stands in where MainActivity would open the editor and records the
 * arguments. NoUriGrants is applied only to the test that needs the delete to wait for the
 * system's confirmation.
 */
package com.briderio.blurimagevideo;

import static com.briderio.blurimagevideo.TestSupport.mediaStore;
import static com.briderio.blurimagevideo.TestSupport.menu;
import static com.briderio.blurimagevideo.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import app.blur.model.BaseTask;
import app.blur.model.BlurConstants;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import com.briderio.blurimagevideo.activities.MainActivity;
import com.briderio.blurimagevideo.activities.MediaGalleryActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import util2.DialogUtils;
import util2.MediaHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MediaGalleryTest {
  private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  private Application app;
  private FakeMediaProvider media;
  private File camera;
  private File saved;

  /** MainActivity with openEditor's editor side recorded (the editor is not in this build). */
  public static class EditorSpy extends MainActivity {
    EditingMedia opened;
    int openedType;

    @Override public void openEditor(EditingMedia m, int mediaType) {
      // Only the null case reaches MainActivity's own handling; any other call just records its
      // arguments, and the fields keep the last call.
      if (m == null) super.openEditor(null, mediaType);
      opened = m;
      openedType = mediaType;
    }
  }

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    media = mediaStore();
    // Paths under external storage; FakeMediaProvider.add creates the missing folders when a file
    // is added.
    camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    // Shared rows in this folder show up in the app's gallery, while rows under camera do not, as
    // myGalleryListsOnlyTheSavedFiles checks.
    saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Blur Media/Images");
  }

  private static void idle() {
    // Drains the main looper so that fragment transactions and posted list updates have run before
    // the next check.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<String> entries(AlertDialog menu) {
    List<String> texts = new ArrayList<>();
    // Collects the dialog's list entries as plain strings, in the order they are shown.
    for (CharSequence c : shadowOf(menu).getItems()) texts.add(c.toString());
    return texts;
  }

  private MediaGalleryActivity myGalleryImages() {
    // Routes through the main screen's gallery button and the folder chooser, then picks images
    // and idles so the list has loaded.
    EditorSpy main = Robolectric.buildActivity(EditorSpy.class).setup().get();
    main.findViewById(R.id.btn_my_gallery).performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
    assertEquals(View.VISIBLE, gallery.findViewById(R.id.cl_folder_selection).getVisibility());
    gallery.findViewById(R.id.btn_select_images).performClick();
    idle();
    return gallery;
  }

  private File privateFile(String name) throws Exception {
    File f = new File(MediaHelper.getMediaDir(86), name);
    // Files.write does not create folders, so this needs getMediaDir(86) to return a folder that
    // exists.
    java.nio.file.Files.write(f.toPath(), new byte[] {1});
    return f;
  }

  @Test public void uploadImagePicksFromGalleryIntoOpenEditor() throws Exception {
    File photo = new File(camera, "photo.jpg");
    media.add(photo, IMAGES);
    EditorSpy main = Robolectric.buildActivity(EditorSpy.class).setup().get();
    main.findViewById(R.id.btn_upload_image).performClick();
    idle();
    DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("pick_media");
    dialog.getDialog().findViewById(R.id.tvPickFromGallery).performClick();
    IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
    // The gallery is then built from this same intent, so it receives the same type value.
    assertEquals(86, pick.intent.getIntExtra(BlurConstants.INTENT_EXTRA_KEY_FOR_MEDIA_TYPE, 0));

    MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, pick.intent).setup().get();
    assertEquals(Arrays.asList("photo"), shown(gallery));
    shadowOf(menu(gallery, 0)).clickOnItem(0); // "Open": return the selection
    assertTrue(gallery.isFinishing());
    // Hands the gallery's result back to the main screen under the original request, as the system
    // would after finish.
    shadowOf(main).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    assertEquals(photo.getAbsolutePath(), main.opened.media.contentPath);
    assertEquals(86, main.openedType);
  }

  @Test public void firstPickAsksForMediaAccessThenListsTheRequestedType() throws Exception {
    // With access denied, setup asks for it, and the test grants it and delivers the answer by
    // hand.
    shadowOf(app).denyPermissions(BlurConstants.getRequiredPermissions());
    media.add(new File(camera, "photo.jpg"), IMAGES);
    Intent pick = new Intent(app, MediaGalleryActivity.class).putExtra(BlurConstants.INTENT_EXTRA_KEY_FOR_MEDIA_TYPE, 86);
    MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, pick).setup().get();
    PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
    shadowOf(app).grantPermissions(asked.requestedPermissions);
    // 0 is PackageManager.PERMISSION_GRANTED; the array holds two grant codes.
    gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
    idle();
    assertEquals(app.getString(R.string.message_select_image), ((TextView) gallery.findViewById(R.id.tvHeader)).getText());
    assertEquals(Arrays.asList("photo"), shown(gallery));
  }

  @Test public void recentSectionHoldsTheLastThreePicksOverMoreThanFiveItems() throws Exception {
    // Seven images p0 to p6 plus recent picks p1, p3, p4, p5, p3: newest pick first gives p3, p5,
    // p4, p1, and only the first three are kept, so the list reads Recent, p3, p5, p4, All, then
    // every image.
    List<String> expected = new ArrayList<>(Arrays.asList("Recent", "p3", "p5", "p4", "All"));
    for (int i = 0; i <= 6; i++) {
      media.add(new File(camera, "p" + i + ".jpg"), IMAGES);
      // The list has five entries before the first add, so index 5 appends p0; each later name
      // goes in ahead of the previous one, ending with p6 first.
      expected.add(5, "p" + i); // newest first
    }
    for (String name : new String[] {"p1", "p3", "p4", "p5", "p3"}) { // p3 again: moves to the front
      MediaItem item = new MediaItem();
      item.contentPath = new File(camera, name + ".jpg").getAbsolutePath();
      item.title = name;
      // Recent picks are stored per media type, here 86, before the gallery is built, so its first
      // load reads them.
      MediaHelper.addRecentItem(86, item);
    }
    Intent pick = new Intent(app, MediaGalleryActivity.class).putExtra(BlurConstants.INTENT_EXTRA_KEY_FOR_MEDIA_TYPE, 86);
    MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, pick).setup().get();
    assertEquals(expected, shown(gallery));
  }

  @Test public void otherAppsImagePickIsAnsweredWithAContentUri() throws Exception {
    long id = media.add(new File(camera, "photo.jpg"), IMAGES);
    Intent request = new Intent(Intent.ACTION_PICK).setType("image/*").setClass(app, MediaGalleryActivity.class);
    MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, request).setup().get();
    shadowOf(menu(gallery, 0)).clickOnItem(0);
    assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
    // The answer is the row's content URI built from the id add returned, not a file path.
    assertEquals(ContentUris.withAppendedId(IMAGES, id), shadowOf(gallery).getResultIntent().getData());
  }

  @Test public void myGalleryListsOnlyTheSavedFiles() throws Exception {
    media.add(new File(camera, "photo.jpg"), IMAGES);
    // The listed name drops the package prefix and the extension, so this row shows as "beach";
    // the camera photo is left out.
    media.add(new File(saved, "com.briderio.blurimagevideo_beach.jpg"), IMAGES);
    privateFile("com.briderio.blurimagevideo_street.jpg");
    MediaGalleryActivity gallery = myGalleryImages();
    assertEquals(Arrays.asList("beach", "street"), shown(gallery));
  }

  @Test public void menuOffersNoRenameFromAndroid10AndOnlyDeleteForAMissingFile() throws Exception {
    media.add(new File(saved, "gone.jpg"), IMAGES);
    privateFile("kept.jpg");
    MediaGalleryActivity gallery = myGalleryImages();
    // The file goes away after the list has loaded, so its row is still shown but now points to a
    // missing file.
    new File(saved, "gone.jpg").delete();
    assertEquals(Arrays.asList("Open", "Delete", "Share"), entries(menu(gallery, 1)));
    // Row 0 is the missing file and gets only Delete; row 1 is the private file with a full menu.
    assertEquals(Arrays.asList("Delete"), entries(menu(gallery, 0)));
  }

  private void confirmDelete(MediaGalleryActivity gallery, int row) {
    // Entry 1 is Delete in the full menu, and btn_options_a is the confirmation's Yes button.
    shadowOf(menu(gallery, row)).clickOnItem(1);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.findViewById(R.id.btn_options_a).performClick(); // Yes
    idle();
  }

  @Test public void deleteOfAPrivateFileRemovesFileAndRow() throws Exception {
    File street = privateFile("street.jpg");
    MediaGalleryActivity gallery = myGalleryImages();
    confirmDelete(gallery, 0);
    assertFalse(street.exists());
    // An empty list shows a single "No media found" entry.
    assertEquals(Arrays.asList("No media found"), shown(gallery));
  }

  @Test public void deleteOfASharedItemWithWriteAccessDeletesItsRow() throws Exception {
    long id = media.add(new File(saved, "beach.jpg"), IMAGES);
    MediaGalleryActivity gallery = myGalleryImages();
    confirmDelete(gallery, 0);
    assertEquals(Arrays.asList("No media found"), shown(gallery));
    // Without NoUriGrants the URI permission check passes, so the activity deletes the row through
    // the resolver, and a query by its id finds nothing.
    assertEquals(0, app.getContentResolver().query(ContentUris.withAppendedId(IMAGES, id), null, null, null, null).getCount());
  }

  @Test public void optionsDialogOffersOnlyTheNonEmptyLabels() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // An array, so the anonymous task can count its runs.
    int[] ran = new int[1];
    BaseTask keep = new BaseTask() { @Override public void run() { ran[0]++; } };
    // With only one non-empty button label, the dialog shows it on btn_positive; with two labels,
    // the first goes to btn_options_a, and clicking it runs the task once.
    DialogUtils.showOptionsDialog(host, "", "", "", "Keep", null, null, keep, null, false);
    idle();
    assertEquals("Keep", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_positive)).getText().toString());
    DialogUtils.showOptionsDialog(host, "", "", "", "Keep", "Drop", null, keep, null, false);
    idle();
    TextView first = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_options_a);
    assertEquals("Keep", first.getText().toString());
    first.performClick();
    assertEquals(1, ran[0]);
  }

  /** A host that has given the app no write access to other apps' media. */
  @Implements(className = ShadowContextImpl.CLASS_NAME)
  public static class NoUriGrants extends ShadowContextImpl {
    @Implementation protected int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
      // Denying every URI check sends the delete through createDeleteRequest, whose PendingIntent
      // FakeMediaProvider.call supplies.
      return PackageManager.PERMISSION_DENIED;
    }
  }

  @Test @Config(shadows = NoUriGrants.class)
  public void deleteWithoutWriteAccessWaitsForTheSystemConfirmation() throws Exception {
    media.add(new File(saved, "beach.jpg"), IMAGES);
    MediaGalleryActivity gallery = myGalleryImages();
    confirmDelete(gallery, 0);
    int request = shadowOf(gallery).getLastIntentSenderRequest().requestCode;
    // The answer is delivered through the activity result registry under the request code of the
    // launched IntentSender; a cancel leaves the item listed.
    gallery.getActivityResultRegistry().dispatchResult(request, Activity.RESULT_CANCELED, null);
    idle();
    assertEquals(Arrays.asList("beach"), shown(gallery));
    confirmDelete(gallery, 0);
    request = shadowOf(gallery).getLastIntentSenderRequest().requestCode;
    // An OK answer empties the list once the looper has run.
    gallery.getActivityResultRegistry().dispatchResult(request, Activity.RESULT_OK, null);
    idle();
    assertEquals(Arrays.asList("No media found"), shown(gallery));
  }

  @Test public void shareGoesThroughTheChooserWithItsReceiver() throws Exception {
    File street = privateFile("street.jpg");
    MediaGalleryActivity gallery = myGalleryImages();
    shadowOf(menu(gallery, 0)).clickOnItem(2);
    Intent chooser = shadowOf(gallery).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertNotNull(chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)); // tells ChooserReceiver
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", send.getType());
    // The stream is the FileProvider URI of the private file under the app's provider authority.
    assertEquals(FileProvider.getUriForFile(app, "com.briderio.blurimagevideo.provider", street),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test public void openWithRemembersTheChosenViewer() throws Exception {
    File street = privateFile("street.jpg");
    Uri uri = FileProvider.getUriForFile(app, "com.briderio.blurimagevideo.provider", street);
    ResolveInfo viewer = new ResolveInfo();
    viewer.activityInfo = new ActivityInfo();
    viewer.activityInfo.packageName = "org.viewer";
    viewer.activityInfo.name = "org.viewer.View";
    viewer.activityInfo.applicationInfo = new ApplicationInfo();
    viewer.activityInfo.applicationInfo.packageName = "org.viewer";
    // Registers one viewer for ACTION_VIEW on this URI, so the app's chooser dialog has exactly
    // one entry.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setData(uri), viewer);
    MediaGalleryActivity gallery = myGalleryImages();

    shadowOf(menu(gallery, 0)).clickOnItem(0);
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    ((CheckBox) shadowOf(chooser).getView()).setChecked(true);
    shadowOf(chooser).clickOnItem(0);
    // The viewer is started for a result with its explicit component and the file's URI.
    Intent view = shadowOf(gallery).getNextStartedActivityForResult().intent;
    assertEquals(new ComponentName("org.viewer", "org.viewer.View"), view.getComponent());
    assertEquals(uri, view.getData());

    // With the choice remembered, Open starts the same component straight away.
    shadowOf(menu(gallery, 0)).clickOnItem(0); // remembered: no chooser this time
    assertEquals(new ComponentName("org.viewer", "org.viewer.View"),
        shadowOf(gallery).getNextStartedActivityForResult().intent.getComponent());
  }
}
