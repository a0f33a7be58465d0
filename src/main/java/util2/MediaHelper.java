/*
 * Static helpers for an Android media editor. They cover device and permission checks, toasts and
 * crash logging, duration and number formatting, a short recent-items list kept in PrefsStore, and
 * a chooser that hands an intent to an external activity. They also build app storage folders, run
 * MediaStore lookups and read image or video dimensions. openWithExternalApp either relaunches a
 * remembered app directly or shows the chooser. A tap on a chooser entry, forwarded through
 * onAppSelected, reaches launchChosenApp. Both methods share the preference key "action,dataType"
 * that remembers the chosen package. Every folder getter builds on getAppDir. Media type 86 picks
 * the image preference key and folder, and 87 picks the video ones.
 */
package util2;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.blur.model.BlurConstants;
import app.blur.model.MediaColumns;
import app.blur.model.MediaItem;
import app.blur.model.MediaStreamInfo;

import com.briderio.blurimagevideo.BlurEditorApplication;
import com.briderio.blurimagevideo.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaHelper {

    /**
     * Any device_type string other than "PHONE", compared without case, counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        String type = context.getResources().getString(R.string.device_type);
        return !type.equalsIgnoreCase("PHONE");
    }

    /**
     * Returns true only when setDataSource accepts the path. Each success increments a counter
     * kept in PrefsStore, and that counter is included in the Crashlytics message when a path
     * fails. The retriever is released in the finally block on both paths. The outer catch
     * swallows anything else, so the result stays false if the preference read fails.
     */
    public static boolean isMetaDataRetrieverSupported(String path) {
        boolean isSupported = false;
        try {

            int totalIsMetaDataRetrieverSupportedCalls = (int) PrefsStore.getValue("PreferenceTotalIsMetaDataRetrieverSupported", 0);

            MediaMetadataRetriever m = new MediaMetadataRetriever();
            try {
                m.setDataSource(path);
                totalIsMetaDataRetrieverSupportedCalls++;
                PrefsStore.putValue("PreferenceTotalIsMetaDataRetrieverSupported", totalIsMetaDataRetrieverSupportedCalls);
                isSupported = true;
            } catch (RuntimeException e) {
                logException(new Exception("MediaMetadataRetriever Not Supported Path=" + path + " Exception=" + e.getMessage() + " totalIsMetaDataRetrieverSupportedCalls=" + totalIsMetaDataRetrieverSupportedCalls));
            } finally {
                m.release();
            }
        } catch (Exception ex) {
        }
        return isSupported;
    }


    /**
     * Cancels the previous toast on the calling thread, so only the newest message stays visible.
     * It then creates and shows the new one on the main thread. duration is handed straight to
     * Toast.makeText, so it should be Toast.LENGTH_SHORT or LENGTH_LONG. The call returns without
     * showing anything when the application instance is not set.
     */
    public static void showToast(final String message, final int snackbarType, final int duration) {
        if (BlurEditorApplication.getInstance() == null) return;
        if (BlurEditorApplication.getInstance().toast != null) {
            BlurEditorApplication.getInstance().toast.cancel();
        }
        BlurEditorApplication.runOnMainThread(() -> {
            BlurEditorApplication.getInstance().toast = Toast.makeText(BlurEditorApplication.getInstance(), message, duration);
            BlurEditorApplication.getInstance().toast.show();
        });
    }


    /**
     * Exceptions thrown by Crashlytics itself are swallowed, so logging cannot interrupt the
     * caller.
     */
    public static void logException(Exception e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
        }
    }

    public static void logMessage(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception ex) {
        }
    }

    /**
     * item is the index of the tapped entry in apps. When the checkbox is ticked, the package is
     * stored under "action,dataType", and openWithExternalApp reads it there to skip the chooser
     * next time. A caller-supplied intent is reused, but its action, type, data and component are
     * overwritten.
     */
    private static void launchChosenApp(final CheckBox b, String action, String dataType, final AppEntry[] apps, @Nullable Intent intent, Uri contentUri, @Nullable final Runnable Warning, ActivityResultLauncher launcher, final Context context, final String errorMessage, DialogInterface dialog, int item) {
        final String lastAppKey = action + "," + dataType;
        if (b.isChecked()) PrefsStore.putValue(lastAppKey, apps[item].packageName);

        dialog.dismiss();

        if (intent == null) {
            intent = new Intent();
        }

        intent.setAction(action);
        if (dataType.length() > 0) intent.setType(dataType);

        if (contentUri != null) {
            intent.setData(contentUri);
        }

        intent.setClassName(apps[item].packageName, apps[item].activityName);
        // setFlags replaces any flags already on a caller-supplied intent, leaving only the
        // read-permission grant for contentUri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Warning != null) Warning.run();

        try {
            PremiumFacade.initPremium();
            if (launcher == null) {
                context.startActivity(intent);
            } else {
                launcher.launch(intent);
            }
            // Saved as "package,activity,label". getLastThirdPartyAppName returns the label only
            // when splitting on commas gives exactly three parts.
            PrefsStore.putValue("PreferenceLast3rdPartyAppUsedForMediaSelection", apps[item].packageName + "," + apps[item].activityName + "," + apps[item].label);
        } catch (ActivityNotFoundException e) {
            // errorMessage is a format string that receives the app label. An empty string
            // suppresses the alert. Pressing OK clears the remembered package, so the chooser
            // appears again on the next call.
            if (errorMessage.length() > 0) {
                DialogUtils.showAlertWithCallback(context, "", String.format(errorMessage, apps[item].label), context.getString(R.string.all_ok), () -> PrefsStore.putValue(lastAppKey, ""));
            }
        } catch (SecurityException e) {
            if (errorMessage.length() > 0) {
                DialogUtils.showAlertWithCallback(context, "", String.format(errorMessage, apps[item].label), context.getString(R.string.all_ok), () -> PrefsStore.putValue(lastAppKey, ""));
            }
        }
    }


    /**
     * Splits the milliseconds into hours, minutes and seconds, dropping leftover milliseconds. For
     * example, 3725000 ms gives 1 h and 125000 ms left over, which is 2 min and 5 s, so
     * "01:02:05". 65000 ms has no hours, so it becomes "01:05". Negative input returns "00".
     */
    public static String formatDuration(long durationMs) {
        if (durationMs < 0) {
            return "00";
        }

        long hours = TimeUnit.MILLISECONDS.toHours(durationMs);

        long millisMinusHours = durationMs - TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisMinusHours);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisMinusHours - TimeUnit.MINUTES.toMillis(minutes));

        String timeString;

        if (hours > 0) {
            timeString = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeString = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }

        return timeString;
    }


    /**
     * Divides as a double, rounds half up with Math.round, then scales back. For value 17 and
     * multipleOf 5, 3.4 rounds to 3, giving 15. Value 18 gives 3.6, then 4, then 20. Value 25 with
     * multipleOf 10 gives 2.5, then 3, then 30. A multipleOf of 0 yields 0.
     */
    public static long roundToMultiple(long value, long multipleOf) {
        return Math.round((double) value / (multipleOf * 1.0d)) * multipleOf;
    }


    /**
     * Euclid's algorithm, recursing on (b, a % b) until b is 0. For gcd(1920, 1080) the steps are
     * (1080, 840), (840, 240), (240, 120) and (120, 0), so the result is 120. gcd(0, 0) is 0, and
     * negative input can give a negative result because % keeps the sign.
     */
    public static int gcd(int a, int b) {
        if (b == 0) {
            return a;
        }
        return gcd(b, a % b);
    }

    /**
     * Keeps a most-recent-first list of at most three items per media type, matched by
     * contentPath. Starting from [A,B,C], adding B moves it to the front: [B,A,C]. Adding a new D
     * gives [D,B,A,C], which is trimmed to [D,B,A]. Items with a missing path, and types other
     * than 86 and 87, are ignored.
     */
    public static <T extends MediaItem> void addRecentItem(final int itemType, @Nullable T item) {
        if (item == null || item.contentPath == null || item.contentPath.length() == 0) {
            return;
        }

        if (itemType != 86 && itemType != 87) {
            return;
        }

        String SharedPreferenceName = "PreferenceRecentImages";
        if (itemType == 87) {
            SharedPreferenceName = "PreferenceRecentVideos";
        }

        ArrayList<MediaItem> items = PrefsStore.loadList(SharedPreferenceName);

        boolean isItemFound = false;

        if (items != null) {
            int index = -1;
            // If the comparison throws, for example on a stored item with a null contentPath, the
            // item is treated as not found and added as new.
            try {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).contentPath.equals(item.contentPath)) {
                        index = i;
                        break;
                    }
                }
            } catch (Exception e) {
                index = -1;
            }

            if (index > -1) {
                isItemFound = true;
                if (index > 0) {
                    final MediaItem itemToMove = items.get(index);
                    items.remove(index);
                    items.add(0, itemToMove);
                }
            }
        } else {
            items = new ArrayList<>();
        }

        if (!isItemFound) {
            items.add(0, item);
        }

        // Only one entry is dropped per call. The size cap holds because each call adds at most
        // one item.
        if (items.size() > 3) {
            items.remove(items.size() - 1);
        }

        PrefsStore.saveList(SharedPreferenceName, items);
    }


    /**
     * One chooser row. toString returns the label so the ArrayAdapter's default text view shows
     * it. Package and activity names identify the component that launchChosenApp starts.
     */
    public static class AppEntry {
        public final String label;
        final Drawable icon;
        final String packageName;
        final String activityName;

        AppEntry(String l, Drawable i, String p, String a) {
            label = l;
            icon = i;
            packageName = p;
            activityName = a;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Public entry point that passes every argument unchanged to the private launchChosenApp.
     */
    public static void onAppSelected(final CheckBox b, String action, String dataType, final AppEntry[] apps, @Nullable Intent intent, Uri contentUri, @Nullable final Runnable Warning, ActivityResultLauncher launcher, final Context context, final String errorMessage, DialogInterface dialog, int item) {
        launchChosenApp(b, action, dataType, apps, intent, contentUri, Warning, launcher, context, errorMessage, dialog, item);
    }


    /**
     * Finds activities that can handle the action and type. If one belongs to the package
     * remembered under "action,dataType", that app is launched at once and the method returns.
     * Otherwise every match is listed in a dialog with a remember checkbox. When no activity
     * matches, ActivityNotFoundException is thrown and the caller must catch it.
     */
    public static void openWithExternalApp(Context context, String action, @Nullable Uri contentUri, String dataType, String title, ActivityResultLauncher<Intent> launcher, @Nullable final Runnable Warning, String errorMessage, @Nullable Intent intent) {
        final String lastAppKey = action + "," + dataType;
        String lastAppName = PrefsStore.getValue(lastAppKey, "").toString();

        Intent targetIntent = new Intent(action);
        if (dataType.length() > 0) targetIntent.setType(dataType);

        if (contentUri != null) {
            targetIntent.setData(contentUri);
        }

        final PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the results to activities that declare CATEGORY_DEFAULT, which
        // are the ones an implicit startActivity could reach.
        List<ResolveInfo> matches = pm.queryIntentActivities(targetIntent, PackageManager.MATCH_DEFAULT_ONLY);


        if (matches.size() > 0) {
            final ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
            for (ResolveInfo ri : matches) {
                // Only the first comma-separated part is compared, so the stored value may carry
                // more than a package name.
                if (lastAppName.length() > 0 && ri.activityInfo.packageName.equalsIgnoreCase(lastAppName.split(",")[0])) {

                    Intent launchIntent;
                    if (intent == null) {
                        launchIntent = new Intent();
                    } else {
                        launchIntent = intent;
                    }

                    launchIntent.setAction(action);
                    if (dataType.length() > 0) launchIntent.setType(dataType);

                    if (contentUri != null) {
                        launchIntent.setData(contentUri);
                    }

                    launchIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                    launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Warning != null) Warning.run();

                    // When the direct launch fails, an alert is shown and the loop continues. The
                    // remembered app is then added as an ordinary entry and the chooser still
                    // opens.
                    try {
                        PremiumFacade.initPremium();
                        if (launcher == null) {
                            context.startActivity(launchIntent);
                        } else {
                            launcher.launch(launchIntent);
                        }
                        PrefsStore.putValue("PreferenceLast3rdPartyAppUsedForMediaSelection", ri.activityInfo.packageName + "," + ri.activityInfo.name + "," + ri.loadLabel(pm));
                        return;

                    } catch (ActivityNotFoundException e) {
                        if (errorMessage.length() > 0) {
                            DialogUtils.showAlertWithCallback(context, "", String.format(errorMessage, ri.loadLabel(pm)), context.getString(R.string.all_ok), () -> PrefsStore.putValue(lastAppKey, ""));
                        }
                    } catch (SecurityException e) {
                        if (errorMessage.length() > 0) {
                            DialogUtils.showAlertWithCallback(context, "", String.format(errorMessage, ri.loadLabel(pm)), context.getString(R.string.all_ok), () -> PrefsStore.putValue(lastAppKey, ""));
                        }
                    }
                }

                String PackageName = ri.activityInfo.packageName;
                String ActivityName = ri.activityInfo.name;
                String Label;
                // The app's own package is listed under its app_name string. Other packages
                // sharing its prefix are skipped entirely.
                if (PackageName.equals("com.briderio.blurimagevideo")) {
                    Label = context.getString(R.string.app_name);
                } else {
                    if (PackageName.startsWith("com.briderio")) continue;
                    Label = ri.loadLabel(pm).toString();
                }
                Drawable Icon = ri.loadIcon(pm);
                entries.add(new AppEntry(Label, Icon, PackageName, ActivityName));
            }

            final AppEntry[] apps = entries.toArray(new AppEntry[entries.size()]);

            ListAdapter adapter = new ArrayAdapter<AppEntry>(context, android.R.layout.select_dialog_item, android.R.id.text1, apps) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // creates view
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(android.R.id.text1);
                    // put the image on the text view
                    int MaxDrawableWidthInDp = 50; // in dp (change as u need)
                    int MaxDrawableWidth;
                    float scale = context.getResources().getDisplayMetrics().density;
                    // Icon side is 50 dp times the display density, halved. At density 3.0 this is
                    // 75 px. The text gap works the same way: 20 × 3.0 × 0.5 gives 30 px.
                    MaxDrawableWidth = (int) ((MaxDrawableWidthInDp * scale) * 0.5f);
                    // setCompoundDrawables uses the drawable's current bounds, so bounds must be
                    // set first or the icon would not show at the intended size.
                    apps[position].icon.setBounds(0, 0, MaxDrawableWidth, MaxDrawableWidth);
                    textView.setCompoundDrawables(apps[position].icon, null, null, null);
                    float padding = 20;// padding between the image and the text
                    int paddingOfTextView = (int) (padding * scale * 0.5f);
                    textView.setCompoundDrawablePadding(paddingOfTextView);
                    return view;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            // The checkbox is the dialog's custom view. launchChosenApp reads its state to decide
            // whether to remember the choice.
            final CheckBox b = new CheckBox(context);
            b.setText(R.string.all_use_same_application);
            builder.setView(b);

            // The listener receives every argument launchChosenApp needs except the dialog and the
            // tapped index.
            builder.setAdapter(adapter, new DialogActionListener(b, action, dataType, apps, intent, contentUri, Warning, launcher, context, errorMessage));

            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            throw new ActivityNotFoundException();
        }
    }

    /**
     * Check if all the provided permissions has been granted
     *
     * @param context the context
     * @param permissions the permissions
     *
     * @return true if all permissions are granted
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true below API 23, when context or permissions is null, and for an empty
        // permission list. Otherwise it returns false at the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appends the message and a newline to debug_log.file inside getAppDir, creating the file when
     * missing. I/O errors are only printed, never thrown.
     */
    public static void writeDebugLog(final String message) {
        File logFile = new File(getAppDir(), "debug_log.file");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(message);
            buf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void bringViewToFront(View v) {
        v.bringToFront();
    }

    // Scans the given files; paths the scanner could not add are broadcast for a rescan
    public static void scanMediaFiles(final Context context, String[] paths) {
        // A null MIME type array lets the scanner infer types from the file extensions.
        // onScanCompleted runs once per path.
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri == null) {
                    try {
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        scanIntent.setData(Uri.fromFile(new File(path)));
                        context.sendBroadcast(scanIntent);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * The folder is created on demand. The mkdirs result is ignored, so the path is returned even
     * if creation failed.
     */
    private static String getImagesDir() {
        File dir = new File(getAppDir() + File.separator + "Images");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Looks up the row whose data column equals the file's absolute path and returns the content
     * URI with that row id appended. When no row exists and the file is on disk, a row holding
     * only the data column is inserted and its URI returned. Returns null when the file is missing
     * or the insert yields null.
     */
    @Nullable
    public static Uri findOrInsertMediaUri(Context context, final int mediaType, final File file) {
        String path = file.getAbsolutePath();
        MediaColumns mediaColumns = new MediaColumns(mediaType);
        Uri mediaContentUri = mediaColumns.getContentUri();
        Cursor c;
        c = context.getContentResolver().query(
                mediaContentUri,
                new String[]{mediaColumns.getIdColumn()},
                mediaColumns.getDataColumn() + "=? ",
                new String[]{path}, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(mediaColumns.getIdColumn()));

            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return Uri.withAppendedPath(mediaColumns.getContentUri(), String.valueOf(id));
        } else {
            if (c != null) c.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(mediaColumns.getDataColumn(), path);
                return context.getContentResolver().insert(mediaColumns.getContentUri(), values);
            } else {
                return null;
            }
        }
    }


    /**
     * Scales a length by the larger of the two screen dimensions.
     *
     * @param screenWidth  the screen width.
     * @param screenHeight the screen height.
     * @param length       the length to scale.
     * @return the scaled length.
     */
    public static int scaleBySreenSize(final int screenWidth, final int screenHeight, final int length) {
        // Multiplies length by a factor chosen from the larger screen side. 1920x1080 uses 1920,
        // which is above 1600, so ×14. 1280x720 uses 1280, so ×8. Exactly 1600 falls to the ≥1400
        // branch, ×10. Below 400 the factor is 1.8, truncated, so 5 becomes 9.
        int currentScreenSize = Math.max(screenWidth, screenHeight);
        if (currentScreenSize > 1600) {
            return length * 14;
        } else if (currentScreenSize >= 1400) {
            return length * 10;
        } else if (currentScreenSize >= 1200) {
            return length * 8;
        } else if (currentScreenSize >= 1000) {
            return length * 7;
        } else if (currentScreenSize >= 800) {
            return length * 5;
        } else if (currentScreenSize >= 600) {
            return length * 4;
        } else if (currentScreenSize >= 400) {
            return length * 3;
        } else {
            return (int) (length * 1.8);
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Locale getUsLocale() {
        return Locale.US;
    }

    /**
     * From scopedStorageSdk upward the base is the app's internal files folder. Below it, the base
     * is the external storage root. The "Blur Media" folder is created on demand. Returns "" when
     * the application instance is not yet set on newer SDKs.
     */
    public static String getAppDir() {
        File baseDIR;
        if (Build.VERSION.SDK_INT >= BlurConstants.scopedStorageSdk()) {
            if (BlurEditorApplication.getInstance() != null)
                baseDIR = BlurEditorApplication.getInstance().getFilesDir();
            else
                return "";
        } else baseDIR = Environment.getExternalStorageDirectory();
        File dir = new File(baseDIR.getAbsolutePath() + File.separator + "Blur Media");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
    private static String getVideosDir() {
        File dir = new File(getAppDir() + File.separator + "Videos");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Only 86 selects the images folder. Every other value, including 87, selects the videos
     * folder.
     */
    public static String getMediaDir(int mediaType) {
        if (mediaType == 86) return getImagesDir();
        return getVideosDir();
    }

    /**
     * A label containing a comma splits into more than three parts, so "" is returned in that
     * case.
     */
    public static String getLastThirdPartyAppName() {
        String lastUsedApp = (String) PrefsStore.getValue("PreferenceLast3rdPartyAppUsedForMediaSelection", "");
        logMessage("GetLast3rdPartMediaSelectionAppName:" + lastUsedApp);
        if (lastUsedApp.length() > 0 && lastUsedApp.split(",").length == 3) {
            return lastUsedApp.split(",")[2];
        } else {
            return "";
        }
    }

    /**
     * Input is trimmed before parsing, so " 42 " counts as an integer. Null input throws
     * NullPointerException, which is not caught.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and "1.5f".
     */
    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Sets only the right margin under right-to-left layout and only the left margin otherwise,
     * leaving the other side unchanged.
     */
    public static void setStartMargin(Context context, ViewGroup.MarginLayoutParams lp, int Margin)
    {
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            lp.rightMargin = Margin;
        } else {
            lp.leftMargin = Margin;
        }
    }

    public static boolean isRightToLeft(Context context)
    {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Uses the same MATCH_DEFAULT_ONLY query as openWithExternalApp, so a true result means an
     * implicit start can find a target.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static String getShotsDir() {
        File dir = new File(getAppDir() + File.separator + "Shots");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getGarbageDir() {
        File dir = new File(getAppDir() + File.separator + ".garbage");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * From API 31, PendingIntents must state their mutability. Below it, 0 is returned so the
     * result can always be OR-ed into other flags.
     */
    public static int getImmutableFlag() {
        int extraFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            extraFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        return extraFlags;
    }

    public static int getMutableFlag() {
        int extraFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            extraFlags = PendingIntent.FLAG_MUTABLE;
        }
        return extraFlags;
    }

    /**
     * The view supplies the window token, so it must be attached to the window that holds the
     * focused input. Nothing happens if the service is unavailable.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Removes the first element equal to element and returns a new array of the same component
     * type, one shorter. For [a,b,c] removing b, index is 1: a is copied, then one element
     * starting at c fills index 1, giving [a,c]. When there is no match, or the array is empty,
     * the same array is returned. A null entry throws on equals.
     */
    public static <T> T[] removeElement(T[] array, Object element) {
        int index = -1;
        if (array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (array[i].equals(element)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                Object[] newArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
                if (newArray.length > 0) {
                    System.arraycopy(array, 0, newArray, 0, index);

                    System.arraycopy(array, index + 1, newArray, index, newArray.length - index);
                }
                return (T[]) newArray;
            } else {
                return array;
            }
        } else {
            return array;
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. For example, 10 dp at 480 dpi gives 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Decodes only the bounds, so no pixels are loaded. A failed decode leaves the sizes at -1 and
     * returns null without any fallback. Only a thrown exception falls back to
     * MediaUtils.probeMetadata. The result is written as "WxH", for example "1920x1080".
     */
    public static MediaItem readImageResolution(Context context, MediaItem ci) {
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ci.contentPath, bitmapOptions);
            int imageWidth = bitmapOptions.outWidth;
            int imageHeight = bitmapOptions.outHeight;
            if (imageWidth == -1 || imageHeight == -1) {
                return null;
            } else {
                ci.resolutionText = String.format("%sx%s", imageWidth, imageHeight);
                ci.setResolution(ci.resolutionText);
                return ci;
            }
        } catch (Exception exNormal) {
            try {
                MediaStreamInfo mi = MediaUtils.probeMetadata(ci.contentPath);
                ci.resolutionText = String.format("%sx%s", mi.videoResolution.width, mi.videoResolution.height);
                ci.setResolution(ci.resolutionText);
                return ci;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Duration is read from the retriever only when the item has none yet. Missing width or height
     * returns null immediately. A missing rotation or bitrate makes parseInt throw, which routes
     * to the probe fallback, and so does a duration still at zero or below.
     */
    public static MediaItem readVideoMetadata(Context context, MediaItem ci) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(ci.contentPath);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (ci.durationMillis <= 0) {
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (time != null) {
                    // The duration key holds whole milliseconds as text, for example "12500". A
                    // value at zero or below leaves durationMillis unchanged.
                    long timeInMilliseconds = Integer.parseInt(time);
                    if (timeInMilliseconds > 0) {
                        ci.durationMillis = timeInMilliseconds;
                    }
                }
            }

            if (width == null || height == null) {
                retriever.release();
                return null;
            }

            ci.resolutionText = String.format("%sx%s", width, height);
            ci.setResolution(ci.resolutionText);
            ci.rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            ci.bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            ci.codec = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            retriever.release();

            if (ci.durationMillis <= 0) {
                throw new Exception("Use ffmpeg to determine Duration");
            }

        } catch (Exception exNormal) {
            logException(exNormal);
            try {
                retriever.release();
                // The fallback sets resolution, rotation and duration only. videoDuration is in
                // seconds, so 12.5 becomes 12500 ms. Bitrate and codec keep whatever the first
                // attempt set. Any failure here logs the error and returns null.
                MediaStreamInfo mi = MediaUtils.probeMetadata(ci.contentPath);
                ci.resolutionText = String.format("%sx%s", mi.videoResolution.width, mi.videoResolution.height);
                ci.setResolution(ci.resolutionText);
                ci.rotation = mi.rotation;
                ci.durationMillis = (long) (mi.videoDuration * 1000);
            } catch (Exception ex) {
                logException(ex);
                return null;
            }

        }
        return ci;
    }
}
