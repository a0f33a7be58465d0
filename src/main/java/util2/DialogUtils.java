/*
 * Static helpers that each build a popup dialog and show it, and do nothing when the context is an
 * Activity that is destroyed or finishing. Each helper hands the dialog-building work to
 * BlurEditorApplication.runOnMainThread instead of doing it directly. Apart from showListDialog,
 * the dialogs are not cancelable and are closed from their buttons. showOptionsDialog delegates
 * the button layout and click handling to ChoiceDialogRunnable and its listener classes.
 */
package util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briderio.blurimagevideo.BlurEditorApplication;
import com.briderio.blurimagevideo.R;

import java.util.ArrayList;

import app.blur.model.BaseTask;

public class DialogUtils {
	public static void showAlert(Context context, String title, String message, String button1) {

		// Only an Activity context is checked; any other context passes straight through.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isDestroyed() || activity.isFinishing()) {
				return;
			}
		}
		BlurEditorApplication.runOnMainThread(new Runnable() {
			@Override
			public void run() {

				// The AlertDialog is created empty and the inflated layout becomes its whole
				// content through setView, so the stock title and buttons stay unused.
				final AlertDialog dialog = new AlertDialog.Builder(context).create();
				View layout = View.inflate(context, R.layout.layout_popup_alert, null);
				TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
				txt_title.setText(title);
				TextView txt_message = (TextView) layout.findViewById(R.id.txt_message);
				txt_message.setText(message);
				TextView btn_positive = (TextView) layout.findViewById(R.id.btn_positive);
				btn_positive.setText(button1);
				// The click target is the rl_btn_positive container, not the btn_positive text
				// view, so the whole button area responds.
				layout.findViewById(R.id.rl_btn_positive).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.setView(layout);

				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	public static void showAlertWithCallback(Context context, String title, String message, String button1, Runnable onClickPositive) {

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isDestroyed() || activity.isFinishing()) {
				return;
			}
		}
		BlurEditorApplication.runOnMainThread(new Runnable() {
			@Override
			public void run() {

				final AlertDialog dialog = new AlertDialog.Builder(context).create();
				View layout = View.inflate(context, R.layout.layout_popup_alert, null);
				TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
				txt_title.setText(title);
				TextView txt_message = (TextView) layout.findViewById(R.id.txt_message);
				txt_message.setText(message);
				TextView btn_positive = (TextView) layout.findViewById(R.id.btn_positive);
				btn_positive.setText(button1);
				layout.findViewById(R.id.rl_btn_positive).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The callback runs before dismiss(), so it still sees the dialog open; a
						// null callback just closes it.
						if (onClickPositive != null) {
							onClickPositive.run();
						}
						dialog.dismiss();
					}
				});
				dialog.setView(layout);

				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	/**
	 * The positive button hands the EditText to runnableB through its listener field and the
	 * dialog through its result field, then hides the keyboard; it does not dismiss the dialog
	 * itself. The negative button runs runnableA, hides the keyboard and dismisses.
	 */
	public static void showInputDialog(Context context, String title, String message, String optionA, String optionB, Runnable runnableA, BaseTask runnableB) {

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isDestroyed() || activity.isFinishing()) {
				return;
			}
		}
		BlurEditorApplication.runOnMainThread(new Runnable() {
			@Override
			public void run() {

				final AlertDialog dialog = new AlertDialog.Builder(context).create();
				View layout = View.inflate(context, R.layout.layout_popup_input, null);
				TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
				txt_title.setText(title);
				TextView txt_message = (TextView) layout.findViewById(R.id.txt_message);
				txt_message.setText(message);
				final EditText et_input = (EditText) layout.findViewById(R.id.et_input);
				// Before show(), each non-empty label is set and its click listener cleared; a
				// null or empty label leaves that button with the layout's own text.
				if (optionA != null && optionA.length() > 0) {
					TextView btn_negative = (TextView) layout.findViewById(R.id.btn_negative);
					btn_negative.setText(optionA);
					layout.findViewById(R.id.btn_negative).setOnClickListener(null);
				}
				if (optionB != null && optionB.length() > 0) {
					TextView btn_positive = (TextView) layout.findViewById(R.id.btn_positive);
					btn_positive.setText(optionB);
					layout.findViewById(R.id.btn_positive).setOnClickListener(null);
				}
				dialog.setView(layout);

				dialog.setCancelable(false);
				dialog.show();

				// After show(), the labels are set again and the real click handlers are attached,
				// replacing the null listeners set above.
				if (optionB != null && optionB.length() > 0) {
					TextView btn_positive = (TextView) layout.findViewById(R.id.btn_positive);
					btn_positive.setText(optionB);
					layout.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (runnableB != null) {
								runnableB.listener = et_input;
								runnableB.result = dialog;
								runnableB.run();
							}
							// The keyboard is hidden after the task runs, whether or not runnableB
							// is null.
							MediaHelper.hideKeyboard(context, et_input);
						}
					});
				}
				if (optionA != null && optionA.length() > 0) {
					TextView btn_negative = (TextView) layout.findViewById(R.id.btn_negative);
					btn_negative.setText(optionA);
					layout.findViewById(R.id.btn_negative).setOnClickListener(null);
					layout.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (runnableA != null) {
								runnableA.run();
							}
							MediaHelper.hideKeyboard(context, et_input);
							dialog.dismiss();
						}
					});
				}
			}
		});
	}

	public static void showOptionsDialog(Context context, String title, String message, String optionA, String optionB, String optionC, BaseTask callbackA, BaseTask callbackB, BaseTask callbackC, boolean showRemember) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isDestroyed() || activity.isFinishing()) {
				return;
			}
		}
		// showRemember is passed between callbackA and callbackB to match the ChoiceDialogRunnable
		// constructor's parameter order.
		ChoiceDialogRunnable dialogRunnable = new ChoiceDialogRunnable(context, title, message, optionA, optionB, optionC, callbackA, showRemember, callbackB, callbackC);
		BlurEditorApplication.runOnMainThread(dialogRunnable);
	}

	public static void showListDialog(Context context, String title, boolean allowClose, CharSequence[] items, ArrayList<Runnable> actions) {

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isDestroyed() || activity.isFinishing()) {
				return;
			}
		}
		BlurEditorApplication.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// An empty title skips both the title and the info icon.
				if (title.length() > 0) {
					builder.setTitle(title);
					builder.setIcon(R.drawable.ic_info_small);
				}
				// allowClose decides whether back presses and outside touches dismiss the list.
				builder.setCancelable(allowClose);

				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						// pos indexes actions directly, so actions needs an entry for every item;
						// a null entry runs nothing for that row.
						if (actions.get(pos) != null) {
							actions.get(pos).run();
						}
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

}
