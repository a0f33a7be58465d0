/*
 * Drives the tool strip of the blur editor. Button taps and slider drags become calls on the
 * BlurFilter host, and the host pushes display changes back through applyState, selectAspectRatio,
 * resetControls and restoreIntensities. Much of the UI state lives in view tags rather than
 * fields, such as the effect button's "blur", "pixelated" or "color" and the zoom button's
 * "selected" or "unselected"; handlers read those tags to decide what a tap means. The effect
 * slider keeps positions in blurIntensity and pixelateIntensity and maps them to a blur radius or
 * pixel block size before each applyBlur call. The layout is inflated and bound once and kept in
 * rootView, and a reset requested before that view exists is deferred to the next onCreateView.
 */
package blur.editor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.EditMediaActivity;

import actions.EditActionType;
import app.blur.listener.BlurFilter;
import callback.EditActionListener;
import app.blur.model.BlurConstants;
import app.fragments.AspectRatioFragment;
import util2.MediaHelper;

/**
 * Acts as the click listener for every bound control. onClick dispatches on the view id, and any
 * id it does not list is handled as an aspect-ratio choice.
 */
public class BlurFiltersFragment extends UiTaskFragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach. Every use checks for null, so taps
     * after detach change only the views.
     */
    private BlurFilter listener;

    /**
     * Slider positions, not strengths, kept separately so switching effects brings back each
     * effect's own position. Under the mapping in onProgressChanged, the default 4 means a blur
     * radius of 6 or a pixel block of 32.
     */
    private int blurIntensity = 4;
    private int pixelateIntensity = 4;
    /**
     * Last area tool picked with the pencil or rectangle button. Leaving zoom mode reads it to
     * decide which tool to highlight again.
     */
    private int areaType = BlurConstants.rectangleBlurType;

    /**
     * View id of the highlighted aspect-ratio button, or 0 when none is selected. The 0 case is
     * what makes the first selection reveal the remove-filter and background controls.
     */
    private int selectedAspectId;

    /**
     * Read from the arguments in onCreateView. When it is 86, undo and redo replace the time and
     * detection buttons here, in applyState and in resetControls.
     */
    private int editingType;

    /**
     * Set when resetControls is called while no view exists, and consumed by the next
     * onCreateView.
     */
    private boolean pendingReset;
    /**
     * Inflated view kept across onCreateView calls, so bindControls runs once and control state
     * survives view re-creation. restoreIntensities and the effect-option tap read this field
     * directly.
     */
    View rootView;

    /**
     * Switches the strip to background-blur mode on the view side only. It highlights the tapped
     * button, swaps the effect slider for the background tool bar and clears the highlight from
     * the pencil, rectangle and zoom buttons. The listener is not told here.
     */
    private void selectBackgroundBlur(View view) {
        view.setBackgroundResource(R.drawable.ic_eclipse_green);
        View rootView = view.getRootView();
        rootView.findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.ll_background_option_tool_bar).setVisibility(View.VISIBLE);

        // Resolves the theme's borderless ripple drawable. Setting it as a background is how a
        // tool button loses the green highlight throughout this class, and the TypedArray is
        // recycled once the id has been read.
        int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
        TypedArray ta = view.getContext().obtainStyledAttributes(attrs);
        int selectableItemBackgroundResId = ta.getResourceId(0, 0);

        rootView.findViewById(R.id.btn_blur_area_type).setVisibility(View.VISIBLE);
        // Hides the effect-option button, whose tap would otherwise bring the effect slider back
        // over the background tool bar.
        rootView.findViewById(R.id.btn_blur_option).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_blur_type_pencil).setBackgroundResource(selectableItemBackgroundResId);
        rootView.findViewById(R.id.btn_blur_type_rectangle).setBackgroundResource(selectableItemBackgroundResId);
        rootView.findViewById(R.id.btn_zoom_area).setBackgroundResource(selectableItemBackgroundResId);

        ta.recycle();
    }

    /**
     * True when background controls already take the space, that is, when the ratio selector or
     * the background-blur slider is showing. The effect-switch states in applyState check it
     * before showing the effect slider.
     */
    private boolean isIntensityVisible(View rootView) {
        return findRatioSelector(rootView).getVisibility() == View.VISIBLE
                || rootView.findViewById(R.id.sk_background_blur_intensity).getVisibility() == View.VISIBLE;
    }

    /**
     * Wires the fixed controls to onClick and the effect slider to the strength mapping, and runs
     * once per inflated view. The slider starts at the stored blur position; that setProgress is
     * not fromUser, so it does not call applyBlur. Buttons that appear later, such as add, delete
     * and the background option, get their listeners when they are shown.
     */
    private void bindControls(View view) {
        view.findViewById(R.id.btn_blur_type_pencil).setOnClickListener(this);
        view.findViewById(R.id.btn_blur_type_rectangle).setOnClickListener(this);
        view.findViewById(R.id.btn_blur_area_type).setOnClickListener(this);
        view.findViewById(R.id.btn_blur_background).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_area).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_filter).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_custom).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_square).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_four_by_five).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_sixteen_by_nine).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_nine_by_sixteen).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_three_by_four).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_four_by_three).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_two_by_three).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_three_by_two).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_two_by_one).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_one_by_two).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_eighteen_by_nine).setOnClickListener(this);
        view.findViewById(R.id.btn_aspect_twenty_two_by_nine).setOnClickListener(this);

        ((SeekBar) view.findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(blurIntensity);
        ((SeekBar) view.findViewById(R.id.sk_blur_and_pixelate_intensity)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are applied, so setProgress calls made elsewhere in this class
                // never reach the listener.
                if (fromUser && listener != null) {
                    // The effect button's tag says which effect the slider drives. A tag other
                    // than "blur" or "pixelated" passes the raw position through unmapped.
                    String current = (String) seekBar.getRootView().findViewById(R.id.btn_blur_option).getTag();
                    // Map the slider position to the strength of the current effect
                    if (current.equals("blur")) {
                        // The blur radius is the position plus 2, so position 0 gives 2 and
                        // position 4 gives 6.
                        blurIntensity = progress;
                        progress = 2 + progress;
                    } else if (current.equals("pixelated")) {
                        pixelateIntensity = progress;

                        // Pixel block size: position 0 gives 8 and 1 gives 12. From 2 on it is
                        // eight times the position, so 2 gives 16 and 4 gives 32, and the size
                        // never shrinks as the slider moves right.
                        if (progress == 0) {
                            progress = 8;
                        } else if (progress == 1) {
                            progress = 12;
                        } else {
                            progress = progress * 8;
                        }
                    }

                    // The second argument is true only for blur. The third is false here and true
                    // on the background slider, which is how the two sliders are told apart.
                    listener.applyBlur(progress, current.equals("blur"), false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // With editingType 86, the time and detection buttons are hidden, and undo and redo are
        // shown and wired in their place.
        if (editingType == 86) {
            view.findViewById(R.id.btn_time_adjustments).setVisibility(View.GONE);
            view.findViewById(R.id.btn_detect_object).setVisibility(View.GONE);

            view.findViewById(R.id.btn_undo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_redo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_undo).setOnClickListener(this);
            view.findViewById(R.id.btn_redo).setOnClickListener(this);
        }
    }

    /**
     * Looks up the ratio selector under either of two ids. It prefers hsw_ratio_selector and falls
     * back to sw_ratio_selector when the layout has only that one.
     */
    private View findRatioSelector(View rootView) {
        View ratioSelector = rootView.findViewById(R.id.hsw_ratio_selector);
        if (ratioSelector == null) {
            ratioSelector = rootView.findViewById(R.id.sw_ratio_selector);
        }
        return ratioSelector;
    }

    /**
     * Result callback of the custom aspect dialog. It sends "X:Y" to the listener and moves the
     * highlight to the custom button only if the listener accepts. With no listener, nothing
     * counts as applied.
     */
    private void applyCustomAspect(boolean fromUser, View rootView, int aspectX, int aspectY) {
        // For example, 3 and 7 give "3:7".
        String aspectType = aspectX + ":" + aspectY;
        boolean applied = listener != null ? listener.applyAspectRatio(aspectType, fromUser) : false;

        // getView can be null if the dialog answers after the fragment's view is gone; then only
        // the listener call happens.
        View fragmentView = getView();
        if (fragmentView != null && applied) {
            // A previous selection just returns to black text. With none, this is the first ratio
            // chosen, so the remove-filter button and the two background buttons are revealed and
            // wired.
            if (selectedAspectId != 0) {
                ((TextView) fragmentView.findViewById(selectedAspectId)).setTextColor(Color.parseColor("#000000"));
            } else {
                fragmentView.findViewById(R.id.btn_remove_filter).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.btn_background_option).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.btn_background_blur_intensity_change).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.btn_background_option).setOnClickListener(this);
                rootView.findViewById(R.id.btn_background_blur_intensity_change).setOnClickListener(this);
            }

            // Recorded so the next selection or a reset knows which button to return to black.
            selectedAspectId = R.id.btn_aspect_custom;
            ((TextView) fragmentView.findViewById(R.id.btn_aspect_custom)).setTextColor(ContextCompat.getColor(
                    fragmentView.getContext(),
                    R.color.elm
            ));
        }
    }

    /**
     * Factory that stores editingType in the arguments, where onCreateView reads it. Fragment
     * arguments are kept when the framework re-creates the fragment, which a constructor parameter
     * would not be.
     */
    public static BlurFiltersFragment newInstance(int editingType) {
        BlurFiltersFragment fragment = new BlurFiltersFragment();
        Bundle args = new Bundle();
        args.putInt("editingType", editingType);
        fragment.setArguments(args);
        return fragment;
    }

    /** A resumed draft's strengths back on the slider, at the position of the effect the button shows: the positions that onProgressChanged maps to them. */
    public void restoreIntensities(int blurRadius, int pixelBlockSize) {
        // Inverts the slider mapping. A radius of 6 gives position 4; a block of 8 gives 0, 12
        // gives 1 and any other size its eighth, so 32 gives 4. It reads the rootView field, so
        // onCreateView must have run first.
        blurIntensity = blurRadius - 2;
        pixelateIntensity = pixelBlockSize == 8 ? 0 : pixelBlockSize == 12 ? 1 : pixelBlockSize / 8;
        // Only the slider is moved, and that setProgress is not fromUser, so nothing is applied
        // again. The other stored position waits until the effect is switched.
        boolean pixelated = "pixelated".equals(rootView.findViewById(R.id.btn_blur_option).getTag());
        ((SeekBar) rootView.findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(pixelated ? pixelateIntensity : blurIntensity);
    }

    /**
     * Re-enables and undims undo after a new edit, and does nothing while there is no view. Redo
     * is left as it is.
     */
    public void enableUndoButton() {
        if (getView() != null) {
            getView().findViewById(R.id.btn_undo).setEnabled(true);
            getView().findViewById(R.id.btn_undo).setAlpha(1F);
        }
    }

    /**
     * Returns the strip to its defaults: rectangle tool highlighted, area type selected, zoom and
     * tracking off, area tools and background tool bar hidden, no aspect ratio, and both slider
     * positions at 4. A null argument falls back to getView. With no view at all, the reset is
     * deferred through pendingReset.
     */
    public void resetControls(View rootView) {
        if (rootView == null) {
            rootView = getView();
        }
        if (rootView != null) {
            int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
            TypedArray ta = rootView.getContext().obtainStyledAttributes(attrs);
            int selectableItemBackgroundResId = ta.getResourceId(0, 0);
            rootView.findViewById(R.id.btn_blur_type_pencil).setBackgroundResource(selectableItemBackgroundResId);
            rootView.findViewById(R.id.btn_blur_background).setBackgroundResource(selectableItemBackgroundResId);
            rootView.findViewById(R.id.btn_detect_object).setTag("do_not_track_object");
            rootView.findViewById(R.id.btn_detect_object).setBackgroundResource(selectableItemBackgroundResId);

            // Runs only when selectedAspectId names a view in this hierarchy. It returns that
            // button to black, clears the id and hides the remove-filter button.
            if (rootView.findViewById(selectedAspectId) != null) {
                ((TextView) rootView.findViewById(selectedAspectId)).setTextColor(Color.parseColor("#000000"));
                selectedAspectId = 0;

                rootView.findViewById(R.id.btn_remove_filter).setVisibility(View.GONE);
            }

            ta.recycle();

            ((ImageButton) rootView.findViewById(R.id.btn_blur_area_type)).setImageResource(R.drawable.ic_blur_selected_area_2);

            // Shows rectangle as the active tool, matching areaType's initial value.
            rootView.findViewById(R.id.btn_blur_type_rectangle).setBackgroundResource(R.drawable.ic_eclipse_green);

            // Tags are reset along with the icons because onClick reads them to decide what the
            // next tap does.
            rootView.findViewById(R.id.btn_blur_area_type).setTag("blur_selected_area");
            rootView.findViewById(R.id.btn_zoom_area).setTag("unselected");

            rootView.findViewById(R.id.btn_add).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_time_adjustments).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_detect_object).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_delete).setVisibility(View.GONE);

            rootView.findViewById(R.id.ll_background_option_tool_bar).setVisibility(View.GONE);
            rootView.findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.VISIBLE);

            // Back to position 4 for both effects, that is, radius 6 and block 32. This
            // setProgress does not call applyBlur.
            blurIntensity = 4;
            pixelateIntensity = 4;
            ((SeekBar) rootView.findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(blurIntensity);

            // For editingType 86, undo and redo start disabled and dimmed to 0.3 alpha. They come
            // back through enableUndoButton or a tap on the opposite button.
            if (editingType == 86) {
                rootView.findViewById(R.id.btn_undo).setEnabled(false);
                rootView.findViewById(R.id.btn_redo).setEnabled(false);
                rootView.findViewById(R.id.btn_undo).setAlpha(0.3f);
                rootView.findViewById(R.id.btn_redo).setAlpha(0.3f);
            }
        } else {
            pendingReset = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // editingType is read again on every view creation, before bindControls uses it.
        if (getArguments() != null && getArguments().containsKey("editingType")) {
            editingType = getArguments().getInt("editingType");
        }

        // The cached view is reused, so bindControls and its listeners are attached only on first
        // inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.blur_filters_controls_fragment, container, false);
            bindControls(rootView);
        }

        // Applies a reset requested while the fragment had no view. It runs after binding, so it
        // works on fully wired controls.
        if (pendingReset) {
            resetControls(rootView);
            pendingReset = false;
        }

        return rootView;
    }

    /**
     * Both onAttach overloads capture the host as the listener and throw a RuntimeException if it
     * does not implement BlurFilter. Two overloads are kept so the listener is set whichever one
     * the framework calls.
     */
    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BlurFilter) {
            listener = (BlurFilter) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BlurFilter) {
            listener = (BlurFilter) activity;
        } else {
            throw new RuntimeException(activity + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Clearing the reference here is why every listener call in this class is guarded by a
        // null check.
        super.onDetach();
        listener = null;
    }

    /**
     * Applies host-driven display changes keyed by BlurConstants values, and does nothing while
     * there is no view. It changes only views, except for the two states that simulate a
     * tool-button tap, which run onClick and so call the listener.
     */
    public void applyState(int state) {
        if (getView() != null) {
            if (state == BlurConstants.addButtonHidden) {
                getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
            } else if (state == BlurConstants.addButtonShown) {
                getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
                // Listeners for buttons that start hidden are attached when a state shows them.
                getView().findViewById(R.id.btn_add).setOnClickListener(this);
            } else if (state == BlurConstants.areaToolsShown) {
                getView().findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);

                // For editingType 86 only delete is shown; the time and detection buttons stay
                // hidden.
                if (editingType != 86) {
                    getView().findViewById(R.id.btn_time_adjustments).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.btn_detect_object).setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.btn_time_adjustments).setOnClickListener(this);
                    getView().findViewById(R.id.btn_detect_object).setOnClickListener(this);
                }
                getView().findViewById(R.id.btn_delete).setOnClickListener(this);
            } else if (state == BlurConstants.deleteButtonShown) {
                getView().findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_delete).setOnClickListener(this);
            } else if (state == BlurConstants.areaToolsHidden) {
                getView().findViewById(R.id.btn_delete).setVisibility(View.GONE);
                getView().findViewById(R.id.btn_time_adjustments).setVisibility(View.GONE);
                getView().findViewById(R.id.btn_detect_object).setVisibility(View.GONE);
            } else if (state == BlurConstants.trackingButtonOn) {
                // Keeps the tracking tag in step with the host so the next detection tap flips
                // from the right state.
                getView().findViewById(R.id.btn_detect_object).setTag("track_object");
                getView().findViewById(R.id.btn_detect_object).setBackgroundResource(R.drawable.ic_eclipse_green);
            } else if (state == BlurConstants.trackingButtonOff) {
                getView().findViewById(R.id.btn_detect_object).setTag("do_not_track_object");

                int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = getView().getContext().obtainStyledAttributes(attrs);
                int selectableItemBackgroundResId = ta.getResourceId(0, 0);
                getView().findViewById(R.id.btn_detect_object).setBackgroundResource(selectableItemBackgroundResId);
                ta.recycle();
            } else if (state == BlurConstants.effectOptionHidden) {
                getView().findViewById(R.id.btn_blur_option).setVisibility(View.GONE);
                getView().findViewById(R.id.btn_blur_area_change_color).setVisibility(View.GONE);
            } else if (state == BlurConstants.effectOptionShown) {
                // Resets the effect button to blur. With each tag, the icon set is the one named
                // after the effect the next tap moves to.
                getView().findViewById(R.id.btn_blur_option).setTag("blur");
                ((ImageButton) getView().findViewById(R.id.btn_blur_option)).setImageResource(R.drawable.ic_pixelate_effect_2);
                getView().findViewById(R.id.btn_blur_option).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_blur_area_change_color).setVisibility(View.GONE);

                getView().findViewById(R.id.btn_blur_option).setOnClickListener(this);
                getView().findViewById(R.id.btn_blur_area_change_color).setOnClickListener(this);
            } else if (state == BlurConstants.colorEffectShown) {
                getView().findViewById(R.id.btn_blur_option).setVisibility(View.VISIBLE);
                // This is the only place the effect button gets the "color" tag. The effect slider
                // is hidden in this state.
                getView().findViewById(R.id.btn_blur_option).setTag("color");
                ((ImageButton) getView().findViewById(R.id.btn_blur_option)).setImageResource(R.drawable.ic_blur_selected_area);
                getView().findViewById(R.id.btn_blur_area_change_color).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.INVISIBLE);

                getView().findViewById(R.id.btn_blur_option).setOnClickListener(this);
                getView().findViewById(R.id.btn_blur_area_change_color).setOnClickListener(this);
            } else if (state == BlurConstants.backgroundColorShown) {
                // Background colour mode shows the option and colour-change buttons and the ratio
                // selector, and hides the background-blur slider and its button.
                getView().findViewById(R.id.btn_background_option).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_background_blur_intensity_change).setVisibility(View.GONE);
                ((ImageButton) getView().findViewById(R.id.btn_background_option)).setImageResource(R.drawable.ic_blur_selected_area);
                getView().findViewById(R.id.btn_background_color_change).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.sk_background_blur_intensity).setVisibility(View.GONE);
                findRatioSelector(getView()).setVisibility(View.VISIBLE);

                getView().findViewById(R.id.btn_background_option).setOnClickListener(this);
                getView().findViewById(R.id.btn_background_color_change).setOnClickListener(this);
            } else if (state == BlurConstants.blurSelectedAreaShown) {
                // Sets the area-type button's tag and icon to selected without calling the
                // listener.
                ImageButton button = getView().findViewById(R.id.btn_blur_area_type);

                int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = getView().getContext().obtainStyledAttributes(attrs);
                int selectableItemBackgroundResId = ta.getResourceId(0, 0);
                button.setTag("blur_selected_area");
                button.setImageResource(R.drawable.ic_blur_selected_area_2);
                ta.recycle();
            } else if (state == BlurConstants.blurUnSelectedAreaShown) {
                ImageButton button = getView().findViewById(R.id.btn_blur_area_type);
                button.setTag("blur_un_selected_area");
                button.setImageResource(R.drawable.ic_blur_unselected_area_2);
            } else if (state == BlurConstants.selectRectangleTool) {
                // Simulates a tap, so onClick runs its full rectangle handling, including the
                // listener call.
                getView().findViewById(R.id.btn_blur_type_rectangle).performClick();
            } else if (state == BlurConstants.undoRequestCode) {
                // This state also simulates a tap, on the pencil tool, which runs the lasso
                // handling in onClick.
                getView().findViewById(R.id.btn_blur_type_pencil).performClick();
            } else if (state == BlurConstants.pixelateEffectShown) {
                // The effect slider is shown only if it is hidden and no background control is
                // showing, so a visible background view keeps its place. The slider then moves to
                // the pixelate position, which is not fromUser and so is not applied.
                if (getView().findViewById(R.id.sk_blur_and_pixelate_intensity).getVisibility() != View.VISIBLE
                        && !isIntensityVisible(getView())) {
                    getView().findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.VISIBLE);
                }
                ((SeekBar) getView().findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(pixelateIntensity);

                View view = getView().findViewById(R.id.btn_blur_option);
                view.setTag("pixelated");
                ((ImageButton) view).setImageResource(R.drawable.ic_color);
            } else if (state == BlurConstants.blurEffectShown) {
                // Same as the pixelate state, but with the blur position, the blur tag and its
                // icon.
                if (getView().findViewById(R.id.sk_blur_and_pixelate_intensity).getVisibility() != View.VISIBLE
                        && !isIntensityVisible(getView())) {
                    getView().findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.VISIBLE);
                }
                ((SeekBar) getView().findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(blurIntensity);

                View view = getView().findViewById(R.id.btn_blur_option);
                view.setTag("blur");
                ((ImageButton) view).setImageResource(R.drawable.ic_pixelate_effect_2);
            } else if (state == BlurConstants.pickRequestCode) {
                // These two states only show or hide undo and redo; INVISIBLE keeps their space in
                // the layout.
                getView().findViewById(R.id.btn_redo).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_undo).setVisibility(View.VISIBLE);
            } else if (state == BlurConstants.previewRequestCode) {
                getView().findViewById(R.id.btn_redo).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.btn_undo).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Dispatches on the view id. Any id not listed falls to the final branch and is treated as an
     * aspect-ratio choice.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_add) {
            // When zoom is off, adding an area first resets the area-type button to selected on
            // the view side only; the listener then adds the area.
            if (view.getRootView().findViewById(R.id.btn_zoom_area).getTag().equals("unselected")) {
                view.getRootView().findViewById(R.id.btn_blur_area_type).setTag("blur_selected_area");
                ((ImageButton) view.getRootView().findViewById(R.id.btn_blur_area_type)).setImageResource(R.drawable.ic_blur_selected_area_2);
            }
            if (listener != null) {
                listener.addArea();
            }
        } else if (view.getId() == R.id.btn_detect_object) {
            // Only a host implementing EditActionListener is asked about support. If it says no, a
            // long toast is shown and the tracking toggle is left unchanged.
            if (getActivity() instanceof EditActionListener) {
                if (!(((EditActionListener) getActivity()).isObjectDetectionSupported())) {
                    MediaHelper.showToast(getString(R.string.opencv_not_supported), BlurConstants.flagSecond, Toast.LENGTH_LONG);
                    return;
                }
            }

            // The tag holds the tracking state. Each tap flips the tag, the green highlight and
            // the listener's flag together.
            if (view.getTag().equals("do_not_track_object")) {
                view.setTag("track_object");
                view.setBackgroundResource(R.drawable.ic_eclipse_green);

                if (listener != null) {
                    listener.setObjectTracking(true);
                }
            } else {
                view.setTag("do_not_track_object");

                int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = view.getContext().obtainStyledAttributes(attrs);
                int selectableItemBackgroundResId = ta.getResourceId(0, 0);

                view.setBackgroundResource(selectableItemBackgroundResId);
                ta.recycle();

                if (listener != null) {
                    listener.setObjectTracking(false);
                }
            }
        } else if (view.getId() == R.id.btn_time_adjustments) {
            if (listener != null) {
                listener.openTimeAdjustments();
            }
        } else if (view.getId() == R.id.btn_delete) {
            if (listener != null) {
                listener.deleteArea();
            }
        } else if (view.getId() == R.id.btn_blur_area_type) {
            // Toggles the area-type tag and icon between selected and un-selected. It tells the
            // listener and, when the host is EditMediaActivity, also reports the change through
            // onEditAction.
            if (view.getTag().equals("blur_selected_area")) {
                view.setTag("blur_un_selected_area");
                ((ImageButton) view).setImageResource(R.drawable.ic_blur_unselected_area_2);

                if (listener != null) {
                    listener.setAreaSelection(BlurConstants.blurUnSelectedAreaType);
                }

                if (getActivity() instanceof EditMediaActivity) {
                    ((EditMediaActivity) getActivity()).onEditAction(EditActionType.AREA_TYPE, BlurConstants.blurUnSelectedAreaType);
                }
            } else {
                view.setTag("blur_selected_area");
                ((ImageButton) view).setImageResource(R.drawable.ic_blur_selected_area_2);

                if (listener != null) {
                    listener.setAreaSelection(BlurConstants.blurSelectedAreaType);
                }

                if (getActivity() instanceof EditMediaActivity) {
                    ((EditMediaActivity) getActivity()).onEditAction(EditActionType.AREA_TYPE, BlurConstants.blurSelectedAreaType);
                }
            }
        } else if (view.getId() == R.id.btn_zoom_area) {
            // Entering zoom mode clears the pencil and rectangle highlights and hides the add,
            // delete, time, detection, area-type, background and effect buttons. The pencil and
            // rectangle stay visible, without highlight.
            if (view.getTag().equals("unselected")) {
                view.setTag("selected");
                view.setBackgroundResource(R.drawable.ic_eclipse_green);

                int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = view.getContext().obtainStyledAttributes(attrs);
                int selectableItemBackgroundResId = ta.getResourceId(0, 0);

                view.getRootView().findViewById(R.id.btn_blur_type_pencil).setBackgroundResource(selectableItemBackgroundResId);
                view.getRootView().findViewById(R.id.btn_blur_type_rectangle).setBackgroundResource(selectableItemBackgroundResId);
                view.getRootView().findViewById(R.id.btn_detect_object).setVisibility(View.GONE);
                view.getRootView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                view.getRootView().findViewById(R.id.btn_time_adjustments).setVisibility(View.GONE);
                view.getRootView().findViewById(R.id.btn_delete).setVisibility(View.GONE);

                view.getRootView().findViewById(R.id.btn_blur_area_type).setVisibility(View.GONE);
                view.getRootView().findViewById(R.id.btn_blur_background).setVisibility(View.GONE);
                view.getRootView().findViewById(R.id.btn_blur_option).setVisibility(View.GONE);

                ta.recycle();

                if (listener != null) {
                    listener.setAreaSelection(BlurConstants.zoomModeStarted);
                }
            } else if (view.getTag().equals("selected")) {
                view.setTag("unselected");

                int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = view.getContext().obtainStyledAttributes(attrs);

                view.getRootView().findViewById(R.id.btn_blur_area_type).setVisibility(View.VISIBLE);
                view.getRootView().findViewById(R.id.btn_blur_background).setVisibility(View.VISIBLE);

                int selectableItemBackgroundResId = ta.getResourceId(0, 0);

                if (areaType == BlurConstants.lassoBlurType) {
                    view.getRootView().findViewById(R.id.btn_blur_type_pencil).setBackgroundResource(R.drawable.ic_eclipse_green);
                } else if (areaType == BlurConstants.rectangleBlurType) {
                    view.getRootView().findViewById(R.id.btn_blur_type_rectangle).setBackgroundResource(R.drawable.ic_eclipse_green);
                }
                view.setBackgroundResource(selectableItemBackgroundResId);
                ta.recycle();

                if (listener != null) {
                    listener.setAreaSelection(BlurConstants.zoomModeEnded);
                }
            }
        } else if (view.getId() == R.id.btn_blur_type_pencil) {
            // Lasso tool: highlights the pencil and clears the rectangle and background
            // highlights. It also resets the effect to blur, shows the slider at the blur position
            // and hides the background tool bar.
            view.setBackgroundResource(R.drawable.ic_eclipse_green);

            View rootView = view.getRootView();

            int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
            TypedArray ta = view.getContext().obtainStyledAttributes(attrs);
            int selectableItemBackgroundResId = ta.getResourceId(0, 0);

            // The area-type button comes back only when zoom is off, since zoom mode hides it.
            if (rootView.findViewById(R.id.btn_zoom_area).getTag().equals("unselected")) {
                rootView.findViewById(R.id.btn_blur_area_type).setVisibility(View.VISIBLE);
            }

            rootView.findViewById(R.id.btn_blur_type_rectangle).setBackgroundResource(selectableItemBackgroundResId);
            rootView.findViewById(R.id.btn_blur_background).setBackgroundResource(selectableItemBackgroundResId);

            ta.recycle();

            rootView.findViewById(R.id.btn_blur_option).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_blur_area_change_color).setVisibility(View.GONE);

            // The effect tag returns to blur without the icon changing; the slider below is moved
            // to the blur position to match.
            rootView.findViewById(R.id.btn_blur_option).setTag("blur");

            rootView.findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.VISIBLE);
            ((SeekBar) rootView.findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(blurIntensity);
            rootView.findViewById(R.id.ll_background_option_tool_bar).setVisibility(View.INVISIBLE);

            // areaType changes only when a listener is present, so a tap while detached moves the
            // highlight but not the stored tool.
            if (listener != null) {
                areaType = BlurConstants.lassoBlurType;
                listener.setAreaSelection(areaType);
            }
        } else if (view.getId() == R.id.btn_blur_type_rectangle) {
            // Same as the pencil branch, but for the rectangle tool; the effect button, its tag
            // and the slider position are left alone.
            view.setBackgroundResource(R.drawable.ic_eclipse_green);

            View rootView = view.getRootView();

            int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
            TypedArray ta = view.getContext().obtainStyledAttributes(attrs);
            int selectableItemBackgroundResId = ta.getResourceId(0, 0);

            if (rootView.findViewById(R.id.btn_zoom_area).getTag().equals("unselected")) {
                rootView.findViewById(R.id.btn_blur_area_type).setVisibility(View.VISIBLE);
            }

            rootView.findViewById(R.id.btn_blur_type_pencil).setBackgroundResource(selectableItemBackgroundResId);
            rootView.findViewById(R.id.btn_blur_background).setBackgroundResource(selectableItemBackgroundResId);

            ta.recycle();

            rootView.findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ll_background_option_tool_bar).setVisibility(View.INVISIBLE);

            if (listener != null) {
                areaType = BlurConstants.rectangleBlurType;
                listener.setAreaSelection(areaType);
            }
        } else if (view.getId() == R.id.btn_blur_background) {
            // Background mode changes only views here; the listener hears about it once an aspect
            // ratio is chosen.
            selectBackgroundBlur(view);
        } else if (view.getId() == R.id.btn_undo) {
            // performUndoRedo(true) undoes, and its result says whether undo should stay enabled.
            // Redo is re-enabled after any undo, and the redo branch mirrors this. Both buttons
            // must share a LinearLayout parent for the lookup.
            if (getActivity() instanceof EditActionListener) {

                boolean canEnable = ((EditActionListener) getActivity()).performUndoRedo(true);
                if (!canEnable) {
                    view.setEnabled(false);
                    view.setAlpha(0.3f);
                }
                ((LinearLayout) view.getParent()).findViewById(R.id.btn_redo).setEnabled(true);
                ((LinearLayout) view.getParent()).findViewById(R.id.btn_redo).setAlpha(1f);
            }
        } else if (view.getId() == R.id.btn_redo) {
            if (getActivity() instanceof EditActionListener) {
                boolean canEnable = ((EditActionListener) getActivity()).performUndoRedo(false);
                if (!canEnable) {
                    view.setEnabled(false);
                    view.setAlpha(0.3f);
                }
                ((LinearLayout) view.getParent()).findViewById(R.id.btn_undo).setEnabled(true);
                ((LinearLayout) view.getParent()).findViewById(R.id.btn_undo).setAlpha(1f);
            }
        } else if (view.getId() == R.id.btn_blur_area_change_color) {
            // Same call the effect button makes on a tap while pixelated.
            if (listener != null) {
                listener.setColorMode(false);
            }
        } else if (view.getId() == R.id.btn_blur_option) {
            // Tapping the effect button always brings back the effect slider and hides the
            // background tool bar, whatever the tag.
            view.getRootView().findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ll_background_option_tool_bar).setVisibility(View.INVISIBLE);

            // Effect cycle: blur goes to pixelated here; pixelated asks the host for colour mode;
            // any other tag goes back to blur. The slider jumps to the new effect's stored
            // position.
            if (view.getTag().equals("blur")) {
                view.setTag("pixelated");
                ((ImageButton) view).setImageResource(R.drawable.ic_color);
                ((SeekBar) view.getRootView().findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(pixelateIntensity);

                if (listener != null) {
                    listener.setAreaType(BlurConstants.pixelatedAreaType, false);
                }
            } else if (view.getTag().equals("pixelated")) {
                // The tag stays "pixelated" here; it becomes "color" only through applyState with
                // colorEffectShown.
                if (listener != null) {
                    listener.setColorMode(false);
                }
            } else {
                view.setTag("blur");
                ((ImageButton) view).setImageResource(R.drawable.ic_pixelate_effect_2);
                view.getRootView().findViewById(R.id.btn_blur_area_change_color).setVisibility(View.GONE);
                ((SeekBar) view.getRootView().findViewById(R.id.sk_blur_and_pixelate_intensity)).setProgress(blurIntensity);

                if (listener != null) {
                    listener.setAreaType(BlurConstants.blurAreaType, false);
                }
            }
        } else if (view.getId() == R.id.btn_background_color_change) {
            if (listener != null) {
                listener.setColorMode(true);
            }
        } else if (view.getId() == R.id.btn_background_option) {
            // Toggles the background option between blur and colour. Going to colour only sets the
            // tag and asks for colour mode. Going back resets the icon and buttons and tells the
            // listener blur applies to the background.
            if (view.getTag().equals("blur")) {
                view.setTag("color");

                if (listener != null) {
                    listener.setColorMode(true);
                }
            } else {
                view.setTag("blur");
                ((ImageButton) view).setImageResource(R.drawable.ic_color);
                view.getRootView().findViewById(R.id.btn_background_color_change).setVisibility(View.GONE);
                view.getRootView().findViewById(R.id.btn_background_blur_intensity_change).setVisibility(View.VISIBLE);

                if (listener != null) {
                    listener.setAreaType(BlurConstants.blurAreaType, true);
                }
            }
        } else if (view.getId() == R.id.btn_background_blur_intensity_change) {
            // Swaps the ratio selector for the background slider. A new change listener is
            // attached on every tap, replacing the previous one.
            view.getRootView().findViewById(R.id.sk_background_blur_intensity).setVisibility(View.VISIBLE);
            findRatioSelector(view.getRootView()).setVisibility(View.GONE);
            ((SeekBar) view.getRootView().findViewById(R.id.sk_background_blur_intensity)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (listener != null) {
                            // The background strength is five times the position, so 3 gives 15.
                            // The true third argument marks it as coming from the background
                            // slider.
                            listener.applyBlur(progress * 5, false, true);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            // The view's tag is passed as the aspect type with fromUser true. Every other bound
            // view, such as the aspect and remove-filter buttons, lands here.
            selectAspectRatio(view, view.getTag().toString(), true);
        }
    }

    /**
     * Selects an aspect ratio either from a tap, with the root taken from aspectView, or from the
     * host, with aspectView null and the root from getView. A host call maps the type string to
     * its button and finds none for an unknown string, in which case it returns.
     */
    public void selectAspectRatio(View aspectView, String aspectType, boolean fromUser) {
        View rootView;
        if (aspectView == null) {
            rootView = getView();
        } else {
            rootView = aspectView.getRootView();
        }

        if (rootView != null) {
            if (aspectView == null) {
                // Every host-chosen ratio except "-1" first puts the strip into background-blur
                // mode.
                if (!aspectType.equals("-1")) {
                    selectBackgroundBlur(rootView.findViewById(R.id.btn_blur_background));
                }
                switch (aspectType) {
                    case "-1":
                        aspectView = rootView.findViewById(R.id.btn_remove_filter);
                        break;

                    case "1:1":
                        aspectView = rootView.findViewById(R.id.btn_aspect_square);
                        break;

                    case "4:5":
                        aspectView = rootView.findViewById(R.id.btn_aspect_four_by_five);
                        break;

                    case "16:9":
                        aspectView = rootView.findViewById(R.id.btn_aspect_sixteen_by_nine);
                        break;

                    case "9:16":
                        aspectView = rootView.findViewById(R.id.btn_aspect_nine_by_sixteen);
                        break;

                    case "3:4":
                        aspectView = rootView.findViewById(R.id.btn_aspect_three_by_four);
                        break;

                    case "4:3":
                        aspectView = rootView.findViewById(R.id.btn_aspect_four_by_three);
                        break;

                    case "2:3":
                        aspectView = rootView.findViewById(R.id.btn_aspect_two_by_three);
                        break;

                    case "3:2":
                        aspectView = rootView.findViewById(R.id.btn_aspect_three_by_two);
                        break;

                    case "2:1":
                        aspectView = rootView.findViewById(R.id.btn_aspect_two_by_one);
                        break;

                    case "1:2":
                        aspectView = rootView.findViewById(R.id.btn_aspect_one_by_two);
                        break;

                    case "18:9":
                        aspectView = rootView.findViewById(R.id.btn_aspect_eighteen_by_nine);
                        break;

                    case "22:9":
                        aspectView = rootView.findViewById(R.id.btn_aspect_twenty_two_by_nine);
                        break;

                    case "0:0":
                        aspectView = rootView.findViewById(R.id.btn_aspect_custom);
                        break;
                }
            }

            if (aspectView == null) {
                return;
            }

            // "-1" clears the ratio. It hides the background controls and brings back the ratio
            // selector and the effect slider. It also clears the background and aspect highlights,
            // then tells the listener.
            if (aspectType.equals("-1")) {
                rootView.findViewById(R.id.btn_remove_filter).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_background_option).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_background_blur_intensity_change).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.btn_background_color_change).setVisibility(View.GONE);

                rootView.findViewById(R.id.sk_background_blur_intensity).setVisibility(View.GONE);
                findRatioSelector(rootView).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ll_background_option_tool_bar).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.sk_blur_and_pixelate_intensity).setVisibility(View.VISIBLE);

                int[] attrs = {androidx.appcompat.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = aspectView.getContext().obtainStyledAttributes(attrs);
                int selectableItemBackgroundResId = ta.getResourceId(0, 0);
                // The background button is reset through the cached rootView field rather than the
                // local root.
                this.rootView.findViewById(R.id.btn_blur_background).setBackgroundResource(selectableItemBackgroundResId);
                ta.recycle();

                if (selectedAspectId != 0) {
                    ((TextView) rootView.findViewById(selectedAspectId)).setTextColor(Color.parseColor("#000000"));
                    selectedAspectId = 0;
                }

                if (listener != null) {
                    listener.applyAspectRatio(aspectType, fromUser);
                }
            } else if (aspectView.getId() == R.id.btn_aspect_custom) {
                AspectRatioFragment aspectRatioFragment = new AspectRatioFragment();
                aspectRatioFragment.setListener((aspectX, aspectY) -> applyCustomAspect(fromUser, rootView, aspectX, aspectY));
                aspectRatioFragment.show(getChildFragmentManager(), AspectRatioFragment.class.getName());
            } else if (aspectView.getId() != selectedAspectId) {
                boolean applied = listener != null ? listener.applyAspectRatio(aspectType, fromUser) : true;

                if (applied) {
                    // The first ratio chosen, while selectedAspectId is 0, reveals and wires the
                    // remove-filter and background controls. Later choices only return the old
                    // button to black.
                    if (selectedAspectId != 0) {
                        ((TextView) rootView.findViewById(selectedAspectId)).setTextColor(Color.parseColor("#000000"));
                    } else {
                        rootView.findViewById(R.id.btn_remove_filter).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.btn_background_option).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.btn_background_blur_intensity_change).setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.btn_background_option).setOnClickListener(this);
                        rootView.findViewById(R.id.btn_background_blur_intensity_change).setOnClickListener(this);
                    }

                    ((TextView) aspectView).setTextColor(ContextCompat.getColor(aspectView.getContext(), R.color.elm));
                    selectedAspectId = aspectView.getId();
                }
            }
        }
    }
}
