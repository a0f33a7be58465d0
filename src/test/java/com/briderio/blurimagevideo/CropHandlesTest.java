/*
 * Checks which handle CropHandles.getTouchedHandle picks for a touch on a square crop window that
 * runs from 0,0 to size,size. The edges are static Edge enum values, so the helper sets all four
 * before every call, and no value carries over from an earlier touch. The last argument, 24, is
 * the same in every call.
 */
package com.briderio.blurimagevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.cropwindow.handle.Handle;
import crop.CropHandles;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which handle of the crop window a touch takes: corners first, then edges or the centre. */
@RunWith(RobolectricTestRunner.class)
public class CropHandlesTest {
  private static Handle touch(float x, float y, float size) {
    // The Edge values are shared static state, so all four are reset before each touch.
    Edge.LEFT.setCoordinate(0);
    Edge.TOP.setCoordinate(0);
    Edge.RIGHT.setCoordinate(size);
    Edge.BOTTOM.setCoordinate(size);
    return CropHandles.getTouchedHandle(x, y, 0, 0, size, size, 24);
  }

  @Test
  public void cornersWinThenEdgesOfALargeWindowThenItsCentre() {
    assertEquals(Handle.TOP_LEFT, touch(20, 20, 200));
    // Bottom right is picked for a touch 10 px outside the right edge and 10 px inside the bottom
    // edge.
    assertEquals(Handle.BOTTOM_RIGHT, touch(210, 190, 200));
    assertEquals(Handle.TOP, touch(100, 20, 200));
    // A touch 15 px outside the right edge, halfway down, still takes the right edge.
    assertEquals(Handle.RIGHT, touch(215, 100, 200));
    assertEquals(Handle.CENTER, touch(100, 100, 200));
    // A touch 100 px past the right edge takes no handle, so null is returned.
    assertNull(touch(300, 100, 200));
  }

  @Test
  public void insideASmallWindowTheCentreWinsOverItsEdges() {
    // The point 40,20 is only 20 px below the top edge of a window 90 wide, yet the centre is
    // chosen over that edge.
    assertEquals(Handle.CENTER, touch(40, 20, 90));
    // A touch above the small window still takes the top edge.
    assertEquals(Handle.TOP, touch(40, -10, 90));
  }
}
