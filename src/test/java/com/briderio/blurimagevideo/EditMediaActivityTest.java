/*
 * Drives EditMediaActivity under Robolectric with native graphics. It draws, moves and stores
 * rectangles and freehand areas, switches blur, pixelate and colour, zooms, undoes and redoes,
 * saves drafts and exports. Each test opens the stripes image through MainActivity and builds the
 * editor from the intent MainActivity started, using start(). Effects are checked on pixels
 * actually drawn from the image view: a pure black or white pixel means no effect reached it.
 * Drafts are read from the preferences, where pressing back stores them, and reopened through
 * main.openEditor. Exports are read from the intent that save() leads to.
 */
package com.briderio.blurimagevideo;

import static com.briderio.blurimagevideo.TestSupport.click;
import static com.briderio.blurimagevideo.TestSupport.drag;
import static com.briderio.blurimagevideo.TestSupport.drawn;
import static com.briderio.blurimagevideo.TestSupport.eventually;
import static com.briderio.blurimagevideo.TestSupport.exported;
import static com.briderio.blurimagevideo.TestSupport.openEditor;
import static com.briderio.blurimagevideo.TestSupport.pickColour;
import static com.briderio.blurimagevideo.TestSupport.settle;
import static com.briderio.blurimagevideo.TestSupport.stripes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import blur.editor.BlurEditFragment;
import com.briderio.blurimagevideo.activities.EditMediaActivity;
import com.briderio.blurimagevideo.activities.MainActivity;
import com.briderio.blurimagevideo.components.overlayview.PencilOverlayView;
import com.briderio.blurimagevideo.components.overlayview.RectangleOverlayView;
import com.jugaadsoft.zoomable_view.ZoomableImageView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import app.blur.model.BlurConstants;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import app.fragments.ColorPickerFragment;
import app.fragments.DraftFragment;
import util2.HexSerializer;
import util2.PrefsStore;

