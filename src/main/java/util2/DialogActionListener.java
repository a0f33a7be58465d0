package util2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import util2.MediaHelper.AppEntry;

/**
 * Captures everything a click needs when the dialog is built, so the click handler can pass it all
 * to MediaHelper.onAppSelected.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final CheckBox checkBox;
  public final String preferenceKey;
  public final String label;
  public final AppEntry[] apps;
  public final Intent intent;
  public final Uri uri;
  public final Runnable onCompleted;
  public final androidx.activity.result.ActivityResultLauncher<android.content.Intent> callback;
  public final Context context;
  public final String externalStorageNote;

  public DialogActionListener(
      CheckBox checkBox,
      String preferenceKey,
      String label,
      AppEntry[] apps,
      Intent intent,
      Uri uri,
      Runnable onCompleted,
      androidx.activity.result.ActivityResultLauncher<android.content.Intent> callback,
      Context context,
      String externalStorageNote
  ) {
    this.checkBox = checkBox;
    this.preferenceKey = preferenceKey;
    this.label = label;
    this.apps = apps;
    this.intent = intent;
    this.uri = uri;
    this.onCompleted = onCompleted;
    this.callback = callback;
    this.context = context;
    this.externalStorageNote = externalStorageNote;
  }

  @Override
  public void onClick(DialogInterface _d, int which) {
    // Fields are passed in constructor order, then the clicked dialog and item index. All fields
    // are final, so every click sees the same values.
    MediaHelper.onAppSelected(
        checkBox,
        preferenceKey,
        label,
        apps,
        intent,
        uri,
        onCompleted,
        callback,
        context,
        externalStorageNote,
        _d,
        which
    );
  }
}
