/*
 * Shows the preset colors in a horizontal list and marks the one whose label matches the
 * "selectedColor" argument. A tap on a color is forwarded to the public listener. newInstance
 * stores the listener directly on the instance and puts the preselected label in the arguments
 * Bundle. setupColorList reads that label back when the view is created.
 */
package app.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FontColorAdapter;
import app.blur.model.NamedItem;

import com.briderio.blurimagevideo.R;

import util2.ColorPresets;

import java.util.ArrayList;

public class ColorPickerFragment extends DialogFragment
{
	private String selectedColor;
	public ColorSelectedListener listener;

	private void setupColorList(View view)
	{
		ArrayList<NamedItem> colorList = ColorPresets.getColorList();

		// Stays -1 when no label matches, including when no color was passed in. The adapter
		// receives this value as its active position.
		int activeIndex = -1;

		// A missing argument becomes the empty string, so the loop below matches only a preset
		// whose label is empty.
		if (getArguments() != null && getArguments().containsKey("selectedColor"))
			selectedColor = getArguments().getString("selectedColor");
		else
			selectedColor = "";

		for (int i = 0; i < colorList.size(); i++)
		{
			NamedItem color = colorList.get(i);

			// Every matching preset is flagged as selected, but activeIndex ends up on the last
			// match.
			if (color.label.equals(selectedColor))
			{
				color.selected = true;
				activeIndex = i;
			}
		}

		RecyclerView recyclerView = view.findViewById(R.id.rv_colors);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

		FontColorAdapter adapter = new FontColorAdapter(colorList, activeIndex, this::notifyColorSelected);
		recyclerView.setAdapter(adapter);
	}

	private void notifyColorSelected(String color)
	{
		// A tap is ignored while no listener is set.
		if (listener != null)
			listener.onColorSelected(color);
	}

	public static ColorPickerFragment newInstance(String defaultValue, ColorSelectedListener listener)
	{
		ColorPickerFragment fragment = new ColorPickerFragment();
		// The listener is kept only in this field, not in the Bundle, so an instance the framework
		// re-creates from its arguments starts with a null listener.
		fragment.listener = listener;

		Bundle args = new Bundle();

		// A null or empty default leaves the key out of the Bundle, which setupColorList treats as
		// no selection.
		if (defaultValue != null && defaultValue.length() > 0)
			args.putString("selectedColor", defaultValue);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			// Any failure here, such as there being no dialog, is caught and ignored, and the
			// default window background stays.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		catch (Exception ignore) { };

		View view = inflater.inflate(R.layout.select_blur_color_fragment, container, false);
		setupColorList(view);

		return view;
	}

	public interface ColorSelectedListener
	{
		void onColorSelected(String colorName);
	}
}
