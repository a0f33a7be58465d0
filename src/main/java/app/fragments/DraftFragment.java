/*
 * Offers to resume a saved draft or to start something new. The dialog shows the draft's name and
 * a thumbnail, both taken from the EditingMedia passed to newInstance. Tapping "new", the name or
 * the thumbnail closes the dialog and calls MainActivity.openEditor with the same media type.
 * "New" passes no draft, while the other two pass the stored draft. setupViews needs the arguments
 * to be present, whereas onClick checks for them.
 */
package app.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.MainActivity;

import java.io.File;
import java.io.IOException;

import app.blur.model.EditingMedia;

import util2.BitmapUtils;
import util2.MediaHelper;

public class DraftFragment extends DialogFragment implements View.OnClickListener
{
	private void setupViews(View view)
	{
		Bundle args = getArguments();

		// The draft comes from the arguments set by newInstance and is read without a null check.
		EditingMedia mediaInfo = (EditingMedia) args.getSerializable("IntentData_Blur_Editor");

		// 86 marks an image draft
		if (mediaInfo.mediaType == 86)
			((TextView) view.findViewById(R.id.txt_draft_identifier)).setText(String.format(getString(R.string.all_draft), new File(mediaInfo.media.contentPath).getName()));
		else
			((TextView) view.findViewById(R.id.txt_draft_identifier)).setText(String.format(getString(R.string.all_draft), mediaInfo.media.title));

		try
		{
			// 50 dp is converted to pixels and used for both bounds of the thumbnail.
			int thumbSize = (int) MediaHelper.dpToPx(50.0F, view.getContext());
			Bitmap thumbBmp = BitmapUtils.loadScaledBitmap(Uri.fromFile(new File(mediaInfo.media.contentPath)),
					view.getContext(), thumbSize, thumbSize, 0);

			// A null bitmap falls back to a generic icon chosen by media type: the photo icon for
			// type 86, and the video icon for any other type.
			if (thumbBmp == null)
			{
				if (mediaInfo.mediaType == 86)
					((ImageView) view.findViewById(R.id.img_draft)).setImageResource(R.drawable.ic_photo_library);
				else
					((ImageView) view.findViewById(R.id.img_draft)).setImageResource(R.drawable.ic_video_library);
			}
			else
				((ImageView) view.findViewById(R.id.img_draft)).setImageBitmap(thumbBmp);
		}
		catch (IOException ex)
		{
			// On an IOException the image view keeps whatever the layout gave it, and the click
			// listeners below are still attached.
			ex.printStackTrace();
		}

		// Three views share this fragment as their click listener, and onClick tells them apart by
		// view id.
		view.findViewById(R.id.txt_new).setOnClickListener(this);
		view.findViewById(R.id.txt_draft_identifier).setOnClickListener(this);
		view.findViewById(R.id.img_draft).setOnClickListener(this);
	}

	public static DraftFragment newInstance(EditingMedia mediaInfo)
	{
		DraftFragment fragment = new DraftFragment();

		Bundle args = new Bundle();
		args.putSerializable("IntentData_Blur_Editor", mediaInfo);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onClick(View view)
	{
		// The dialog closes first on any of the three taps, and only then is the editor opened.
		dismiss();

		if (getActivity() instanceof MainActivity && getArguments() != null)
		{
			EditingMedia mediaInfo = (EditingMedia) getArguments().getSerializable("IntentData_Blur_Editor");

			// Passing null asks the editor to start fresh with the same media type. The name and
			// the thumbnail both reopen the saved draft.
			if (view.getId() == R.id.txt_new)
				((MainActivity) getActivity()).openEditor(null, mediaInfo.mediaType);
			else if (view.getId() == R.id.txt_draft_identifier || view.getId() == R.id.img_draft)
				((MainActivity) getActivity()).openEditor(mediaInfo, mediaInfo.mediaType);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_draft, container, false);

		setupViews(view);

		return view;
	}
}
