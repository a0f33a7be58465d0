/*
 * Drives EditMediaActivity under Robolectric, using native graphics and a 360 dp wide screen, to
 * check the background that appears when an aspect ratio is chosen, and the output size that is
 * picked when saving. Each test opens the stripes image through MainActivity and then builds the
 * editor from the intent MainActivity started. The tests read the layout bounds of views and real
 * pixels drawn from the background view. They then go through undo and redo, a resumed draft, the
 * custom ratio dialog, and the resolution dialogs up to the export intent. The expected numbers
 * all come from fitting a 600x400 image, shown at 360x240, into a frame of 360x456.
 */
package com.briderio.blurimagevideo;

import static com.briderio.blurimagevideo.TestSupport.click;
import static com.briderio.blurimagevideo.TestSupport.eventually;
import static com.briderio.blurimagevideo.TestSupport.exported;
import static com.briderio.blurimagevideo.TestSupport.openEditor;
import static com.briderio.blurimagevideo.TestSupport.pickColour;
import static com.briderio.blurimagevideo.TestSupport.settle;
import static com.briderio.blurimagevideo.TestSupport.stripes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.briderio.blurimagevideo.activities.EditMediaActivity;
import com.briderio.blurimagevideo.activities.MainActivity;
import com.briderio.blurimagevideo.components.overlayview.RectangleOverlayView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import app.blur.model.EditingMedia;
import app.fragments.ColorPickerFragment;

