/*
 * Click handler for the single-button form of ChoiceDialogRunnable. It runs the callback paired
 * with the first non-empty label in A, B, C order, which matches the label shown on the button,
 * then always dismisses the dialog.
 */
package util2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.briderio.blurimagevideo.R;

class SingleButtonListener implements View.OnClickListener {

	final ChoiceDialogRunnable owner;
	final AlertDialog dialog;

	SingleButtonListener(ChoiceDialogRunnable owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		if (owner.labelA != null && owner.labelA.length() > 0) {
			if (owner.callbackA != null) {
				// listener becomes true only if showRemember is set and the checkbox is checked;
				// with showRemember false, the checkbox is never looked up.
				owner.callbackA.listener = owner.showRemember && ((CheckBox) (view.getRootView().findViewById(R.id.chk_remember_choice))).isChecked();
				owner.callbackA.run();
			}
		} else if (owner.labelB != null && owner.labelB.length() > 0) {
			if (owner.callbackB != null) {
				owner.callbackB.listener = owner.showRemember && ((CheckBox) (view.getRootView().findViewById(R.id.chk_remember_choice))).isChecked();
				owner.callbackB.run();
			}
		} else if (owner.labelC != null && owner.labelC.length() > 0) {
			if (owner.callbackC != null) {
				owner.callbackC.listener = owner.showRemember && ((CheckBox) (view.getRootView().findViewById(R.id.chk_remember_choice))).isChecked();
				owner.callbackC.run();
			}
		}
		dialog.dismiss();
	}
}