/**
 * The editor's jobs, each on a 600x400 image of 30 px wide black and white stripes, opened as
 * MainActivity opens it. The preview shows it 360x240 (stripes 18 px) at the bottom of the frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditMediaActivityTest {
  /**
   * Kept between steps so that a test can reopen a saved draft through the same MainActivity.
   */
  private MainActivity main;
  private EditMediaActivity editor;
  /**
   * Looked up again on each start, because a resumed draft gets a new editor with its own views.
   */
  private RectangleOverlayView rectangles;

  @Before
  public void openImage() throws Exception {
    File file = stripes();
    main = openEditor(file, file.getName());
    start(shadowOf(main).getNextStartedActivity());
  }

  /**
   * Every opening of the editor goes through here, so the fields always point at the current
   * editor and its overlay.
   */
  private void start(Intent intent) throws InterruptedException {
    assertEquals(EditMediaActivity.class.getName(), intent.getComponent().getClassName());
    editor = Robolectric.buildActivity(EditMediaActivity.class, intent).setup().get();
    rectangles = editor.findViewById(R.id.rectangle_overlay_view);
    settle();
  }

  /** The editor as drawn, at a point of the shown image. */
  private int shown(int x, int y) {
    return drawn(editor, R.id.image_view, x, y);
  }

  /** The slider moved by the user to a position: it stands there and its listener hears it. */
  private static void slide(SeekBar slider, int position) {
    // SeekBar.setProgress called from code tells the listener fromUser false, so the user's change
    // is sent by hand with true.
    slider.setProgress(position);
    shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, position, true);
  }

  /** Save with the preset output size: the export's intent. */
  private EditingMedia save() throws InterruptedException {
    click(editor, R.id.btn_save);
    ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("resolution")).getDialog().findViewById(R.id.btn_done).performClick();
    settle();
    return exported(editor);
  }

  private static boolean isStripe(int color) {
    // The image is only black and white stripes, so any other colour means a blur, block or colour
    // reached that pixel.
    return color == Color.BLACK || color == Color.WHITE;
  }

  @Test
  public void loadsTheImageAndChecksIt() throws Exception {
    ImageView image = editor.findViewById(R.id.image_view);
    Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
    // The 600x400 image is shown at 0.6 scale: 360x240.
    assertEquals(360, bitmap.getWidth());
    assertEquals(240, bitmap.getHeight());
    View overlay = editor.findViewById(R.id.fl_blur_area);
    // The area overlay lies exactly over the image, so touch points and area coordinates are image
    // pixels.
    assertEquals(image.getTop(), overlay.getTop());
    assertEquals(image.getWidth(), overlay.getWidth());
    assertEquals(image.getHeight(), overlay.getHeight());
    // Polled, because the support check may finish after the activity is set up.
    assertTrue(eventually(() -> editor.isObjectDetectionSupported()));
  }

  @Test
  public void drawsMovesResizesAndAddsRectangles() throws Exception {
    // the crop window starts 10% inside the image: 36,24 - 324,216
    drag(rectangles, 180, 120, 200, 130);
    assertEquals("RectF(56.0, 34.0, 344.0, 226.0)", rectangles.getCurrentRect().rect.toString());
    // A drag from the bottom-right corner, 344,226, moves only that corner.
    drag(rectangles, 344, 226, 300, 200);
    assertEquals("RectF(56.0, 34.0, 300.0, 200.0)", rectangles.getCurrentRect().rect.toString());
    assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_add).getVisibility());
    click(editor, R.id.btn_add);
    assertEquals(1, rectangles.getBoundingRects().size());
    // After the window is stored, a new window starts at the default inset and gets an index
    // different from the stored area's.
    assertEquals("RectF(36.0, 24.0, 324.0, 216.0)", rectangles.getCurrentRect().rect.toString());
    assertNotEquals(rectangles.getBoundingRects().get(0).index, rectangles.getCurrentRect().index);
  }

  @Test
  public void drawsAFreehandAreaWithTheLoupe() throws Exception {
    click(editor, R.id.btn_blur_type_pencil);
    PencilOverlayView pencil = editor.findViewById(R.id.pencil_overlay_view);
    assertEquals(View.VISIBLE, pencil.getVisibility());
    long t = SystemClock.uptimeMillis();
    // Down, then two moves, then the up below closes the path; the loupe is drawn while the finger
    // is still down.
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 110, 0));
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 170, 0));
    Bitmap drawn = Bitmap.createBitmap(pencil.getWidth(), pencil.getHeight(), Bitmap.Config.ARGB_8888);
    pencil.draw(new Canvas(drawn));
    // the loupe, top left, shows the image around the finger (white there), magnified
    ImageView image = editor.findViewById(R.id.image_view);
    assertEquals(Color.BLACK, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
    assertEquals(Color.WHITE, drawn.getPixel(5, 5));
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 160, 0));
    settle();
    assertEquals(1, pencil.getCompletedPaths().size());
    // The path runs through 100,100, 160,110 and 150,170, so its bounds contain 150,150.
    assertTrue(pencil.getSelectedArea().path.getBoundArea().contains(150, 150));
    assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_delete).getVisibility());
  }

  @Test
  public void blursInsideOrOutsideTheArea() throws Exception {
    // the area 150,100 - 324,216; the blur reaches 39 px past its edge, 225,160 and 81,120 are further
    drag(rectangles, 36, 24, 150, 100);
    // A drag from the top-left corner moves only that corner, so the area becomes 150,100 -
    // 324,216 and the point 225,160 lies inside it.
    assertTrue(eventually(() -> !isStripe(shown(225, 160))));
    // The point 81,120 is 150 - 81 = 69 px left of the area, more than the blur's reach of 39 px.
    assertTrue(isStripe(shown(81, 120)));
    click(editor, R.id.btn_blur_area_type);
    assertEquals(BlurConstants.blurUnSelectedAreaType, rectangles.getCurrentRect().areaType);
    // Blurring outside the area swaps the two points: now the outside one is blurred and the
    // inside one is sharp.
    assertTrue(eventually(() -> !isStripe(shown(81, 120))));
    assertTrue(isStripe(shown(225, 160)));
  }

  @Test
  public void switchesBlurPixelateAndColourAndSetsTheStrength() throws Exception {
    // A one pixel drag is enough to turn the starting window into an area, 37,25 - 325,217, that
    // contains 81,120.
    drag(rectangles, 180, 120, 181, 121);
    assertTrue(eventually(() -> !isStripe(shown(81, 120))));
    int blurred = shown(81, 120);
    SeekBar strength = editor.findViewById(R.id.sk_blur_and_pixelate_intensity);
    slide(strength, 0);
    // Slider 0 changes the drawn blur at that point.
    assertTrue(eventually(() -> shown(81, 120) != blurred));

    click(editor, R.id.btn_blur_option);
    assertEquals(BlurConstants.pixelatedAreaType, rectangles.getCurrentRect().blurType);
    // pixelate blocks 32 px wide on the shown image: one colour through each block
    assertTrue(eventually(() -> shown(40, 100) == shown(60, 110)));

    click(editor, R.id.btn_blur_option);
    // The third state of the option opens a colour picker inside the fragment tagged "areas".
    ColorPickerFragment picker = (ColorPickerFragment) editor.getSupportFragmentManager().findFragmentByTag("areas")
        .getChildFragmentManager().findFragmentByTag(ColorPickerFragment.class.getName());
    pickColour(picker, 7);
    assertEquals(BlurConstants.colorAreaType, rectangles.getCurrentRect().blurType);
    assertTrue(eventually(() -> shown(81, 120) == Color.parseColor("#BF3246")));
  }

  @Test
  public void deletesAnAreaWithUndoAndRedo() throws Exception {
    drag(rectangles, 180, 120, 200, 130);
    click(editor, R.id.btn_delete);
    // Delete leaves no current window and takes the blur off the image.
    assertNull(rectangles.getCurrentRect());
    assertTrue(eventually(() -> isStripe(shown(81, 120))));
    click(editor, R.id.btn_undo);
    // Undo brings back the area with its rectangle and its blur; redo deletes it again.
    assertEquals("RectF(56.0, 34.0, 344.0, 226.0)", rectangles.getCurrentRect().rect.toString());
    assertTrue(eventually(() -> !isStripe(shown(81, 120))));
    click(editor, R.id.btn_redo);
    assertNull(rectangles.getCurrentRect());
  }

  @Test
  public void zoomsAndPansWithTheAreasFollowing() throws Exception {
    drag(rectangles, 180, 120, 181, 121);
    click(editor, R.id.btn_zoom_area);
    // In zoom mode the rectangles are hidden, so touches reach the zoomable image.
    assertEquals(View.INVISIBLE, rectangles.getVisibility());
    View image = editor.findViewById(R.id.image_view);
    long t = SystemClock.uptimeMillis();
    MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    ids[1].id = 1;
    // The first finger goes down at 90,120, which is where pointer a starts below.
    image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 120, 0));
    // two fingers spread from 180 to 400 px apart around 180,120: twice the zoom from 200 px on
    int[] spans = {180, 200, 250, 300, 350, 400};
    for (int i = 0; i < spans.length; i++) {
      MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
      MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
      a.x = 180 - spans[i] / 2f;
      b.x = 180 + spans[i] / 2f;
      a.y = b.y = 120;
      // The first event adds the second pointer at index 1; later events move both pointers.
      int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
      image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i + 10, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
    }
    // CANCEL ends the pinch, so the drag that follows is a one-finger pan of 40 px to the left.
    image.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_CANCEL, 0, 120, 0));
    drag(image, 200, 100, 160, 100);
    click(editor, R.id.btn_zoom_area);
    assertEquals(View.VISIBLE, rectangles.getVisibility());
    // the area 37,25 - 325,217 as the pinch zoomed and the drag panned the image
    android.graphics.Matrix zoom = ((ZoomableImageView) image).getTransformMatrix();
    android.graphics.RectF area = new android.graphics.RectF(37, 25, 325, 217);
    zoom.mapRect(area);
    // The 288 px wide area must come out more than 400 px wide, which proves the zoom was applied
    // and not only the pan.
    assertTrue(area.width() > 400);
    android.graphics.Rect expected = new android.graphics.Rect();
    android.graphics.Rect followed = new android.graphics.Rect();
    area.round(expected);
    rectangles.getCurrentRect().rect.round(followed);
    // The rectangle shown after leaving zoom mode matches the old area mapped through the image's
    // matrix, to the pixel.
    assertEquals(expected, followed);
  }

  @Test
  public void savesADraftThatMainActivityResumesOrDiscards() throws Exception {
    drag(rectangles, 180, 120, 200, 130);
    // Back finishes the editor and saves its areas as a hex-serialized EditingMedia under the
    // image draft key.
    editor.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(editor.isFinishing());
    EditingMedia draft = (EditingMedia) HexSerializer.deserialize((String) PrefsStore.getValue("PreferenceSavedImageDraft", ""));
    assertEquals(1, draft.filters.size());

    // With a draft saved, the upload button offers it in the dialog tagged "draft".
    main.findViewById(R.id.btn_upload_image).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("draft");
    assertTrue(offer instanceof DraftFragment);
    // Choosing the draft starts the editor with the draft's area and blur.
    offer.getDialog().findViewById(R.id.txt_draft_identifier).performClick();
    start(shadowOf(main).getNextStartedActivity());
    assertEquals("RectF(56.0, 34.0, 344.0, 226.0)", rectangles.getCurrentRect().rect.toString());
    assertTrue(eventually(() -> !isStripe(shown(81, 120))));

    main.findViewById(R.id.btn_upload_image).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("draft")).getDialog().findViewById(R.id.txt_new).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(main.getSupportFragmentManager().findFragmentByTag("pick_media"));
    assertNull(shadowOf(main).getNextStartedActivity());
  }
  @Test
  public void exportStartsTheProcessingWithAreasAtTheOutputSize() throws Exception {
    drag(rectangles, 180, 120, 200, 130);
    EditingMedia media = save();
    android.graphics.Rect area = new android.graphics.Rect();
    media.filters.get(0).rect.round(area);
    // 56,34 - 344,226 on the 360x240 preview, at the preset output size of 720x480
    assertEquals(new android.graphics.Rect(112, 68, 688, 452), area);
    assertEquals("720:480", media.media.getDisplayResolution().toString());
    assertEquals(80, media.blurIntensity);    // the preview's radius 40 at 720/360
    assertEquals(64, media.pixelBlockSize);   // the preview's 32 px blocks at 720/360
    // Exporting also leaves a saved draft behind.
    assertTrue(((String) PrefsStore.getValue("PreferenceSavedImageDraft", "")).length() > 0);
  }

  @Test
  public void aResumedDraftKeepsItsStrengths() throws Exception {
    drag(rectangles, 180, 120, 200, 130);
    SeekBar slider = editor.findViewById(R.id.sk_blur_and_pixelate_intensity);
    // Slider 0 sets the blur strength, and slider 6 then sets the block size once pixelate is on;
    // each effect keeps its own value.
    slide(slider, 0);
    click(editor, R.id.btn_blur_option);
    slide(slider, 6);
    editor.getOnBackPressedDispatcher().onBackPressed();
    main.openEditor((EditingMedia) HexSerializer.deserialize((String) PrefsStore.getValue("PreferenceSavedImageDraft", "")), 86);
    start(shadowOf(main).getNextStartedActivity());
    SeekBar resumed = editor.findViewById(R.id.sk_blur_and_pixelate_intensity);
    // The resumed editor shows the last effect, pixelate, and the slider shows that effect's
    // value, 6.
    assertEquals("pixelated", editor.findViewById(R.id.btn_blur_option).getTag());
    assertEquals(6, resumed.getProgress());
    EditingMedia media = save();
    assertEquals(40, media.blurIntensity);    // radius 2 (slider 0) x 10 at 720/360
    assertEquals(96, media.pixelBlockSize);   // 48 px blocks (slider 6) at 720/360
  }

  @Test
  public void theUntouchedFirstRectangleIsNoAreaAfterAnExportNorInAResumedDraft() throws Exception {
    // The starting window is never moved here, so it does not count as an area.
    click(editor, R.id.btn_blur_background);
    click(editor, R.id.btn_aspect_sixteen_by_nine);
    // The first export, at 16:9, has no areas.
    assertEquals(0, save().filters.size());
    click(editor, R.id.btn_aspect_square);
    // The export after switching to a square ratio has no areas either.
    assertEquals(0, save().filters.size());
    editor.getOnBackPressedDispatcher().onBackPressed();
    main.openEditor((EditingMedia) HexSerializer.deserialize((String) PrefsStore.getValue("PreferenceSavedImageDraft", "")), 86);
    start(shadowOf(main).getNextStartedActivity());
    // The resumed draft still gives no areas.
    assertEquals(0, save().filters.size());
  }

  @Test
  public void tappingAnAreaBringsItsEffectStrengthAndSideOntoTheToolBar() throws Exception {
    SeekBar slider = editor.findViewById(R.id.sk_blur_and_pixelate_intensity);
    View option = editor.findViewById(R.id.btn_blur_option);
    View side = editor.findViewById(R.id.btn_blur_area_type);
    // A drag of the bottom-right corner shrinks the starting window to A.
    drag(rectangles, 324, 216, 150, 110);   // A: 36,24 - 150,110, pixelated at 7
    click(editor, R.id.btn_blur_option);
    slide(slider, 7);
    click(editor, R.id.btn_add);
    // After add, the new window starts at 36,24 - 324,216, and moving its top-left corner to
    // 200,130 makes B.
    drag(rectangles, 36, 24, 200, 130);     // B: 200,130 - 324,216, blurred at 2, outside
    // The new window comes up at progress 4, not A's 7.
    assertEquals(4, slider.getProgress());
    slide(slider, 2);
    click(editor, R.id.btn_blur_area_type);
    // A tap at 80,60 lies inside A and away from B's handles, so A is selected and its pixelate, 7
    // and inside settings come back.
    drag(rectangles, 80, 60, 80, 60);
    assertEquals("pixelated", option.getTag());
    assertEquals(7, slider.getProgress());
    assertEquals("blur_selected_area", side.getTag());
    // A tap at 260,180 lies inside B and brings back its blur, its 2 and its outside side.
    drag(rectangles, 260, 180, 260, 180);
    assertEquals("blur", option.getTag());
    assertEquals(2, slider.getProgress());
    assertEquals("blur_un_selected_area", side.getTag());
  }

  // ---- the rules the jobs rest on

  @Test
  public void rectanglesResizeWithinTheImageAndTheLeastSizeAndATapSelectsAStoredOne() throws Exception {
    // The corner is dragged past the image and stops at the image's edge, 360,240.
    drag(rectangles, 324, 216, 400, 300);
    assertEquals("RectF(36.0, 24.0, 360.0, 240.0)", rectangles.getCurrentRect().rect.toString());
    // A drag to 0,0 stops at the least size of 40 px: 36 + 40 = 76 and 24 + 40 = 64.
    drag(rectangles, 360, 240, 0, 0);
    assertEquals("RectF(36.0, 24.0, 76.0, 64.0)", rectangles.getCurrentRect().rect.toString());
    int first = rectangles.getCurrentRect().index;
    click(editor, R.id.btn_add);
    // After add, the new window's top-left corner is moved, giving 200,130 - 324,216.
    drag(rectangles, 36, 24, 200, 130);
    // a tap away from the current window's handles selects the stored area under it
    drag(rectangles, 50, 40, 50, 40);
    // The stored square becomes the current window again, and the window that was current takes
    // its place among the stored areas.
    assertEquals(first, rectangles.getCurrentRect().index);
    assertEquals("RectF(200.0, 130.0, 324.0, 216.0)", rectangles.getBoundingRects().get(0).rect.toString());
  }

  @Test
  public void effectSwitchesCycleAndTheAreaTypeToggles() throws Exception {
    drag(rectangles, 180, 120, 181, 121);
    View option = editor.findViewById(R.id.btn_blur_option);
    // Sets the tool bar straight to colour without the picker, so the cycle can start from there.
    editor.setToolbarState(BlurConstants.colorEffectShown);
    assertEquals("color", option.getTag());
    // The effect cycles from colour to blur to pixelated.
    click(editor, R.id.btn_blur_option);
    assertEquals("blur", option.getTag());
    assertEquals(BlurConstants.blurAreaType, rectangles.getCurrentRect().blurType);
    click(editor, R.id.btn_blur_option);
    assertEquals("pixelated", option.getTag());
    click(editor, R.id.btn_blur_area_type);
    // Two toggles bring the area type back to selected.
    click(editor, R.id.btn_blur_area_type);
    assertEquals(BlurConstants.blurSelectedAreaType, rectangles.getCurrentRect().areaType);
    assertEquals("blur_selected_area", editor.findViewById(R.id.btn_blur_area_type).getTag());
  }

  @Test
  public void undoAndRedoGoBackThroughTheEditsInOrder() throws Exception {
    // Four edits, in this order: move, resize, add, and pixelate.
    drag(rectangles, 180, 120, 200, 130);
    drag(rectangles, 344, 226, 300, 200);
    click(editor, R.id.btn_add);
    click(editor, R.id.btn_blur_option);
    // The first undo takes the pixelate off; the second undoes the add and brings back the resized
    // area.
    assertTrue(editor.performUndoRedo(true));
    assertEquals(BlurConstants.blurAreaType, rectangles.getCurrentRect().blurType);
    assertTrue(editor.performUndoRedo(true));
    assertEquals("RectF(56.0, 34.0, 300.0, 200.0)", rectangles.getCurrentRect().rect.toString());
    assertTrue(editor.performUndoRedo(true));
    assertEquals("RectF(56.0, 34.0, 344.0, 226.0)", rectangles.getCurrentRect().rect.toString());
    // The fourth undo reports false and still leaves no current window; the next undo then has
    // nothing to take.
    assertTrue(!editor.performUndoRedo(true));
    assertNull(rectangles.getCurrentRect());
    assertTrue(!editor.performUndoRedo(true));
    // Redo brings back the moved rectangle.
    assertTrue(editor.performUndoRedo(false));
    assertEquals("RectF(56.0, 34.0, 344.0, 226.0)", rectangles.getCurrentRect().rect.toString());
    // a new edit drops the undone ones
    drag(rectangles, 180, 120, 170, 120);
    // The new drag of -10 px drops the undone edits, so there is nothing left to redo: 56 - 10 =
    // 46 and 344 - 10 = 334.
    assertTrue(!editor.performUndoRedo(false));
    assertEquals("RectF(46.0, 34.0, 334.0, 226.0)", rectangles.getCurrentRect().rect.toString());
  }
  /**
   * Traces three sides of a rectangle and lifts at the fourth corner, so the path's bounds are
   * x0,y0 - x1,y1.
   */
  private static void stroke(View pencil, float x0, float y0, float x1, float y1) throws InterruptedException {
    long t = SystemClock.uptimeMillis();
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y0, 0));
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
    pencil.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x0, y1, 0));
    settle();
  }

  @Test
  public void aDraftKeepsFreehandAreasAndResumedAreasGetIdsOfTheirOwn() throws Exception {
    click(editor, R.id.btn_blur_type_pencil);
    stroke(editor.findViewById(R.id.pencil_overlay_view), 100, 100, 160, 160);
    editor.getOnBackPressedDispatcher().onBackPressed();
    EditingMedia draft = (EditingMedia) HexSerializer.deserialize((String) PrefsStore.getValue("PreferenceSavedImageDraft", ""));
    // The draft keeps the freehand path with its bounds 100,100 - 160,160.
    assertEquals(new android.graphics.RectF(100, 100, 160, 160), draft.filters.get(0).path.getBoundArea());

    main.openEditor(draft, 86);
    start(shadowOf(main).getNextStartedActivity());
    click(editor, R.id.btn_blur_type_pencil);
    PencilOverlayView pencil = editor.findViewById(R.id.pencil_overlay_view);
    assertEquals(new android.graphics.RectF(100, 100, 160, 160), pencil.getCompletedPaths().get(0).path.getBoundArea());
    stroke(pencil, 200, 100, 260, 160);
    assertEquals(2, pencil.getCompletedPaths().size());
    // The resumed path and the new one have different indexes, so ids given on resume do not clash
    // with new ones.
    assertNotEquals(pencil.getCompletedPaths().get(0).index, pencil.getCompletedPaths().get(1).index);
  }

  /** Fingers with the given pointer ids, each at its x,y. */
  private static MotionEvent fingers(int action, int[] ids, float... xy) {
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
    for (int i = 0; i < ids.length; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = ids[i];
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long t = SystemClock.uptimeMillis();
    // Every event gets the current time as both down time and event time.
    return MotionEvent.obtain(t, t, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void aSecondFingerDrawsOnAndADeletedAreaTakesItsSelectionAlong() throws Exception {
    click(editor, R.id.btn_blur_type_pencil);
    PencilOverlayView pencil = editor.findViewById(R.id.pencil_overlay_view);
    // two fingers down, the first lifted: the second (id 1) is the only pointer and draws on
    int[] both = {0, 1};
    pencil.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new int[]{0}, 40, 40));
    pencil.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), both, 40, 40, 200, 60));
    // POINTER_UP without an index shift lifts the pointer at index 0, which is the first finger.
    pencil.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, both, 40, 40, 200, 60));
    pencil.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, new int[]{1}, 260, 60));
    pencil.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, new int[]{1}, 260, 120));
    pencil.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, new int[]{1}, 200, 120));
    settle();
    assertEquals(1, pencil.getCompletedPaths().size());
    // The path starts where finger 1 was, 200,60, not at finger 0's 40,40, so its bounds are
    // 200,60 - 260,120.
    assertEquals(new android.graphics.RectF(200, 60, 260, 120), pencil.getCompletedPaths().get(0).path.getBoundArea());

    stroke(pencil, 40, 40, 100, 100);
    // The point 230,90 lies inside the first path, so this tap selects it.
    drag(pencil, 230, 90, 230, 90);   // a tap selects the first area
    assertEquals(pencil.getCompletedPaths().get(0), pencil.getSelectedArea());
    click(editor, R.id.btn_delete);
    assertNull(pencil.getSelectedArea());
    // With nothing selected after the first delete, a second delete removes nothing.
    click(editor, R.id.btn_delete);
    assertEquals(1, pencil.getCompletedPaths().size());
  }

  @Test
  public void theExportTransformsKeepEveryAreaAndTheBlockSizeUnlessAsked() throws Exception {
    drag(rectangles, 180, 120, 200, 130);
    click(editor, R.id.btn_add);
    // The current window is dropped, so only the stored rectangle and the path are transformed.
    rectangles.setApplied(false);   // a stored area, and no current one
    click(editor, R.id.btn_blur_type_pencil);
    stroke(editor.findViewById(R.id.pencil_overlay_view), 100, 100, 160, 160);
    BlurEditFragment areas = (BlurEditFragment) editor.getSupportFragmentManager().findFragmentByTag("areas");
    android.graphics.Matrix zoom = new android.graphics.Matrix();
    zoom.setScale(2, 2);
    // the areas go back from a twice zoomed preview: half their size
    areas.transformAreas(zoom);
    PencilOverlayView pencil = editor.findViewById(R.id.pencil_overlay_view);
    // Halving the path's bounds: 100 / 2 = 50 and 160 / 2 = 80.
    assertEquals(new android.graphics.RectF(50, 50, 80, 80), pencil.getCompletedPaths().get(0).path.getBoundArea());
    assertNull(rectangles.getCurrentRect());
    // Halving the stored rectangle: 56,34,344,226 becomes 28,17,172,113.
    assertEquals("RectF(28.0, 17.0, 172.0, 113.0)", rectangles.getBoundingRects().get(0).rect.toString());
    // scaled to the 600x400 image without adjusting the intensity: the blocks stay 32 px
    areas.getScaledAreas((MediaItem) areas.getArguments().getSerializable("IntentData_Blur_Editor"), null, false);
    // With false as the last argument, the block size stays at the preview's 32.
    assertEquals(32, areas.getPixelateIntensity());
  }

  @Test
  public void anAreaNarrowerThanTheBlocksIsPixelatedAsOneBlock() throws Exception {
    // The one pixel drag makes an area, which then takes pixelate at 48 px blocks.
    drag(rectangles, 180, 120, 181, 121);
    click(editor, R.id.btn_blur_option);
    slide(editor.findViewById(R.id.sk_blur_and_pixelate_intensity), 6);   // 48 px blocks
    // Deleting the area removes the effect but keeps the 48 px block setting for the next area.
    click(editor, R.id.btn_delete);
    // 44 and 62 lie on a black and a white stripe: one block makes them one colour
    assertTrue(eventually(() -> shown(44, 40) != shown(62, 50)));
    drag(rectangles, 324, 216, 0, 0);      // a new area of the least size: 36,24 - 76,64
    click(editor, R.id.btn_blur_option);   // pixelated at 48 px: wider than the area's 40
    // The new area is only 40 px wide, so both points fall in one 48 px block and come out the
    // same colour.
    assertTrue(eventually(() -> shown(44, 40) == shown(62, 50)));
  }

  @Test
  public void aRecreatedAreasViewKeepsItsAreasAndRendersAgain() throws Exception {
    drag(rectangles, 180, 120, 181, 121);
    assertTrue(eventually(() -> !isStripe(shown(81, 120))));
    int blurred = shown(81, 120);
    click(editor, R.id.btn_blur_type_pencil);
    PencilOverlayView pencil = editor.findViewById(R.id.pencil_overlay_view);
    stroke(pencil, 100, 100, 160, 160);
    Fragment areas = editor.getSupportFragmentManager().findFragmentByTag("areas");
    // a render starts, and the view goes before it ends
    slide(editor.findViewById(R.id.sk_blur_and_pixelate_intensity), 0);
    editor.getSupportFragmentManager().beginTransaction().detach(areas).commitNow();
    settle();
    // Attaching the fragment again rebuilds its view, and the freehand path and the slider's
    // strength must survive that.
    editor.getSupportFragmentManager().beginTransaction().attach(areas).commitNow();
    settle();
    assertEquals(1, pencil.getCompletedPaths().size());
    // The image renders again, with the new strength.
    assertTrue(eventually(() -> shown(81, 120) != blurred));
  }
}
