/*
 * Shows the progress and the result of one blur job that MediaProcessingService runs on an
 * EditingMedia, read from the intent or from saved state. onCreate sends the job through
 * startProcessing. The service answers through a PendingIntent into onActivityResult, which only
 * records each reply in lastResult and state. onPostResume then decodes lastResult to move the
 * progress bar, show an error dialog or call showResult. state and jobEnqueued are saved in
 * onSaveInstanceState, so a recreated screen neither sends the job twice nor loses a finished
 * result. Preview and share work only once the progress bar reaches 100.
 */
package com.briderio.blurimagevideo.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briderio.blurimagevideo.R;
import com.zipoapps.permissions.PermissionRequester;
import com.briderio.blurimagevideo.services.MediaProcessingService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

import com.bumptech.glide.load.DataSource;

import app.blur.model.BaseTask;
import app.blur.model.BlurConstants;
import app.blur.model.EditingMedia;
import app.blur.model.MediaConstants;
import app.blur.model.MediaFile;

import com.bumptech.glide.request.target.Target;

import util2.BaseActivity;
import util2.DialogUtils;
import util2.MediaHelper;
import util2.NotificationHelper;
import util2.PremiumFacade;
import util2.PrefsStore;

public class MediaProcessingActivity extends BaseActivity {
    /**
     * Stays Paused until a status reply marks the job Started. While Paused, the stop dialog
     * closes the screen directly instead of broadcasting a stop.
     */
    private ProcessingState state = ProcessingState.Paused;
    /** Set once the job is sent, so a screen restored before its first reply does not send it again. */
    private boolean jobEnqueued = false;
    /**
     * The job description. outputPath is replaced by the resolved absolute path before sending,
     * and by the path from the success reply in showResult.
     */
    private EditingMedia editorData = null;
    /**
     * Counts replies whose progress is 0. Every tenth one updates the initializing text with
     * ticks/10, so the 30th zero reply shows 3.
     */
    private int progressTicks;
    private NotificationHelper notifications;
    /**
     * Created with the activity and only requested in onCreate, on Android 13 and later.
     */
    private final PermissionRequester notificationPermission = NotificationHelper.createPermissionRequest(this);
    /**
     * Holds the latest reply in encoded form: "success@c…", "error@code@text",
     * "errorpostsample@code", a progress number, "conversion_stopped" or detection-progress text.
     * onPostResume empties it after errors and plain progress numbers.
     */
    private String lastResult;
    private ProgressBar progressBar;
    private ImageView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_processing_activity);
        // Non-premium users on phones are locked to portrait, while tablets and premium users keep
        // free rotation.
        if (!PremiumFacade.isPremiumUser() && !MediaHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        previewView = findViewById(R.id.ivPreview);
        progressBar = findViewById(R.id.progressBarPreview);

        if (savedInstanceState != null) {
            // The state is stored as an enum ordinal, so reordering ProcessingState would restore
            // the wrong state.
            if (savedInstanceState.containsKey("serviceState"))
                state = ProcessingState.values()[savedInstanceState.getInt("serviceState")];
            jobEnqueued = savedInstanceState.getBoolean("jobEnqueued");
            if (savedInstanceState.containsKey("IntentData_Blur_Editor")) {
                editorData = (EditingMedia) savedInstanceState.getSerializable("IntentData_Blur_Editor");
                // showResult stores the result uri's string in thumbnailPath. Here it becomes
                // editorData.uri again, so a restored finished screen can still preview and share
                // it.
                if (editorData.thumbnailPath != null)
                    editorData.uri = Uri.parse(editorData.thumbnailPath);
            } else
                editorData = (EditingMedia) getIntent().getSerializableExtra("IntentData_Blur_Editor");
        } else
            editorData = (EditingMedia) getIntent().getSerializableExtra("IntentData_Blur_Editor");

        notifications = new NotificationHelper(this);
        // The progress and done notifications need the permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notificationPermission.request();
        // Built from the requested output path. resolveFile gives the file the job will write,
        // which is used both for the path sent and for the existing-file check.
        MediaFile mediaFile = new MediaFile(editorData.outputPath);

        // Only a Paused screen whose job was not yet sent starts it. A restored Started screen, or
        // one whose job was sent, keeps waiting for replies, and a restored Finished screen only
        // redraws the completion UI.
        if (state == ProcessingState.Paused && !jobEnqueued) {
            editorData.outputPath = mediaFile.resolveFile().getAbsolutePath();
            // Below the scoped-storage SDK level, an existing output file with no remembered
            // choice triggers a question: overwrite or save as new. Each button stores its own
            // code under PreferenceOverwriteOrSaveAsNew and then starts the job; in every other
            // case the job starts at once.
            if (Build.VERSION.SDK_INT < BlurConstants.scopedStorageSdk() && mediaFile.resolveFile().exists() &&
                    !(boolean) PrefsStore.getValue("PreferenceRemembered", false)) {
                DialogUtils.showOptionsDialog(MediaProcessingActivity.this, getString(R.string.all_overwrite),
                        getString(R.string.message_overwrite), getString(R.string.all_overwrite), getString(R.string.all_save_as_new),
                        "", new BaseTask() {
                            @Override
                            public void run() {
                                PrefsStore.putValue("PreferenceRemembered", listener);
                                PrefsStore.putValue("PreferenceOverwriteOrSaveAsNew", 625);
                                startProcessing();
                            }
                        }, new BaseTask() {
                            @Override
                            public void run() {
                                PrefsStore.putValue("PreferenceRemembered", listener);
                                PrefsStore.putValue("PreferenceOverwriteOrSaveAsNew", 627);
                                startProcessing();
                            }
                        }, null, false);
            } else
                startProcessing();
        } else if (state == ProcessingState.Finished) {
            ((ProgressBar) findViewById(R.id.prgb)).setProgress(100);
            // A restored finished screen only rebuilds the completion UI: a full bar, Done in
            // place of back, and the watch-and-share row.
            findViewById(R.id.btn_back).setVisibility(View.GONE);
            findViewById(R.id.btn_done).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_watch_and_share).setVisibility(View.VISIBLE);
            // outputPath here is the path showResult took from the success reply and saved with
            // editorData.
            MediaFile file = new MediaFile(editorData.outputPath);
            ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.message_media_processing_complete), file.getDisplayName()));

            findViewById(R.id.btn_done).setOnClickListener(this::onFinishedDoneClicked);
        }
    }

    /**
     * The service answers through this PendingIntent, so its replies arrive in onActivityResult
     * under the request code RESULT_REQUEST_CODE.
     */
    private void startProcessing() {
        // The PendingIntent wraps an empty Intent, so the extras read in onActivityResult, such as
        // RESULT and result_code, arrive as fill-in data from the sender.
        PendingIntent pendingResult = createPendingResult(
                MediaProcessingService.RESULT_REQUEST_CODE, new Intent(), MediaHelper.getMutableFlag());
        Intent intent = new Intent(this, MediaProcessingService.class);
        intent.putExtra("IntentData_Blur_Editor", editorData);
        intent.putExtra("pending_result", pendingResult);
        MediaProcessingService.enqueueWork(this, intent);
        // Set right after enqueueing, so onSaveInstanceState records it and a recreated screen
        // skips startProcessing.
        jobEnqueued = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("serviceState", state.ordinal());
        savedInstanceState.putBoolean("jobEnqueued", jobEnqueued);
        // Saving editorData keeps the resolved outputPath and any thumbnailPath, and onCreate
        // prefers this copy over the launching intent.
        savedInstanceState.putSerializable("IntentData_Blur_Editor", editorData);
    }

    private void onBackClicked(View view) {
        showStopDialog();
    }

    private void onFinishedDoneClicked(View view) {
        notifications.cancelNotification(BlurConstants.completionNotificationId);
        finish();
    }

    /**
     * Yes cancels the completion notification. If the job was not yet reported started, temp files
     * are deleted and the screen closes with RESULT_CANCELED. Otherwise state becomes Aborted and
     * a stop broadcast is sent, and the screen stays open until onPostResume sees
     * "conversion_stopped".
     */
    private void showStopDialog() {
        DialogUtils.showOptionsDialog(MediaProcessingActivity.this, getString(R.string.message_stop_media_process_title),
                getString(R.string.message_stop_media_processing), getString(R.string.all_yes), getString(R.string.all_no),
                "", new BaseTask() {
                    @Override
                    public void run() {
                        notifications.cancelNotification(BlurConstants.completionNotificationId);
                        if (state == ProcessingState.Paused) {
                            clearTempFiles();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        } else {
                            state = ProcessingState.Aborted;
                            Log.i("MyATest", "sendBroadcast ");
                            sendBroadcast(new Intent("com.briderio.blurimagevideo.stopvideoprocessing"));
                        }
                    }
                }, null, null, false);
    }

    private void clearTempFiles() {
        // Deletes the entries directly inside MediaHelper.getGarbageDir(). File.delete removes a
        // subfolder only when it is empty, and failed deletes are not reported.
        File tmpDir = new File(MediaHelper.getGarbageDir());
        if (tmpDir.exists() && tmpDir.isDirectory()) {
            try {
                File[] files = tmpDir.listFiles();
                for (File f : files)
                    f.delete();
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    protected void handleBackPressed() {
        // After a finished or failed job, back closes the screen at once; during processing it
        // asks through the stop dialog.
        if (state == ProcessingState.Finished) {
            notifications.cancelNotification(BlurConstants.completionNotificationId);
            finish();
        } else
            showStopDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each reply is only recorded here, and the screen is updated in onPostResume. Result
        // codes: 0 is success, 1 an error with code and text, 5 and 6 error codes, 2 progress, 3
        // status text.
        if (requestCode == MediaProcessingService.RESULT_REQUEST_CODE) {
            if (resultCode == 0) {
                state = ProcessingState.Finished;
                // Example: RESULT "A||##B||##C" is stored as "success@cA||##B||##C", the layout
                // that showResult splits.
                lastResult = "success@c" + data.getStringExtra("RESULT");
            } else if (resultCode == 1) {
                // Example: code 12 with text "x" gives "error@12@x", which onPostResume reads as
                // type 12; without a code it is "error@0@x", the generic message.
                lastResult = "error@" + data.getIntExtra("result_code", 0) + "@" + data.getStringExtra("RESULT");
            } else if (resultCode == 5) {
                // With result_code 7 this gives "errorpostsample@7", and onPostResume reads type
                // 7. Without it the text is "errorpostsample@"; its split drops the empty tail, so
                // the type is 0 and the generic message appears.
                lastResult = "errorpostsample@" + (data.hasExtra("result_code") ? data.getIntExtra("result_code", 0) : "");
            } else if (resultCode == 6) {
                // Example: code 9 gives "error@9", which is read as type 9.
                lastResult = "error@" + data.getIntExtra("result_code", 0);
            } else if (resultCode == 2) {
                // Progress after Finished is ignored, so a late progress reply cannot overwrite
                // the success text before onPostResume shows it. Example: 42.7 becomes "42.7",
                // shown as 42 on the bar.
                if (state != ProcessingState.Finished)
                    lastResult = String.valueOf(data.getDoubleExtra("RESULT", 0));
            } else if (resultCode == 3) {
                lastResult = data.getStringExtra("RESULT");
                // The start notice sets state to Started and the text to "0", so it counts as one
                // zero-progress tick. Detection-progress text also marks Started and is kept for
                // onPostResume to parse. Any other text, such as "conversion_stopped", passes
                // through unchanged.
                if (lastResult.equals("conversion_started")) {
                    state = ProcessingState.Started;
                    lastResult = "0";
                } else if (lastResult.contains("open_cv_object_detection_progress"))
                    state = ProcessingState.Started;
            }
        }
    }

    /**
     * Expects "success@c" followed by three parts separated by "||##": a code, the output path and
     * a fallback file name. A code starting with "!a@" carries the result uri, which becomes the
     * preview source and thumbnailPath. The method then shows Done, loads the preview, counts the
     * conversion, clears the matching draft and deletes temp files.
     */
    private void showResult(String result) {
        ((ProgressBar) findViewById(R.id.prgb)).setProgress(100);
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        findViewById(R.id.btn_done).setVisibility(View.VISIBLE);

        // The separator is escaped because | means alternation in a regex. Example:
        // "success@c!a@U||##/p/out.mp4||##out.mp4" splits into "success@c!a@U", "/p/out.mp4" and
        // "out.mp4", so code is "!a@U" and the uri is U.
        String[] splitResult = result.split("\\|\\|##");
        String code = splitResult[0].replace("success@c", "");
        // The reply must have at least two parts, or this index throws.
        String originalPath = splitResult[1];
        String fileName;

        if (code.startsWith("!a@")) {
            editorData.uri = Uri.parse(code.replace("!a@", ""));
            editorData.thumbnailPath = editorData.uri.toString();
        }

        try {
            // The display name comes from the source media's contentPath; the third reply part is
            // read only when that throws.
            MediaFile file = new MediaFile(editorData.media.contentPath);
            fileName = file.getDisplayName();
        } catch (Exception ignored) {
            fileName = splitResult[2];
        }

        editorData.outputPath = originalPath;

        PremiumFacade.showPremiumOffer(MediaProcessingActivity.this, 300);

        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(editorData.uri)
               .fitCenter();
        // Only a loaded image hides the spinner and makes the preview open the full viewer.
        // Returning false in both callbacks lets Glide still handle the target as usual.
        requestBuilder.listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);

                previewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openResultPreview();
                    }
                });
                return false;
            }
        }).into(previewView);

        // Adds one to the stored conversion counter, which counts from 0 when unset.
        PrefsStore.putValue("PreferenceTotalVideosConverted", (Integer) PrefsStore.getValue("PreferenceTotalVideosConverted", 0) + 1);

        ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(MediaHelper.getUsLocale(), getString(R.string.message_media_processing_complete), fileName));

        // Type 86 clears the saved image draft; any other type clears the video draft.
        if (editorData.mediaType == 86) {
            PrefsStore.putValue("PreferenceSavedImageDraft", "");
        } else {
            PrefsStore.putValue("PreferenceSavedVideoDraft", "");
        }

        // Temp files are deleted here after a successful job.
        clearTempFiles();

        findViewById(R.id.btn_done).setOnClickListener(this::onDoneClicked);
    }

    private void onDoneClicked(View view) {
        notifications.cancelNotification(BlurConstants.completionNotificationId);
        finish();
    }

    /**
     * Decodes lastResult into screen changes each time the activity resumes.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (lastResult != null) {
            // Any non-error reply brings back the back button and the watch-and-share row if back
            // is hidden. showResult hides back again for a success.
            if (!lastResult.startsWith("error@") && (findViewById(R.id.btn_back)).getVisibility() != View.VISIBLE) {
                findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_watch_and_share).setVisibility(View.VISIBLE);
            }

            if (lastResult.startsWith("success@")) {
                notifications.cancelNotification(BlurConstants.progressNotificationId);
                showResult(lastResult);
            } else if (lastResult.startsWith("error")) {
                notifications.cancelNotification(BlurConstants.progressNotificationId);

                int type = 0;
                // The second "@" part is the error type: "error@12@x" gives 12, while "error" or
                // "errorpostsample@" gives 0. That part must be an integer, or parseInt throws.
                if (lastResult.split("@").length > 1) {
                    type = Integer.parseInt(lastResult.split("@")[1].trim());
                }
                // Detection failure only shows a toast and leaves the screen and state unchanged,
                // so the stop dialog still works.
                if (type == MediaConstants.OBJECT_DETECTION_FAILED) {
                    MediaHelper.showToast(getString(R.string.object_tracking_error), BlurConstants.flagSecond, Toast.LENGTH_LONG);
                } else if (type == MediaConstants.INVALID_OUTPUT_FORMAT_RETRY) {
                    // Each remaining case shows a dialog whose OK closes the screen with
                    // RESULT_CANCELED.
                    DialogUtils.showAlertWithCallback(MediaProcessingActivity.this, "",
                            getString(R.string.error_message_media_extension_error), getString(R.string.all_ok), () -> finishAfterExtensionError());
                } else if (type == MediaConstants.NO_SPACE_LEFT) {
                    DialogUtils.showAlertWithCallback(MediaProcessingActivity.this, getString(R.string.error_title_in_sufficent_storage),
                            getString(R.string.error_message_in_sufficent_storage), getString(R.string.all_ok), () -> finishAfterStorageError());
                } else if (type == MediaConstants.INVALID_INPUT) {
                    DialogUtils.showAlertWithCallback(MediaProcessingActivity.this, "",
                            getString(R.string.error_message_corrupted_video), getString(R.string.all_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                } else if (type == MediaConstants.FILE_NOT_FOUND) {
                    DialogUtils.showAlertWithCallback(MediaProcessingActivity.this, getString(R.string.error_title_file_not_exist),
                            getString(R.string.error_message_file_not_exist), getString(R.string.all_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                } else {
                    DialogUtils.showAlertWithCallback(MediaProcessingActivity.this, "",
                            getString(R.string.error_message_processing_media), getString(R.string.all_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                }
                // Clearing prevents the dialog from showing again on the next resume. OBJECT_DETECTION_FAILED only
                // toasts and leaves state as it was; other errors mark Finished, so back closes
                // without the stop dialog.
                lastResult = "";
                if (type != MediaConstants.OBJECT_DETECTION_FAILED)
                    state = ProcessingState.Finished;
            } else if (lastResult.equals("conversion_stopped")) {
                // A conversion_stopped reply marks Aborted and closes the screen with
                // RESULT_CANCELED.
                state = ProcessingState.Aborted;
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (lastResult.contains("open_cv_object_detection_progress")) {
                double percent = Double.parseDouble(lastResult.split("@")[1]);
                ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.open_cv_object_detection_progress_text), percent));
            } else if (lastResult.length() > 0) {
                // The number is truncated. "0.4" counts as a zero tick; "99.6" puts 99 on the bar
                // but 99.6 in the text. "100" or more only marks Finished and leaves the
                // completion UI to the success reply.
                int percent = (int) (Double.parseDouble(lastResult));
                if (percent == 0) {
                    progressTicks++;
                    if (progressTicks % 10 == 0) {
                        ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.initializing_text), progressTicks / 10));
                    }
                } else if (percent < 100) {
                    ((ProgressBar) findViewById(R.id.prgb)).setProgress(percent);
                    ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.progress_text), Double.parseDouble(lastResult)));
                } else {
                    state = ProcessingState.Finished;
                }
                // Cleared so that a resume without a new reply neither repeats the text nor counts
                // another tick.
                lastResult = "";
            }
        }
    }

    /**
     * Called from the no-space dialog; it closes with RESULT_CANCELED like the other error paths.
     */
    private void finishAfterStorageError() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishAfterExtensionError() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * A full bar is the completion gate, and only showResult and a restored Finished screen set it
     * to 100.
     */
    public void onPlay(View view) {
        if (((ProgressBar) findViewById(R.id.prgb)).getProgress() >= 100)
            openResultPreview();
        else
            Toast.makeText(this, getString(R.string.message_wait_for_process_to_complete), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the image preview for media type 86 and the video player otherwise. It uses the result
     * uri when one is set, else a file uri of outputPath. A missing handler shows an alert
     * instead.
     */
    private void openResultPreview() {
        try {
            PremiumFacade.showFeedbackPrompt(this);

            if (editorData.mediaType == 86) {
                Intent intent = new Intent(MediaProcessingActivity.this, ImagePreviewActivity.class);
                if (editorData.uri != null)
                    intent.setDataAndType(editorData.uri, "image/*");
                else
                    intent.setDataAndType(Uri.fromFile(new File(editorData.outputPath)), "image/*");
                startActivityForResult(intent, 123);
            } else {
                Intent intent = new Intent(MediaProcessingActivity.this, VideoPlayerActivity.class);
                if (editorData.uri != null)
                    intent.setDataAndType(editorData.uri, "video/*");
                else
                    intent.setDataAndType(Uri.fromFile(new File(editorData.outputPath)), "video/*");
                startActivityForResult(intent, 123);
            }
        } catch (ActivityNotFoundException ex) {
            DialogUtils.showAlert(MediaProcessingActivity.this, "",
                    getString(R.string.error_message_video_play_not_available), getString(R.string.all_ok));
        }
    }

    /**
     * The tapped view's tag names the target: "email", "other" or an app package. Without a full
     * bar, only a wait toast appears.
     */
    public void onShare(View view) {
        if (((ProgressBar) findViewById(R.id.prgb)).getProgress() >= 100) {
            String shareIntentAction = "android.intent.action.SEND";
            String app = view.getTag().toString().trim();
            // Null when no launchable app has that package name; "email" and "other" are handled
            // before this matters.
            Intent resultIntent = getPackageManager().getLaunchIntentForPackage(app);
            Intent shareIntent = new Intent(shareIntentAction);

            // Type 87 is shared as video, any other type as image.
            shareIntent.setType(editorData.mediaType == 87 ? "video/*" : "image/*");
            if (editorData.uri != null)
                shareIntent.putExtra(Intent.EXTRA_STREAM, editorData.uri);
            else {
                // Without a result uri, the output file is shared through the app's FileProvider,
                // with read permission granted to the receiver.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.briderio.blurimagevideo.provider", new File(editorData.outputPath)));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (app.equals("email")) {
                // Email keeps the attachment but switches the type to text/plain before opening
                // the chooser.
                shareIntent.setType("text/plain");
                PremiumFacade.startChooser(MediaProcessingActivity.this, shareIntent, R.string.all_send_email);
            } else if (app.equals("other")) {
                PremiumFacade.startChooser(MediaProcessingActivity.this, shareIntent, R.string.all_share_using);
            } else if (resultIntent != null) {
                // For an installed app, the chooser is limited to that package.
                shareIntent.setPackage(resultIntent.getPackage());
                PremiumFacade.startChooser(MediaProcessingActivity.this, shareIntent, R.string.all_share_using);
            } else {
                // A known tag with no installed app shows a not-installed toast naming it; any
                // other tag shows nothing.
                String tag = view.getTag().toString();
                switch (tag) {
                    case "email":
                        MediaHelper.showToast(String.format(getString(R.string.message_not_installed), getString(R.string.email_application)), BlurConstants.flagSecond, Toast.LENGTH_SHORT);
                        break;
                    case "com.whatsapp":
                        MediaHelper.showToast(String.format(getString(R.string.message_not_installed), "Whatsapp"), BlurConstants.flagSecond, Toast.LENGTH_SHORT);
                        break;
                    case "com.facebook.katana":
                    case "com.facebook.orca":
                        MediaHelper.showToast(String.format(getString(R.string.message_not_installed), "Facebook"), BlurConstants.flagSecond, Toast.LENGTH_SHORT);
                        break;
                    case "com.instagram.android":
                        MediaHelper.showToast(String.format(getString(R.string.message_not_installed), "Instagram"), BlurConstants.flagSecond, Toast.LENGTH_SHORT);
                        break;
                    case "com.google.android.youtube":
                        MediaHelper.showToast(String.format(getString(R.string.message_not_installed), "Youtube"), BlurConstants.flagSecond, Toast.LENGTH_SHORT);
                        break;
                    case "com.twitter.android":
                        MediaHelper.showToast(String.format(getString(R.string.message_not_installed), "Twitter"), BlurConstants.flagSecond, Toast.LENGTH_SHORT);
                        break;
                }
            }
        } else
            MediaHelper.showToast(getString(R.string.message_wait_for_process_to_complete), BlurConstants.flagSecond, Toast.LENGTH_LONG);
    }

    /**
     * Order matters because onSaveInstanceState stores the ordinal. Started comes from status
     * replies; Finished from success, errors or a 100 reply; Aborted from the stop dialog or a
     * stop reply.
     */
    private enum ProcessingState {Paused, Started, Finished, Aborted}
}
