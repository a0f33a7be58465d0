/*
 * Edits the timed intervals of a blur filter over a video. The adapter is built from the video
 * length and the filter's existing list of filters. Add and Done both check
 * adapter.findFirstInvalid first; if a row is invalid, they scroll to it instead of acting. When
 * every row is valid, Done puts the adapter's items into the filter read from the arguments and
 * hands it to callback.onAreaDeselected. newInstance must supply the duration and filter
 * arguments, and the callback if there is one.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DurationSettingsAdapter;
import app.blur.model.BlurFilterModel;
import listeners.AreaListener;

import com.briderio.blurimagevideo.R;

public class DurationSettingsFragment extends DialogFragment 
{
	/**
	 * Both fields are set in setupViews and later read by the click handlers and confirmSelection.
	 */
	private DurationSettingsAdapter adapter;
	private RecyclerView recyclerView;

	private void setupViews(View view)
	{
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View button) 
			{
				// Cancel closes the dialog without calling the callback.
				dismiss();
			}
		});

		view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button) 
			{
				confirmSelection();
			}
		});

		view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View button) 
			{
				// -1 means every row is valid.
				int firstInvalidItemPosition = adapter.findFirstInvalid();
				
				// if everything is alright, then add a new item
				if (firstInvalidItemPosition == -1)
				{
					adapter.addItem();
				}
				// otherwise scroll recycler to show the invalid item
				else
				{
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		            // The invalid row is placed 20 pixels below the top edge of the list.
		            layoutManager.scrollToPositionWithOffset(firstInvalidItemPosition, 20);
				}				
			}
		});

		Bundle args = getArguments();
		
		BlurFilterModel blurFilter = (BlurFilterModel) args.getSerializable("IntentData_Blur_Editor");
		
		// The duration is read with getLong, which gives 0 if the key is missing. The filter is
		// cast without a null check.
		adapter = new DurationSettingsAdapter(getActivity(), args.getLong("video_duration"), blurFilter.filters);

		recyclerView = view.findViewById(R.id.rv_blur_duration_intervals);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)); 
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Receives the edited filter. It is set by newInstance and, when null, recovered from the
	 * parent fragment in confirmSelection.
	 */
	private AreaListener callback;

	public static DurationSettingsFragment newInstance(long videoDuration, BlurFilterModel blurFilter, AreaListener callback)
	{
		DurationSettingsFragment fragment = new DurationSettingsFragment();
		fragment.callback = callback;

		Bundle args = new Bundle();
		args.putLong("video_duration", videoDuration);
		args.putSerializable("IntentData_Blur_Editor", blurFilter);

		fragment.setArguments(args);

		return fragment;
	}

	private void confirmSelection()
	{
		int firstInvalidItemPosition = adapter.findFirstInvalid();

		// if everything is alright, dismiss fragment.
		if (firstInvalidItemPosition == -1)
		{
			// A dialog re-created after rotation or a restore lost its callback: the fragment
			// that showed it is its parent.
			if (callback == null && getParentFragment() instanceof AreaListener)
				callback = (AreaListener) getParentFragment();
			if (callback != null)
			{
				Bundle args = getArguments();

				// The filter is read again from the arguments, and its list is replaced with the
				// adapter's current items before it is passed back.
				BlurFilterModel blurFilter = (BlurFilterModel) args.getSerializable("IntentData_Blur_Editor");
				blurFilter.filters = adapter.getItems();
				callback.onAreaDeselected(blurFilter);
			}

			// When there is neither a callback nor a parent listener, the edits are not reported,
			// but the dialog still closes.
			dismiss();
		}
		// otherwise scroll recycler to show invalid item
		else
		{
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(firstInvalidItemPosition, 20);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.duration_settings_fragment, container, false);

		setupViews(view);

		return view;
	}
}
