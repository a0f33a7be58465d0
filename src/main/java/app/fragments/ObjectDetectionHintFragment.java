/*
 * Shows a hint about object detection. The text is an HTML string resource with a placeholder
 * replaced by a fixed character before parsing. Done saves a preference flag only when the
 * "understand" box is ticked, and then closes the dialog.
 */
package app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.blurimagevideo.R;

import util2.PrefsStore;

public class ObjectDetectionHintFragment extends DialogFragment
{
	private void setupViews(View view)
	{
		String hintMessage = getString(R.string.detect_object_hint_message);
		// Every "(%%)" in the resource is replaced before Html.fromHtml parses the text.
		hintMessage = hintMessage.replace("(%%)", "\ud83d\udd53");

		((TextView) view.findViewById(R.id.txt_hint)).setText(Html.fromHtml(hintMessage));
		view.findViewById(R.id.btn_done).setOnClickListener(button -> confirmAndDismiss(button));
	}

	private void confirmAndDismiss(View button)
	{
		boolean understand = ((CheckBox) button.getRootView().findViewById(R.id.chk_understand)).isChecked();

		// An unticked box leaves the preference untouched, so this code only ever stores true
		// under that key.
		if (understand)
			PrefsStore.putValue("PreferenceObjectDetectionHintShown", Boolean.TRUE);

		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.object_detection_hint_fragment, container, false);

		setupViews(view);

		return view;
	}
}
