/*
 * Hosts the editor's blurred-background view: it sizes that view as a square from the host
 * activity's first area rectangle and keeps it blurring the activity's background view against the
 * media player. Color and blur-radius setters update the view. Color changes can also record the
 * old and new color with EditMediaActivity as an edit action. Layout params that arrive before any
 * view exists are held in layoutParams and applied on the next applyBlurLayout pass. Most methods
 * cast getActivity() to EditMediaActivity or EditActionListener, so the fragment expects a host
 * implementing both.
 */
package blur.editor;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.blur.model.BlurConstants;
import app.blur.model.MediaItem;
import app.edit.EditAction;
import actions.EditActionType;
import app.fragments.ColorPickerFragment;
import callback.EditActionListener;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.EditMediaActivity;
import com.briderio.blurimagevideo.components.MediaBlurBgImageView;

public class BlurBackgroundFragment extends UiTaskFragment implements ColorPickerFragment.ColorSelectedListener{

    /**
     * Current background color; null until setColor or a reset assigns it, and passed as the
     * previous value when an edit is recorded.
     */
    private String color;
    private int   blurRadius = 20;
    /**
     * Inflated once and kept across view recreations, so applyLayoutParams can still reach it when
     * getView() returns null.
     */
    View view;
    /**
     * Params received while no view existed, waiting for applyBlurLayout to apply and clear them.
     */
    private FrameLayout.LayoutParams layoutParams;

    private MediaItem mediaItem;

    private void applyBlurLayout( View view ){
        // With no pending params, the view becomes a centered square whose side is the larger rect
        // dimension, e.g. a 1080x720 rect gives 1080x1080 with 1080's left offset as left and
        // right margins; a square rect changes nothing.
        if(layoutParams==null && getActivity()!=null) {
            final Rect[] areaRects = ((EditMediaActivity) getActivity()).getAreaRects( true );
            Rect rect = areaRects[ 0 ];
            final int areaWidth  = rect.width();
            final int areaHeight = rect.height();
            final int areaLeft = rect.left;
            if (areaWidth > areaHeight) {
                FrameLayout.LayoutParams blurBgLP = new FrameLayout.LayoutParams( areaWidth, areaWidth );
                blurBgLP.gravity = Gravity.CENTER;
                blurBgLP.setMargins( areaLeft, 0, areaLeft, 0 );
                view.findViewById( R.id.blurred_background_view ).setLayoutParams( blurBgLP );
            }
            else if(areaHeight > areaWidth) {
                FrameLayout.LayoutParams blurBgLP = new FrameLayout.LayoutParams( areaHeight, areaHeight );
                blurBgLP.gravity = Gravity.CENTER;
                blurBgLP.setMargins( areaLeft, 0, areaLeft, 0 );
                view.findViewById( R.id.blurred_background_view ).setLayoutParams( blurBgLP );
            }
        }
        else{
            // Pending params are applied once and then dropped so later layout passes measure from
            // the area rect again.
            applyLayoutParams(layoutParams);
            layoutParams = null;
        }
        EditMediaActivity editMediaActivity = ((EditMediaActivity) getActivity());
        if (editMediaActivity != null) {
            MediaBlurBgImageView blurBgImageView = view.findViewById( R.id.blurred_background_view );
            // Blurring restarts on every layout pass, whichever branch sized the view.
            blurBgImageView.blurInBackground( editMediaActivity.getBackgroundView(), editMediaActivity.getMediaPlayer() );
        }
    }

    public static BlurBackgroundFragment newInstance(MediaItem mediaItem){
        BlurBackgroundFragment blurBgFragment = new BlurBackgroundFragment();
        Bundle args = new Bundle(  );
        // Read back under the same key in onCreateView, so the fragment must be created through
        // this factory.
        args.putSerializable( "IntentData_Blur_Editor", mediaItem );
        blurBgFragment.setArguments( args );
        return blurBgFragment;
    }

