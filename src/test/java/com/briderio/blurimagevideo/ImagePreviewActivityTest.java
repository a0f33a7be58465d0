/*
 * Starts the preview activity on a file URI of a PNG from the project's drawables and checks the
 * width of the bitmap in its preview view. Native graphics mode makes Robolectric decode the real
 * pixels.
 */
package com.briderio.blurimagevideo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import com.briderio.blurimagevideo.activities.ImagePreviewActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewActivityTest {
  @Test
  public void showsTheImageOfItsUri() {
    // The relative path is resolved against the working directory, so the test has to run from the
    // module folder.
    Uri image = Uri.fromFile(new File("src/main/res/drawable/ic_full_screen.png").getAbsoluteFile());
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
        .setDataAndType(image, "image/*");
    ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
    ImageView view = activity.findViewById(R.id.img_preview);
    // 48 is the pixel width that view's BitmapDrawable reports for that file after decoding.
    assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
  }
}