/**
 * An aspect ratio on a blurred or coloured background, and the output size, on a 600x400 image of
 * 30 px wide black and white stripes opened as MainActivity opens it (shown 360x240).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BackgroundAndResolutionTest {
  private EditMediaActivity editor;
  private MainActivity main;

  /**
   * The editor is built from the intent MainActivity started, so it gets the same extras a real
   * launch would pass.
   */
  @Before
  public void openImage() throws Exception {
    main = openEditor(stripes(), null);
    editor = Robolectric.buildActivity(EditMediaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    settle();
  }

  /**
   * One move between down and up is enough for the overlay to treat this as a drag; settle then
   * lets the redraw and any render finish.
   */
  private static void drag(View view, float x0, float y0, float x1, float y1) throws InterruptedException {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    settle();
  }

  /**
   * Rounds the current window to whole pixels; toShortString gives "[left,top][right,bottom]".
   */
  private static String rounded(RectangleOverlayView rectangles) {
    android.graphics.Rect rect = new android.graphics.Rect();
    rectangles.getCurrentRect().rect.round(rect);
    return rect.toShortString();
  }

  /**
   * Gives "left,top widthxheight" in the parent's coordinates, which is the form the expected
   * strings use.
   */
  private static String bounds(View view) {
    return view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight();
  }

  /** The editor as drawn, at a point of the background. */
  private int drawn(int x, int y) {
    return TestSupport.drawn(editor, R.id.blurred_background_view, x, y);
  }

  /** Black and white stripes blurred: an opaque grey. */
  private static boolean isBlurred(int color) {
    // An opaque pixel whose red equals its blue, and whose value lies strictly between 40 and 215,
    // is neither a black stripe nor a white one, so some blur has mixed them.
    return Color.alpha(color) == 255 && Color.red(color) == Color.blue(color) && Color.red(color) > 40 && Color.red(color) < 215;
  }

  /**
   * Looks up the tag in the child manager of the fragment tagged parent; it fails with an
   * exception if that parent fragment is not attached.
   */
  private Fragment child(String parent, String tag) {
    return editor.getSupportFragmentManager().findFragmentByTag(parent).getChildFragmentManager().findFragmentByTag(tag);
  }

  private DialogFragment dialog(String tag) {
    return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
  }

  @Test
  public void fitsTheImageToARatioOnABlurredOrColouredBackgroundWithUndo() throws Exception {
    RectangleOverlayView rectangles = editor.findViewById(R.id.rectangle_overlay_view);
    // A drag from inside the window moves it by 20,10: from 36,24 - 324,216 to 56,34 - 344,226.
    drag(rectangles, 180, 120, 200, 130);
    assertEquals("[56,34][344,226]", rounded(rectangles));
    click(editor, R.id.btn_blur_background);
    click(editor, R.id.btn_aspect_nine_by_sixteen);
    // the frame is 360x456: 9:16 fills its height, centred; the image
    // fits its width (256/360 of its size before), centred, and the area scales with it
    assertEquals("52,0 256x456", bounds(editor.findViewById(R.id.blurred_background_view)));
    // 240 x 256 / 360 = 170.7, which rounds down to 170, and (456 - 170) / 2 = 143 centres it.
    assertEquals("52,143 256x170", bounds(editor.findViewById(R.id.image_view)));
    // Each edge is scaled by 256/360 and rounded: 56 gives 39.8, so 40; 34 gives 24.2, so 24; 344
    // gives 244.6, so 245; 226 gives 160.7, so 161.
    assertEquals("[40,24][245,161]", rounded(rectangles));
    // The point 120,60 lies above the image, whose top is 143, so it samples the background. The
    // check polls because the blurred background is rendered later.
    assertTrue(eventually(() -> isBlurred(drawn(120, 60))));
    click(editor, R.id.btn_background_option);
    ColorPickerFragment picker = (ColorPickerFragment) child("background", ColorPickerFragment.class.getName());
    pickColour(picker, 7);
    int red = Color.parseColor("#BF3246");
    assertEquals(red, drawn(120, 60));
    // Undo takes the colour back off and returns to the blurred background; redo puts the colour
    // on again.
    click(editor, R.id.btn_undo);
    assertTrue(eventually(() -> isBlurred(drawn(120, 60))));
    click(editor, R.id.btn_redo);
    assertEquals(red, drawn(120, 60));

    // Removing the filter takes the background view out of the layout and returns the image and
    // its area to their size from before the ratio was chosen.
    click(editor, R.id.btn_remove_filter);
    assertNull(editor.findViewById(R.id.blurred_background_view));
    assertEquals(360, editor.findViewById(R.id.image_view).getWidth());
    assertEquals("[56,34][344,226]", rounded(rectangles));
  }

  @Test
  public void aDraftResumesWithItsRatioBackgroundStrengthAndAreas() throws Exception {
    drag(editor.findViewById(R.id.rectangle_overlay_view), 180, 120, 200, 130);
    click(editor, R.id.btn_blur_background);
    click(editor, R.id.btn_aspect_nine_by_sixteen);
    assertTrue(eventually(() -> isBlurred(drawn(120, 60))));
    int blurred = drawn(120, 60);
    click(editor, R.id.btn_background_blur_intensity_change);
    SeekBar strength = editor.findViewById(R.id.sk_background_blur_intensity);
    // The listener is called directly with fromUser true, as it would be for a real drag of the
    // slider.
    shadowOf(strength).getOnSeekBarChangeListener().onProgressChanged(strength, 1, true);
    assertTrue(eventually(() -> drawn(120, 60) != blurred));
    int weaker = drawn(120, 60);
    // Pressing back saves the draft into the preferences; the draft is read from there and
    // reopened as MainActivity would reopen it.
    editor.getOnBackPressedDispatcher().onBackPressed();
    main.openEditor((EditingMedia) util2.HexSerializer.deserialize((String) util2.PrefsStore.getValue("PreferenceSavedImageDraft", "")), 86);
    editor = Robolectric.buildActivity(EditMediaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    settle();
    assertEquals("52,0 256x456", bounds(editor.findViewById(R.id.blurred_background_view)));
    assertEquals("[40,24][245,161]", rounded(editor.findViewById(R.id.rectangle_overlay_view)));
    // The resumed background must keep the weaker strength and not go back to the default one.
    assertTrue(eventually(() -> drawn(120, 60) == weaker));
    // the tool bar shows the ratio chosen
    assertEquals(androidx.core.content.ContextCompat.getColor(editor, R.color.elm),
        ((android.widget.TextView) editor.findViewById(R.id.btn_aspect_nine_by_sixteen)).getCurrentTextColor());
  }

  @Test
  public void fitsEachRatioInTheFrameAndChecksACustomOne() throws Exception {
    click(editor, R.id.btn_blur_background);
    // 360 x 9 / 16 = 202.5, which gives 202, and (456 - 202) / 2 = 127. The image is 202 x 600 /
    // 400 = 303 wide, and (360 - 303) / 2 = 28.5 puts it at 28.
    click(editor, R.id.btn_aspect_sixteen_by_nine);
    // 16:9 fills the frame's width (360x202); the image fits its height (303x202)
    assertEquals("0,127 360x202", bounds(editor.findViewById(R.id.blurred_background_view)));
    assertEquals("28,127 303x202", bounds(editor.findViewById(R.id.image_view)));

    click(editor, R.id.btn_aspect_custom);
    DialogFragment custom = (DialogFragment) child("tools", "app.fragments.AspectRatioFragment");
    EditText x = custom.getDialog().findViewById(R.id.et_aspect_x);
    View done = custom.getDialog().findViewById(R.id.btn_done);
    // a blank side keeps the dialog open; a side of 0 closes it with the ratio unchanged
    ((EditText) custom.getDialog().findViewById(R.id.et_aspect_y)).setText("7");
    done.performClick();
    settle();
    assertTrue(custom.isAdded());
    x.setText("0");
    done.performClick();
    settle();
    // After the 0 the dialog closes, and the frame below keeps the 16:9 bounds.
    assertTrue(!custom.isAdded());
    assertEquals("0,127 360x202", bounds(editor.findViewById(R.id.blurred_background_view)));

    click(editor, R.id.btn_aspect_custom);
    custom = (DialogFragment) child("tools", "app.fragments.AspectRatioFragment");
    ((EditText) custom.getDialog().findViewById(R.id.et_aspect_x)).setText("3");
    ((EditText) custom.getDialog().findViewById(R.id.et_aspect_y)).setText("7");
    custom.getDialog().findViewById(R.id.btn_done).performClick();
    settle();
    // 3:7 fills the height (195x456); the image fits the width (195x130)
    assertEquals("82,0 195x456", bounds(editor.findViewById(R.id.blurred_background_view)));
    assertEquals("82,163 195x130", bounds(editor.findViewById(R.id.image_view)));
  }

  @Test
  public void exportsAtTheChosenSizeRatioAndStrength() throws Exception {
    click(editor, R.id.btn_blur_background);
    click(editor, R.id.btn_aspect_sixteen_by_nine);
    // The point 10,100 lies left of the image, which starts at x 28, so it samples the background.
    assertTrue(eventually(() -> isBlurred(drawn(10, 100))));
    int blurred = drawn(10, 100);
    click(editor, R.id.btn_background_blur_intensity_change);
    SeekBar strength = editor.findViewById(R.id.sk_background_blur_intensity);
    shadowOf(strength).getOnSeekBarChangeListener().onProgressChanged(strength, 1, true);
    assertTrue(eventually(() -> drawn(10, 100) != blurred));

    click(editor, R.id.btn_save);
    // The resolution dialog is found by its tag "resolution"; the 200P button is chosen and then
    // done is pressed.
    dialog("resolution").getDialog().findViewById(R.id.rb_200P).performClick();
    dialog("resolution").getDialog().findViewById(R.id.btn_done).performClick();
    settle();
    EditingMedia media = exported(editor);
    // 200 wide; 600x400 gives 133 high, made even
    assertEquals("200:132", media.targetSize.toString());
    assertEquals("16:9", media.aspectRatio);
    // Slider progress 1 goes out in the export as the value 5.
    assertEquals(5, media.backgroundBlurIntensity);
  }

  @Test
  public void customSizeKeepsTheWidthFrom120To1920MadeEven() throws Exception {
    click(editor, R.id.btn_save);
    dialog("resolution").getDialog().findViewById(R.id.txt_customize).performClick();
    settle();
    EditText width = dialog("custom_resolution").getDialog().findViewById(R.id.et_resolution);
    View done = dialog("custom_resolution").getDialog().findViewById(R.id.btn_done);
    // Each out-of-range width stays in the dialog and is rewritten to the nearest limit, so the
    // field can be read straight after the click.
    width.setText("100");
    done.performClick();
    assertEquals("120", width.getText().toString());
    width.setText("2000");
    done.performClick();
    assertEquals("1920", width.getText().toString());
    width.setText("1001");
    // a finger on OK where the dialog lays it out on the 360 dp screen
    int[] at = new int[2];
    done.getLocationInWindow(at);
    long t = SystemClock.uptimeMillis();
    float x = at[0] + done.getWidth() / 2f, y = at[1] + done.getHeight() / 2f;
    // The events go to the root view so that the dialog's own hit testing routes them to OK,
    // rather than calling performClick.
    done.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    done.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    settle();
    // 1001 wide gives 667 high: both made even
    assertEquals("1000:666", exported(editor).targetSize.toString());

    // cancelled: no export
    click(editor, R.id.btn_save);
    dialog("resolution").getDialog().findViewById(R.id.txt_customize).performClick();
    settle();
    dialog("custom_resolution").getDialog().findViewById(R.id.btn_cancel).performClick();
    settle();
    // Cancelling the custom size starts no activity, so nothing is exported.
    assertNull(shadowOf(editor).getNextStartedActivity());
  }
}
