/*
 * Checks two main-screen flows. The first goes from the launcher intent to the splash screen,
 * reads the intent it started, builds MainActivity from it and checks that the upload-video button
 * shows the "pick_media" dialog with gallery and camera labels. The second picks the gallery in
 * that dialog, saves state, rebuilds the activity from the saved bundle and delivers a pick result
 * to the new instance. Its check on the editor intent's media type shows that the gallery choice
 * outlived the recreation.
 */
package com.briderio.blurimagevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import app.blur.model.BlurConstants;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import com.briderio.blurimagevideo.activities.MainActivity;
import com.briderio.blurimagevideo.activities.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherOpensMainScreenWithUploadChoices() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
    SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
    // The shadow only records the started intent, so the next screen is built here by hand.
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    main.findViewById(R.id.btn_upload_video).performClick();
    // The dialog fragment is shown through a fragment transaction; idling the looper lets it run,
    // so findFragmentByTag below can find it.
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("pick_media");
    assertNotNull(dialog);
    assertEquals(main.getString(R.string.main_select_video_title),
        ((TextView) dialog.getDialog().findViewById(R.id.tvPickFromGallery)).getText().toString());
    assertEquals(main.getString(R.string.main_take_video_title),
        ((TextView) dialog.getDialog().findViewById(R.id.tvTakeFromCamera)).getText().toString());
  }

  @Test
  public void aGalleryPickKeepsItsMediaTypeWhenTheMainScreenIsRecreated() {
    org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    main.get().findViewById(R.id.btn_upload_video).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("pick_media")).getDialog()
        .findViewById(R.id.tvPickFromGallery).performClick();
    Bundle saved = new Bundle();
    // The bundle gets what onSaveInstanceState writes, and setup(saved) passes it to onCreate of
    // the new instance.
    main.saveInstanceState(saved);

    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    MediaItem clip = new MediaItem();
    clip.contentPath = "/sdcard/DCIM/clip.mp4";
    // The result goes straight to onActivityResult under the pick request code, with the chosen
    // item carried under "IntentData_Blur_Editor".
    shadowOf(again).callOnActivityResult(BlurConstants.pickRequestCode, Activity.RESULT_OK,
        new Intent().putExtra("IntentData_Blur_Editor", clip));
    Intent editor = shadowOf(again).getNextStartedActivity();
    // 87 has to come from the saved bundle, because the rebuilt instance never saw the dialog
    // click.
    assertEquals(87, ((EditingMedia) editor.getSerializableExtra("IntentData_Blur_Editor")).mediaType);
  }
}
