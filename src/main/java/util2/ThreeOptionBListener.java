/*
 * Handles the second button of the three-option layout: sets callbackB's listener to the
 * remember-checkbox state (false unless showRemember is set), runs callbackB if present, then
 * always dismisses the dialog.
 */
package util2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.briderio.blurimagevideo.R;

class ThreeOptionBListener implements View.OnClickListener {
	final ChoiceDialogRunnable owner;
	final AlertDialog dialog;

	ThreeOptionBListener(ChoiceDialogRunnable owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		if (owner.callbackB != null) {
			owner.callbackB.listener = owner.showRemember && ((CheckBox) (view.getRootView().findViewById(R.id.chk_remember_choice))).isChecked();
			owner.callbackB.run();
		}
		dialog.dismiss();
	}
}
