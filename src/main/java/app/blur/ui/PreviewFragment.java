/*
 * Base fragment for previewing the media being edited. newInstance chooses the subclass from
 * mediaType: 87 gives VideoPreviewFragment and any other value gives ZoomImageFragment. It stores
 * the EditingMedia in the arguments, and onCreate reads it back under the same key. onCreateView
 * inflates the matching layout, and onViewCreated waits for one global layout pass before calling
 * onViewReady. Methods such as layoutImage, cropBitmap, getChildRects, getTransformMatrix,
 * refreshLayout and resetZoom do nothing or return null here, and subclasses override them.
 */
package app.blur.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.briderio.blurimagevideo.R;

import callback.EditActionListener;
import blur.editor.UiTaskFragment;
import app.blur.model.EditingMedia;

public class PreviewFragment extends UiTaskFragment {
    /**
     * Set in onCreate from the arguments or later by setEditData. onCreateView reads its
     * mediaType, so it must be non-null before the view is inflated.
     */
    protected EditingMedia editData;
    protected EditActionListener listener;

    /**
     * Does nothing here; ZoomImageFragment overrides it to size the image view and decode the
     * bitmap again.
     */
    public void layoutImage(int width, int height, int topMargin, int startMargin, int startOffset, int topOffset) {
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EditActionListener; any other host makes attach throw a
        // RuntimeException. The Activity overload below applies the same rule.
        if (context instanceof EditActionListener) {
            this.listener = (EditActionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments, editData keeps whatever setEditData gave it, which may be null.
        if (getArguments() != null) {
            this.editData = (EditingMedia) getArguments().getSerializable("IntentData_Blur_Editor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Chooses the layout with the same mediaType test as newInstance, so the layout matches
        // the subclass.
        return this.editData.mediaType == 87 ? layoutInflater.inflate(R.layout.edit_video_preview_fragment, viewGroup, false) : layoutInflater.inflate(R.layout.edit_image_preview_fragment, viewGroup, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Subclasses check listener for null before calling it, so no callback reaches a detached
        // host.
        this.listener = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The callback runs after the view has been measured, so onViewReady sees a real width and
        // height. It removes itself on the first pass so it fires once per view creation, and the
        // isAlive check guards removeOnGlobalLayoutListener, which throws on a dead observer.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                PreviewFragment.this.onViewReady(view);
            }
        });
    }

    protected void onViewReady(View view) {
    }

    public Bitmap cropBitmap(Point point, int width, int height) {
        return null;
    }

    public Rect[] getChildRects(boolean adjustByBottom) {
        return null;
    }

    public FrameLayout.LayoutParams getImageLayoutParams() {
        return null;
    }

    public Matrix getTransformMatrix() {
        return null;
    }

    /**
     * With no view yet, the data is only stored, and onViewReady uses it later. With a view,
     * onSetImage reloads it at once.
     */
    public void setEditData(EditingMedia editingMedia) {
        this.editData = editingMedia;
        View view = getView();
        if (view != null) {
            onSetImage(view);
        }
    }

    public void refreshLayout() {
    }

    protected void onSetImage(View view) {
    }

    public void resetZoom() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EditActionListener) {
            this.listener = (EditActionListener) activity;
            return;
        }
        throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
    }

    public static PreviewFragment newInstance(EditingMedia editingMedia) {
        PreviewFragment previewFragment;
        if (editingMedia.mediaType == 87) {
            previewFragment = new VideoPreviewFragment();
        } else {
            previewFragment = new ZoomImageFragment();
        }
        // The key must match the one read in onCreate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("IntentData_Blur_Editor", editingMedia);
        previewFragment.setArguments(bundle);
        return previewFragment;
    }
}
