// Stand-in for the premium/ads SDK's permission helper (not served by any registry): asks for the
// permissions through the platform's permission request and calls back. Only the called members.
package com.zipoapps.permissions;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public class MultiplePermissionsRequester {
    public interface OnGranted { void invoke(MultiplePermissionsRequester requester); }
    public interface OnDenied { void invoke(MultiplePermissionsRequester requester, Map<String, Boolean> result); }
    public interface OnPermanentlyDenied { void invoke(MultiplePermissionsRequester requester, Map<String, Boolean> result, boolean permanentlyDenied); }

    private final AppCompatActivity activity;
    private final String[] permissions;
    private final ActivityResultLauncher<String[]> launcher;
    private OnGranted onGranted;
    private OnDenied onDenied;
    private OnDenied onRationale;
    private OnPermanentlyDenied onPermanentlyDenied;

    /** Must be built before the activity is started (it registers for the activity's result). */
    public MultiplePermissionsRequester(AppCompatActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);
    }

    public MultiplePermissionsRequester onGranted(OnGranted action) { onGranted = action; return this; }

    public MultiplePermissionsRequester onDenied(OnDenied action) { onDenied = action; return this; }

    public MultiplePermissionsRequester onRationale(OnDenied action) { onRationale = action; return this; }

    public MultiplePermissionsRequester onPermanentlyDenied(OnPermanentlyDenied action) { onPermanentlyDenied = action; return this; }

    /** Asks for the permissions; calls back at once when all are granted already. */
    public void request() {
        launcher.launch(permissions);
    }

    private void onResult(Map<String, Boolean> result) {
        if (!result.containsValue(false)) {
            if (onGranted != null) onGranted.invoke(this);
            return;
        }
        boolean rationale = false;
        for (Map.Entry<String, Boolean> e : result.entrySet())
            rationale |= !e.getValue() && activity.shouldShowRequestPermissionRationale(e.getKey());
        if (onDenied != null) onDenied.invoke(this, result);
        if (rationale) {
            if (onRationale != null) onRationale.invoke(this, result);
        } else if (onPermanentlyDenied != null) onPermanentlyDenied.invoke(this, result, true);
    }

    /** Rationale dialog: its button asks again. */
    public void showRationale(int titleRes, int messageRes, int positiveRes) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(positiveRes, (d, w) -> request()).show();
    }

    /** Permanently denied: the positive button opens the app's settings screen. */
    public void showOpenSettingsDialog(int titleRes, int messageRes, int positiveRes, int negativeRes) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(positiveRes, (d, w) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(negativeRes, null).show();
    }
}
