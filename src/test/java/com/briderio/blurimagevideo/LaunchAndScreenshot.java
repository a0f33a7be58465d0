/*
 * Walks the chain of screens from the launch intent. Each pass builds the activity named by the
 * current intent, runs it through setup, drains the main looper, prints and draws its decor view,
 * and then takes the next intent that activity started. The loop ends once a screen starts
 * nothing, because the next started intent is then null. The class-level qualifiers give every
 * screen the same 360x640dp xhdpi size.
 */
package com.briderio.blurimagevideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (run by AppLauncher, not by `mvn test`): starts the
 * manifest's LAUNCHER activity, follows each activity it starts, and for each screen prints the
 * view tree and writes a PNG into the folder given by -Dscreenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchAndScreenshot {
  @Test
  public void launch() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    // Null when the manifest has no launcher activity; the loop then never runs and no PNG is
    // written.
    Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    File dir = new File(System.getProperty("screenshots", "target/screenshots"));
    dir.mkdirs();
    for (int screen = 1; intent != null; screen++) {
      Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      System.out.println("screen " + screen + ": " + cls.getSimpleName());
      Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
      // Runs posted main-thread work before the tree is read, so the sizes printed and drawn come
      // after that work.
      shadowOf(Looper.getMainLooper()).idle();
      View root = activity.getWindow().getDecorView();
      dump(root, "  ");
      // createBitmap throws when a width or height is zero, so the decor view must have been laid
      // out by this point.
      Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bmp));
      // The screen number in front keeps the files in visit order and keeps two visits to the same
      // class from overwriting each other.
      File out = new File(dir, screen + "-" + cls.getSimpleName() + ".png");
      try (FileOutputStream fos = new FileOutputStream(out)) {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
      }
      System.out.println("  screenshot -> " + out.getAbsolutePath());
      // Only the earliest intent not yet consumed is followed; any further intents that screen
      // started are not visited.
      intent = shadowOf(activity).getNextStartedActivity();
    }
  }

  private static void dump(View v, String indent) {
    // A hidden or gone view is skipped together with its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    // Only positive ids are looked up, so views with NO_ID (-1) print no name.
    String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
    String extra = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight() + extra);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
    }
  }
}
