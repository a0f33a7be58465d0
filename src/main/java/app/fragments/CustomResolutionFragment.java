/*
 * Reuses the resolution layout to ask for a custom output width. It hides the preset choices and
 * shows only the size entry. Done keeps the original aspect ratio from the "originalResolution"
 * argument, rounds both sides down to even numbers and reports the result to EditMediaActivity.
 * Cancel or unusable input reports (-3, -3). The argument must be supplied through newInstance,
 * because the Done handler reads it without a null check.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.EditMediaActivity;

import app.blur.model.Dimension;

import util2.MediaHelper;

public class CustomResolutionFragment extends DialogFragment
{
	private void setupViews(View view)
	{
		// This layout is shared with the preset dialog, so these visibility changes leave only the
		// header, the size field and the buttons.
		view.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.txt_header)).setText(getString(R.string.all_customize));
		view.findViewById(R.id.radio_group).setVisibility(View.GONE);
		view.findViewById(R.id.txt_customize).setVisibility(View.GONE);
		view.findViewById(R.id.rl_enter_size).setVisibility(View.VISIBLE);

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				if (getActivity() instanceof EditMediaActivity)
				{
					// -3 tells the activity that no custom size was entered
					Dimension res = new Dimension(-3, -3);
					((EditMediaActivity) getActivity()).onResolutionSelected(res);
				}

				dismiss();
			}
		});

		view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				EditText etResolution = button.getRootView().findViewById(R.id.et_resolution);
				// The keyboard is hidden before the text is read, whether or not the input turns
				// out to be valid.
				MediaHelper.hideKeyboard(button.getContext(), etResolution);

				String rawResolution = etResolution.getText().toString().trim();

				// Blank or non-integer text falls through to the else branch, which reports (-3,
				// -3) and closes the dialog.
				if (rawResolution.length() > 0 && MediaHelper.isInteger(rawResolution))
				{
					if (getActivity() instanceof EditMediaActivity)
					{
						Bundle args = getArguments();
						Dimension originalResolution = (Dimension) args.getSerializable("originalResolution");

						// This is the height-to-width ratio of the source. For example, 1920x1080
						// gives 0.5625.
						float heightRatio = (float) (originalResolution.height * 1.0 / originalResolution.width);

						int width = Integer.parseInt(rawResolution);

						// out-of-range widths are clamped in the field and the dialog stays open
						if (width < 120 || width > 1920)
						{

							// The field is clamped and the method returns before dismiss, so the
							// user sees the corrected width and can confirm it with a second tap.
							if (width < 120)
								etResolution.setText("120");
							else
								etResolution.setText("1920");

							return;
						}
						else
						{
							// The height is truncated toward zero. For example, a width of 721 at
							// ratio 0.5625 gives 405.56, truncated to 405; rounding down to even
							// then yields 720x404.
							Dimension res = new Dimension(width, (int) (heightRatio * width));
							// both dimensions are rounded down to even values, as the presets are
							res.width -= res.width % 2;
							res.height -= res.height % 2;
							((EditMediaActivity) getActivity()).onResolutionSelected(res);
						}

					}
				}
				else
				{
					Dimension res = new Dimension(-3, -3);

					if (getActivity() instanceof EditMediaActivity)
						((EditMediaActivity) getActivity()).onResolutionSelected(res);
				}

				// This is reached after a valid width or after unusable input. When the host is
				// not EditMediaActivity, nothing is reported but the dialog still closes.
				dismiss();
			}
		});
	}

	public static CustomResolutionFragment newInstance(Dimension originalResolution)
	{
		CustomResolutionFragment fragment = new CustomResolutionFragment();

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
