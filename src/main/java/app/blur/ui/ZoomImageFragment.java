/*
 * Shows the edited image in a ZoomableImageView, sized to keep the media's aspect ratio inside the
 * fragment's view. onViewReady decodes a bitmap at the view's size. After the image view's next
 * layout it reports onMediaLoaded and calls updateLayout. updateLayout computes the fitted size
 * and margins, applies them through layoutImage, which decodes again at that size, and then
 * reports the margins with onImageLayoutChanged. setEditData and refreshLayout also run
 * updateLayout. cropBitmap and getChildRects hand the shown pixels and the image geometry to
 * callers. The imageView field is shared state, set in onViewReady and read by layoutImage and
 * cropBitmap.
 */
package app.blur.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briderio.blurimagevideo.R;
import com.jugaadsoft.zoomable_view.ZoomableImageView;

import java.io.File;
import java.io.IOException;

import callback.EditActionListener;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import util2.BitmapUtils;
import util2.MediaHelper;
import util2.PremiumFacade;

public class ZoomImageFragment extends PreviewFragment {
    /**
     * Assigned in onViewReady and null until then. cropBitmap checks it, but layoutImage
     * dereferences it directly, so layoutImage assumes onViewReady has already run.
     */
    private ZoomableImageView imageView;

    public View getImageView() {
        return getView() == null ? null : getView().findViewById(R.id.image_view);
    }

    @Override
    public FrameLayout.LayoutParams getImageLayoutParams() {
        View view = getView();
        if (view != null) {
            return (FrameLayout.LayoutParams) view.findViewById(R.id.image_view).getLayoutParams();
        }
        return null;
    }

    @Override
    public Matrix getTransformMatrix() {
        if (getView() != null) {
            return ((ZoomableImageView) getView().findViewById(R.id.image_view)).getTransformMatrix();
        }
        return null;
    }

