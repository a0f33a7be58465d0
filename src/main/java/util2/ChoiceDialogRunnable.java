/*
 * Builds and shows a non-cancelable popup from layout_popup_alert with one, two or three buttons,
 * depending on how many of the three labels are non-empty. Each button gets a listener object that
 * holds a reference back to this runnable and to the dialog. When clicked, the listener reads the
 * label, callback and showRemember fields, runs the matching BaseTask and dismisses the dialog.
 * The remember checkbox is shown only when showRemember is set, and the listeners read it only in
 * that case. DialogUtils.showOptionsDialog creates this runnable and passes it to runOnMainThread.
 */
package util2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briderio.blurimagevideo.R;

import app.blur.model.BaseTask;

class ChoiceDialogRunnable implements Runnable {
	final Context context;
	final String title;
	final String message;
	final String labelA;
	final String labelB;
	final String labelC;
	/**
	 * Any callback may be null; its listener then skips it and only dismisses the dialog.
	 */
	final BaseTask callbackA;
	final BaseTask callbackB;
	final BaseTask callbackC;
	final boolean showRemember;

	/**
	 * showRemember sits between callbackA and callbackB in the parameter list, so positional
	 * callers must follow that order.
	 */
	ChoiceDialogRunnable(Context context, String title, String message, String optionA, String optionB, String optionC, BaseTask callbackA, boolean showRemember, BaseTask callbackB, BaseTask callbackC) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.labelA = optionA;
		this.labelB = optionB;
		this.labelC = optionC;
		this.callbackA = callbackA;
		this.showRemember = showRemember;
		this.callbackB = callbackB;
		this.callbackC = callbackC;
	}

	@Override
	public void run() {

		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View layout = View.inflate(context, R.layout.layout_popup_alert, null);
		TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
		txt_title.setText(title);
		TextView txt_message = (TextView) layout.findViewById(R.id.txt_message);
		txt_message.setText(message);
		// Null and empty labels both count as absent; for example, labels "Yes", "" and null give
		// labelCount 1.
		int labelCount = 0;
		if (labelA != null && labelA.length() > 0) {
			labelCount++;
		}
		if (labelB != null && labelB.length() > 0) {
			labelCount++;
		}
		if (labelC != null && labelC.length() > 0) {
			labelCount++;
		}
		if (labelCount == 1) {
			// Picks the first non-empty label, in A, B, C order, as SingleButtonListener does.
			String singleLabel = labelA != null && labelA.length() > 0 ? labelA : (labelB != null && labelB.length() > 0 ? labelB : (labelC != null ? labelC : ""));
			TextView btn_positive = (TextView) layout.findViewById(R.id.btn_positive);
			btn_positive.setText(singleLabel);
			layout.findViewById(R.id.rl_btn_positive).setOnClickListener(new SingleButtonListener(this, dialog));
		} else if (labelCount == 2) {
			layout.findViewById(R.id.rl_btn_positive).setVisibility(View.GONE);
			layout.findViewById(R.id.rl_two_options).setVisibility(View.VISIBLE);
			if (labelA != null && labelA.length() > 0) {
				TextView btn_options_a = (TextView) layout.findViewById(R.id.btn_options_a);
				btn_options_a.setText(labelA);
				layout.findViewById(R.id.btn_options_a).setOnClickListener(new TwoOptionAListener(this, dialog));
			}
			if (labelB != null && labelB.length() > 0) {
				// Label B takes slot a when labelA is null or empty, otherwise slot b. Label C always
				// takes slot b.
				if (labelA == null || labelA.length() == 0) {
					TextView btn_options_alt = (TextView) layout.findViewById(R.id.btn_options_a);
					btn_options_alt.setText(labelB);
					layout.findViewById(R.id.btn_options_a).setOnClickListener(new TwoOptionAltListener(this, dialog));
				} else {
					TextView btn_options_b = (TextView) layout.findViewById(R.id.btn_options_b);
					btn_options_b.setText(labelB);
					layout.findViewById(R.id.btn_options_b).setOnClickListener(new TwoOptionBListener(this, dialog));
				}
			}
			// Example: with A empty, B "Keep" and C "Drop", Keep goes in slot a through
			// TwoOptionAltListener and Drop in slot b through TwoOptionCListener.
			if (labelC != null && labelC.length() > 0) {
				TextView btn_options_b = (TextView) layout.findViewById(R.id.btn_options_b);
				btn_options_b.setText(labelC);
				layout.findViewById(R.id.btn_options_b).setOnClickListener(new TwoOptionCListener(this, dialog));
			}
		} else if (labelCount == 3) {
			// All three labels are non-empty in this branch, so their text is set without null
			// checks.
			layout.findViewById(R.id.rl_btn_positive).setVisibility(View.GONE);
			layout.findViewById(R.id.rl_three_options).setVisibility(View.VISIBLE);
			TextView btn_options_a2 = (TextView) layout.findViewById(R.id.btn_options_a2);
			btn_options_a2.setText(labelA);
			layout.findViewById(R.id.btn_options_a2).setOnClickListener(new ThreeOptionAListener(this, dialog));
			TextView btn_options_b2 = (TextView) layout.findViewById(R.id.btn_options_b2);
			btn_options_b2.setText(labelB);
			layout.findViewById(R.id.btn_options_b2).setOnClickListener(new ThreeOptionBListener(this, dialog));
			TextView btn_options_c = (TextView) layout.findViewById(R.id.btn_options_c);
			btn_options_c.setText(labelC);
			layout.findViewById(R.id.btn_options_c).setOnClickListener(new ThreeOptionCListener(this, dialog));
		}
		if (showRemember) {
			layout.findViewById(R.id.chk_remember_choice).setVisibility(View.VISIBLE);
		}
		dialog.setView(layout);

		// Not cancelable, so back presses and outside touches do not close it; the button
		// listeners close it by calling dismiss().
		dialog.setCancelable(false);
		dialog.show();
	}
}
