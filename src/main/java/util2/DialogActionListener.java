/*
 * Holds the values a chooser dialog needs and hands them to MediaHelper.onAppSelected when the
 * dialog is clicked. The class has no logic of its own. All fields are public and final, set once
 * in the constructor, so each click passes the values captured at construction. The apps array is
 * stored as given, not copied.
 */
package util2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import util2.MediaHelper.AppEntry;

public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final CheckBox checkBox;
  public final String action;
  public final String dataType;
  public final AppEntry[] apps;
  public final Intent intent;
  public final Uri uri;
  public final Runnable warning;
  public final androidx.activity.result.ActivityResultLauncher<android.content.Intent> launcher;
  public final Context context;
  public final String errorMessage;

  public DialogActionListener(
      CheckBox checkBox,
      String action,
      String dataType,
      AppEntry[] apps,
      Intent intent,
      Uri uri,
      Runnable warning,
      androidx.activity.result.ActivityResultLauncher<android.content.Intent> launcher,
      Context context,
      String errorMessage
  ) {
    this.checkBox = checkBox;
    this.action = action;
    this.dataType = dataType;
    this.apps = apps;
    this.intent = intent;
    this.uri = uri;
    this.warning = warning;
    this.launcher = launcher;
    this.context = context;
    this.errorMessage = errorMessage;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Arguments go in constructor order, followed by the dialog and which. which is the clicked
    // item's position or button constant as supplied by Android.
    MediaHelper.onAppSelected(
        checkBox,
        action,
        dataType,
        apps,
        intent,
        uri,
        warning,
        launcher,
        context,
        errorMessage,
        dialog,
        which
    );
  }
}
