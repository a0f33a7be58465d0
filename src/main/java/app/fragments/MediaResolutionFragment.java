/*
 * Lets the user choose an output width from presets (1080, 720, 640, 400, 200) or keep the
 * original size. The preset whose width equals the original width is hidden. The first remaining
 * preset, checked in the order 720, 640, 400, 200, 1080, is preselected. Done builds a Dimension
 * that keeps the original aspect ratio with even sides and sends it to EditMediaActivity; it sends
 * null when the original is kept. Customize sends (-2, -2) and closes the dialog.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.EditMediaActivity;

import app.blur.model.Dimension;

import util2.MediaHelper;

public class MediaResolutionFragment extends DialogFragment
{
	private void setupViews(View view)
	{
		Bundle args = getArguments();
		Dimension originalResolution = (Dimension) args.getSerializable("originalResolution");

		// If the argument is missing, no labels or listeners are set, so Done and Customize do
		// nothing.
		if (originalResolution != null)
		{
			// This works as a flag: it is 0 while no preset is checked and 1 once one is. For
			// example, an original width of 720 hides the 720 button and preselects 640.
			int selectedIndex = 0;

			RadioButton rbOriginalResolution = view.findViewById(R.id.rb_original_p);
			// Formatting with the US locale keeps the digits in Western form whatever the device
			// language is.
			rbOriginalResolution.setText(String.format(MediaHelper.getUsLocale(),
					"%dx%d", originalResolution.width, originalResolution.height));

			// Only the width is compared, so a 720x1280 source hides the 720 button too.
			if (originalResolution.width == 720)
				view.findViewById(R.id.rb_720P).setVisibility(View.GONE);
			else
			{
				((RadioButton) view.findViewById(R.id.rb_720P)).setText(String.format(getString(R.string.video_quality_p), "720"));
				((RadioButton) view.findViewById(R.id.rb_720P)).setChecked(true);
				selectedIndex = 1;
			}

			if (originalResolution.width == 640)
				view.findViewById(R.id.rb_640P).setVisibility(View.GONE);
			else
			{
				((RadioButton) view.findViewById(R.id.rb_640P)).setText(String.format(getString(R.string.video_quality_p), "640"));

				if (selectedIndex == 0)
				{
					((RadioButton) view.findViewById(R.id.rb_640P)).setChecked(true);
					selectedIndex = 1;
				}
			}

			if (originalResolution.width == 400)
				view.findViewById(R.id.rb_400P).setVisibility(View.GONE);
			else
			{
				((RadioButton) view.findViewById(R.id.rb_400P)).setText(String.format(getString(R.string.video_quality_p), "400"));

				if (selectedIndex == 0)
				{
					((RadioButton) view.findViewById(R.id.rb_400P)).setChecked(true);
					selectedIndex = 1;
				}
			}

			if (originalResolution.width == 200)
				view.findViewById(R.id.rb_200P).setVisibility(View.GONE);
			else
			{
				((RadioButton) view.findViewById(R.id.rb_200P)).setText(String.format(getString(R.string.video_quality_p), "200"));

				if (selectedIndex == 0)
				{
					((RadioButton) view.findViewById(R.id.rb_200P)).setChecked(true);
					selectedIndex = 1;
				}
			}

			// The width can equal at most one of the four earlier presets, so one of them is
			// always checked before this point. As a result, 1080 is shown here but not
			// preselected.
			if (originalResolution.width == 1080)
				view.findViewById(R.id.rb_1080P).setVisibility(View.GONE);
			else
			{
				((RadioButton) view.findViewById(R.id.rb_1080P)).setText(String.format(getString(R.string.video_quality_p), "1080"));

				if (selectedIndex == 0)
				{
					((RadioButton) view.findViewById(R.id.rb_1080P)).setChecked(true);
				}
			}

			view.findViewById(R.id.txt_customize).setOnClickListener(this::openCustomResolution);
			// The lambda captures originalResolution, so applySelection does not need to read the
			// Bundle again.
			view.findViewById(R.id.btn_done).setOnClickListener(button -> applySelection(originalResolution, button));
		}
	}

	private void openCustomResolution(View button)
	{
		// When the host is not EditMediaActivity, the dialog just closes.
		if (getActivity() instanceof EditMediaActivity)
		{
			// -2 asks the activity to show the custom size entry
			Dimension resolution = new Dimension(-2, -2);
			((EditMediaActivity) getActivity()).onResolutionSelected(resolution);
		}

		dismiss();
	}

	private void applySelection(Dimension originalResolution, View button)
	{
		// stays null when the original resolution is kept
		Dimension resolution = null;

		if (!((RadioButton) button.getRootView().findViewById(R.id.rb_original_p)).isChecked())
		{
			resolution = new Dimension();
			// This is the height-to-width ratio of the source. For example, 1920x1080 gives
			// 0.5625.
			float heightRatio = (float) (originalResolution.height * 1.0 / originalResolution.width);

			if (((RadioButton) button.getRootView().findViewById(R.id.rb_1080P)).isChecked())
			{
				resolution.width = 1080;
				// On a 1920x1080 source this gives 607.5, truncated to 607, and the rounding below
				// lowers it to 606.
				resolution.height = (int) (heightRatio * 1080);
			}
			else if (((RadioButton) button.getRootView().findViewById(R.id.rb_720P)).isChecked())
			{
				resolution.width = 720;
				resolution.height = (int) (heightRatio * 720);
			}
			else if (((RadioButton) button.getRootView().findViewById(R.id.rb_640P)).isChecked())
			{
				resolution.width = 640;
				resolution.height = (int) (heightRatio * 640);
			}
			else if (((RadioButton) button.getRootView().findViewById(R.id.rb_400P)).isChecked())
			{
				resolution.width = 400;
				resolution.height = (int) (heightRatio * 400);
			}
			else if (((RadioButton) button.getRootView().findViewById(R.id.rb_200P)).isChecked())
			{
				resolution.width = 200;
				resolution.height = (int) (heightRatio * 200);
			}

			// both dimensions are rounded down to even values
			if (resolution.width % 2 != 0)
				resolution.width--;

			if (resolution.height % 2 != 0)
				resolution.height--;
		}

		// The activity receives null for the original size and a new Dimension otherwise.
		if (getActivity() instanceof EditMediaActivity)
			((EditMediaActivity) getActivity()).onResolutionSelected(resolution);

		dismiss();
	}

	public static MediaResolutionFragment newInstance(Dimension originalResolution)
	{
		MediaResolutionFragment fragment = new MediaResolutionFragment();

		Bundle args = new Bundle();
		args.putSerializable("originalResolution", originalResolution);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_select_media_resolution, container, false);

		setupViews(view);

		return view;
	}
}
