/*
 * Shows a dialog that asks for two whole numbers forming an aspect ratio. Done parses both fields
 * and passes a positive pair to the listener set through setListener. Cancel only closes the
 * dialog. The listener is optional, and an entry is dropped when none is set.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.briderio.blurimagevideo.R;

import app.listener.DialogHelper;

public class AspectRatioFragment extends DialogFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.aspect_ratio_fragment, container, false);

		setupButtons(view);

		return view;
	}

	private void setupButtons(final View view)
	{
		View btnDone = view.findViewById(R.id.btn_done);

		btnDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				// The input fields are looked up through the clicked button's root view, which
				// holds the whole dialog layout.
				View parent = button.getRootView();

				EditText etAspectX  = parent.findViewById(R.id.et_aspect_x);
				EditText etAspectY = parent.findViewById(R.id.et_aspect_y);

				String rawAspectX = etAspectX.getText().toString().trim();
				String rawAspectY = etAspectY.getText().toString().trim();

				// If either field is blank, nothing happens and the dialog stays open. Once both
				// fields have text, the dialog closes even when parsing fails or a value is zero
				// or negative, and in that case the listener is not called. For example, "16" and
				// "9" report (16, 9), while "0" and "9" just close the dialog.
				if (rawAspectX.length() > 0 && rawAspectY.length() > 0)
				{
					try
					{
						// Text with non-digit characters, or a number outside int range, throws
						// NumberFormatException, which the empty catch below swallows.
						int aspectX = Integer.parseInt(rawAspectX);
						int aspectY = Integer.parseInt(rawAspectY);

						if (aspectX > 0 && aspectY > 0)
						{
							if (listener != null)
								listener.onAspectRatioSelected(aspectX, aspectY);
						}
					}
					catch (NumberFormatException ignore) { }

					dismiss();
				}
			}
		});

		View btnCancel = view.findViewById(R.id.btn_cancel);

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	private DialogHelper listener;

	public void setListener(DialogHelper listener)
	{
		this.listener = listener;
	}
}
