/*
 * Handles the third button of the three-option layout: sets callbackC's listener to the
 * remember-checkbox state (false unless showRemember is set), runs callbackC if present, then
 * always dismisses the dialog.
 */
package util2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.briderio.blurimagevideo.R;

class ThreeOptionCListener implements View.OnClickListener {
	final ChoiceDialogRunnable owner;
	final AlertDialog dialog;

	ThreeOptionCListener(ChoiceDialogRunnable owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		if (owner.callbackC != null) {
			owner.callbackC.listener = owner.showRemember && ((CheckBox) (view.getRootView().findViewById(R.id.chk_remember_choice))).isChecked();
			owner.callbackC.run();
		}
		dialog.dismiss();
	}
}
