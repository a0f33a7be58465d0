/*
 * Handles the first button of the three-option layout: sets callbackA's listener to the
 * remember-checkbox state (false unless showRemember is set), runs callbackA if present, then
 * always dismisses the dialog.
 */
package util2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.briderio.blurimagevideo.R;

class ThreeOptionAListener implements View.OnClickListener {
	final ChoiceDialogRunnable owner;
	final AlertDialog dialog;

	ThreeOptionAListener(ChoiceDialogRunnable owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		if (owner.callbackA != null) {
			owner.callbackA.listener = owner.showRemember && ((CheckBox) (view.getRootView().findViewById(R.id.chk_remember_choice))).isChecked();
			owner.callbackA.run();
		}
		dialog.dismiss();
	}
}