    public void  applyLayoutParams( FrameLayout.LayoutParams lp ){
        View view = getView();
        // Falls back to the cached view so params still land during a view recreation; only with
        // no view at all are they deferred.
        view = view != null ? view : this.view;
        if(view!=null){
            view.findViewById( R.id.blurred_background_view ).setLayoutParams( lp );
            view.findViewById( R.id.blurred_background_view ).invalidate();
            // The host receives the new left and top margins after the view is invalidated.
            if (getActivity() != null) {
                ((EditActionListener) getActivity()).onSizeChanged(lp.leftMargin,lp.topMargin);
            }

        }
        else{
            layoutParams = lp;
        }
    }

    @Override
    public void onColorSelected( String color ){
        // Picker selections always record an edit action.
        setColor(color,true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        // Reusing the existing view keeps its blur state when the fragment view is recreated.
        if(view==null){
            view = inflater.inflate(R.layout.background_filter_fragment,container,false);
        }
        mediaItem = (MediaItem) getArguments().getSerializable( "IntentData_Blur_Editor" );
        applyBlurLayout( view );
        return view;
    }

    public String getColor(){
        return color;
    }

    public int getBlurRadius(){
        return blurRadius;
    }

    public void setColor(String color, boolean notify) {

        if(getActivity() instanceof EditMediaActivity) {

            ((EditMediaActivity)getActivity()).setBlurType(BlurConstants.backgroundColorShown);
            if(notify) {
                // Built from this.color before it is overwritten below, so the action holds the
                // previous color and the new one.
                EditAction action = new EditAction(false,this.color,color);
                ((EditMediaActivity)getActivity()).recordEditAction(EditActionType.COLOR,action);
            }


        }

        this.color = color;
        // Requires a live view; calling this before onCreateView or after the view is destroyed
        // throws.
        final MediaBlurBgImageView view = getView().findViewById( R.id.blurred_background_view );
        view.setColor( color );

    }

    public void setBlurRadius(int blurRadius){
        this.blurRadius = blurRadius;
        if(getActivity() instanceof EditMediaActivity) {
            final MediaBlurBgImageView view = getView().findViewById( R.id.blurred_background_view );
            // Rendering changes only when hosted by EditMediaActivity, though the radius field is
            // stored regardless.
            view.setBlurRadiusAndView(blurRadius, ((EditMediaActivity)getActivity()).getBackgroundView());
        }
    }

    public void resetColor(){
        resetColorAndNotify( true );
    }

    public void resetColorAndNotify(boolean canNotify){
        if(getActivity() instanceof EditMediaActivity) {
            final MediaBlurBgImageView view = getView().findViewById( R.id.blurred_background_view );
            // Re-blurs with the stored radius to drop the color overlay, then records the change
            // from the current color to the cleared value.
            view.setBlurRadiusAndView(blurRadius, ((EditMediaActivity)getActivity()).getBackgroundView());
            if (canNotify) {
                EditAction action = new EditAction(false,this.color,"");
                ((EditMediaActivity)getActivity()).recordEditAction(EditActionType.COLOR,action);
            }
        }
        this.color = "";
    }

    public void showColorPicker(){
        // The current color seeds the picker, and this fragment receives the result through
        // onColorSelected.
        ColorPickerFragment.newInstance(color,BlurBackgroundFragment.this)
                .show( getChildFragmentManager(), ColorPickerFragment.class.getName() );
    }

    public void refreshBlurBackground( final long p1, final boolean b ){
        // Blurring restarts only while a view exists and b is false.
        if(getView() != null && !b){

            EditMediaActivity editMediaActivity = ( (EditMediaActivity) getActivity() );
            if (editMediaActivity != null) {
                MediaBlurBgImageView blurBgImageView = getView().findViewById( R.id.blurred_background_view );
                blurBgImageView.blurInBackground( editMediaActivity.getBackgroundView(), editMediaActivity.getMediaPlayer() );
            }

        }
    }
}
