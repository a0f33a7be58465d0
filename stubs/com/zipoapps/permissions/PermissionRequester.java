// Stand-in for the premium SDK's PermissionRequester (com.zipoapps.permissions): asks for one
// permission through the platform's permission request and calls back. Only the members the app
// calls: the rationale, denied and permanently denied callbacks, request, and the dialogs
// showRationale (whose button asks) and showOpenSettingsDialog.
package com.zipoapps.permissions;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequester {
    public interface Callback {
        void invoke(PermissionRequester requester);
    }

    public interface PermanentlyDeniedCallback {
        void invoke(PermissionRequester requester, Boolean fromRationale);
    }

    private final AppCompatActivity activity;
    private final String permission;
    private final ActivityResultLauncher<String> launcher;
    private Callback onRationale;
    private Callback onDenied;
    private PermanentlyDeniedCallback onPermanentlyDenied;

    /** Must be created before the activity is started, as every activity result registration. */
    public PermissionRequester(AppCompatActivity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) return;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                if (onDenied != null) onDenied.invoke(this);
            } else if (onPermanentlyDenied != null) {
                onPermanentlyDenied.invoke(this, false);
            }
        });
    }

    public PermissionRequester onRationale(Callback callback) {
        onRationale = callback;
        return this;
    }

    public PermissionRequester onDenied(Callback callback) {
        onDenied = callback;
        return this;
    }

    public PermissionRequester onPermanentlyDenied(PermanentlyDeniedCallback callback) {
        onPermanentlyDenied = callback;
        return this;
    }

    /** Asks for the permission unless it is granted: through the rationale where Android advises one. */
    public void request() {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && onRationale != null)
            onRationale.invoke(this);
        else
            launcher.launch(permission);
    }

    /** The rationale dialog; its button asks for the permission. */
    public void showRationale(int title, int message, int button) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(button, (dialog, which) -> launcher.launch(permission)).show();
    }

    /** The dialog that opens the app's settings page, where a denied permission can be granted. */
    public void showOpenSettingsDialog(int title, int message, int settingsButton, int cancelButton) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(settingsButton, (dialog, which) -> activity.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(cancelButton, null).show();
    }
}