    @Override
    public void layoutImage(int width, int height, int topMargin, int startMargin, int startOffset, int topOffset) {
        View view = getView();
        if (view != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            // The start margin goes through MediaHelper.setStartMargin, while topMargin is set
            // directly on the params.
            MediaHelper.setStartMargin(view.getContext(), layoutParams, startMargin);
            layoutParams.topMargin = topMargin;
            view.findViewById(R.id.image_view).setLayoutParams(layoutParams);
            view.findViewById(R.id.image_view).invalidate();
            try {
                // The old bitmap is cleared before a new one is decoded at the new size with the
                // media rotation. If decoding throws IOException, the stack trace is printed and
                // the view is left with no image.
                this.imageView.setImageBitmap(null);
                this.imageView.setImageBitmap(BitmapUtils.loadFittedBitmap(Uri.fromFile(new File(this.editData.media.contentPath)), view.getContext(), height, width, this.editData.media.rotation));
                this.imageView.invalidate();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void refreshLayout() {
        updateLayout();
    }

    @Override
    protected void onSetImage(View view) {
        // Clears the current image, then reruns onViewReady, which decodes from editData again and
        // registers a new one-shot layout listener.
        if (view != null) {
            ((ImageView) view.findViewById(R.id.image_view)).setImageURI(null);
            onViewReady(view);
        }
    }

    @Override
    protected void onViewReady(View view) {
        this.imageView = view.findViewById(R.id.image_view);
        try {
            // Uses the fragment root's size, so the first decode fits the whole view; updateLayout
            // then sizes it to the image's own box.
            int width = view.getWidth();
            int height = view.getHeight();
            this.imageView.setImageBitmap(BitmapUtils.loadFittedBitmap(Uri.fromFile(new File(this.editData.media.contentPath)), view.getContext(), height, width, this.editData.media.rotation));
            // One-shot listener: once the image view has laid out, it notifies the listener with
            // the media and recomputes the layout. If the fragment's view is already gone, the
            // callback does nothing.
            this.imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (ZoomImageFragment.this.getView() != null) {
                        if (ZoomImageFragment.this.imageView.getViewTreeObserver().isAlive()) {
                            ZoomImageFragment.this.imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        if (ZoomImageFragment.this.listener != null) {
                            ZoomImageFragment.this.listener.onMediaLoaded(ZoomImageFragment.this.editData.media);
                        }
                        ZoomImageFragment.this.updateLayout();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception unused) {
        }
    }

    @Override
    public void resetZoom() {
        if (getView() != null) {
            ((ZoomableImageView) getView().findViewById(R.id.image_view)).resetZoom();
        }
    }

    private void updateLayout() {
        View view = getView();
        if (view != null) {
            int width = view.getWidth();
            int height = view.getHeight();
            MediaItem mediaItem = this.editData.media;
            int rotation = mediaItem.rotation;
            int mediaHeight = mediaItem.height;
            int mediaWidth = mediaItem.width;
            // Rotated media swaps its width and height.
            if (rotation == 90 || rotation == 270) {
                // Swap without a temporary: with width 4000 and height 3000, sum is 7000,
                // mediaWidth becomes 3000 and mediaHeight becomes 4000.
                int sum = mediaHeight + mediaWidth;
                mediaWidth = sum - mediaWidth;
                mediaHeight = sum - mediaWidth;
            }
            int imageWidth;
            int imageHeight;
            int leftMargin;
            int topMargin;
            int startOffset;
            // Wider media fills the view width first. For a 1080x1500 view and 4000x3000 media,
            // ratio is 0.75 and imageHeight is 810, which already fits, so leftMargin is 0.
            // Because this loop and the one below step one pixel at a time, their cost grows with
            // the overshoot.
            if (mediaWidth > mediaHeight) {
                float ratio = (float) mediaHeight / mediaWidth;
                imageHeight = (int) (width * ratio);
                imageWidth = width;
                // Shrink until the scaled image fits the view height.
                while (imageHeight > height) {
                    imageWidth--;
                    imageHeight = (int) (imageWidth * ratio);
                }
                leftMargin = (width - imageWidth) / 2;
                // On a tablet or for a premium user the image is centred vertically; otherwise it
                // sits against the bottom edge. In the example above that gives 345 or 690.
                topMargin = (MediaHelper.isTablet(view.getContext()) || PremiumFacade.isPremiumUser()) ? (height - imageHeight) / 2 : height - imageHeight;
                startOffset = 0;
            } else {
                // Square and taller media fill the view height first. For a 1080x1500 view and
                // 3000x4000 media, imageWidth starts at 1125, and the loop stops at height 1441,
                // where (int)(1441 * 0.75) = 1080. That gives leftMargin 0 and topMargin 29 when
                // centred, or 59 otherwise.
                float ratio = (float) mediaWidth / mediaHeight;
                imageWidth = (int) (height * ratio);
                imageHeight = height;
                // Shrink until the scaled image fits the view width.
                while (imageWidth > width) {
                    imageHeight--;
                    imageWidth = (int) (imageHeight * ratio);
                }
                leftMargin = (width - imageWidth) / 2;
                topMargin = (MediaHelper.isTablet(view.getContext()) || PremiumFacade.isPremiumUser()) ? (height - imageHeight) / 2 : height - imageHeight;
                startOffset = leftMargin;
            }
            // startOffset is 0 for wide media and leftMargin otherwise, and topOffset is always 0.
            layoutImage(imageWidth, imageHeight, topMargin, leftMargin, startOffset, 0);
            EditActionListener editActionListener = this.listener;
            if (editActionListener != null) {
                // The listener gets the same margins that were applied to the image view.
                editActionListener.onImageLayoutChanged(leftMargin, topMargin);
            }
        }
    }

    @Override
    public void setEditData(EditingMedia editingMedia) {
        super.setEditData(editingMedia);
        // super stores the data and may reload the image; updateLayout then resizes at once. The
        // listener added by onViewReady calls updateLayout again after the next layout.
        updateLayout();
    }

    @Override
    public Rect[] getChildRects(boolean adjustByBottom) {
        // The base implementation returns null, and the result is ignored.
        super.getChildRects(adjustByBottom);
        View view = getView();
        if (view != null) {
            Rect[] rectArr = new Rect[2];
            View container = view.findViewById(com.briderio.blurimagevideo.R.id.fl_image_view);
            View image = view.findViewById(R.id.image_view);
            int width = container.getWidth();
            int height = container.getHeight();
            int top = image.getTop();
            int left = image.getLeft();
            int bottomSpace = container.getHeight() - image.getBottom();
            int rightSpace = container.getWidth() - image.getRight();
            // Every position here is read from the current layout, so the rects are only
            // meaningful after the view has been laid out.
            if (adjustByBottom) {
                // With adjustByBottom set, rect 0 starts at the image origin but has the container's
                // size; otherwise it is the image's own bounds.
                rectArr[0] = new Rect(left, top, left + width, top + height);
            } else {
                rectArr[0] = new Rect(0, 0, image.getWidth(), image.getHeight());
            }
            // Rect 1 is not a box: it holds the image's left and top margins and the space left to
            // the right and below it in the container. A 1080x1500 container with a 1080x1441
            // image at top 29 gives (0, 29, 0, 30).
            rectArr[1] = new Rect(left, top, rightSpace, bottomSpace);
            return rectArr;
        }
        return null;
    }

    @Override
    public Bitmap cropBitmap(Point point, int width, int height) {
        if (this.imageView != null && this.imageView.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) this.imageView.getDrawable()).getBitmap();
            if (bitmap != null) {
                Matrix transformMatrix = getTransformMatrix();
                // When the image is zoomed or panned, the bitmap is redrawn through the matrix
                // into a same-size bitmap so the crop matches what is on screen. Content moved
                // outside those bounds is lost.
                if (transformMatrix != null && !transformMatrix.isIdentity()) {
                    Bitmap zoomedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(zoomedBitmap);
                    canvas.setMatrix(transformMatrix);
                    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    bitmap = zoomedBitmap;
                }
                // With no point, the whole bitmap is returned uncropped, after the transform if
                // one was applied.
                if (point == null) {
                    return bitmap;
                }
                int left = 0;
                int top = 0;
                // Near the left edge the crop starts at 0; near the right edge it is pulled in. A
                // bitmap width of 1000, width = 200 and x = 950 give left 799.
                if (point.x - (width / 2) >= 0) {
                    left = point.x + (width / 2) >= bitmap.getWidth() ? bitmap.getWidth() - width - 1 : point.x - (width / 2);
                }
                if (point.y - (height / 2) >= 0) {
                    // The same clamping as for x: a point less than height/2 from the top keeps
                    // top at 0.
                    top = point.y + (height / 2) >= bitmap.getHeight() ? bitmap.getHeight() - height - 1 : point.y - (height / 2);
                }
                // A recycled bitmap cannot be read, so null is returned instead.
                if (bitmap.isRecycled()) {
                    return null;
                }
                // Width and height must be smaller than the bitmap's size; Bitmap.createBitmap
                // throws IllegalArgumentException when the region leaves the bitmap.
                return Bitmap.createBitmap(bitmap, left, top, width, height);
            }
            return null;
        }
        // The logged message says whether the view or its drawable is missing, and the caller gets
        // null either way.
        String message = "mImageView is null ";
        if (this.imageView != null) {
            message = "mImageView getDrawable() is null";
        }
        MediaHelper.logException(new Exception(message));
        return null;
    }
}
