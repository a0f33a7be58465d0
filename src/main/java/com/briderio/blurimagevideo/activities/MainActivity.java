/*
 * Starts every edit from one screen: an upload button first looks in the preferences for a saved
 * draft of that type and offers it, and otherwise a dialog lets the user shoot or pick new media.
 * Camera and gallery answer through onActivityResult, which wraps the item in an EditingMedia and
 * hands it back to openEditor to launch the phone or tablet editor. requestType and captureFile
 * carry what was asked for from launch to result, and they survive recreation through the saved
 * state. Throughout, 86 means image and any other type means video.
 */
package com.briderio.blurimagevideo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.briderio.blurimagevideo.R;

import java.io.File;

import app.blur.model.BlurConstants;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import app.fragments.DraftFragment;
import app.talrolia.TalroLiaDialog;
import util2.BaseActivity;
import util2.HexSerializer;
import util2.MediaHelper;
import util2.PrefsStore;

/**
 * The main screen: upload an image or a video (resuming a saved draft first when there is one),
 * open the saved files, open the settings.
 */
public class MainActivity extends BaseActivity {
    /**
     * onActivityResult tells the camera and settings results apart by these codes; gallery picks
     * use BlurConstants.pickRequestCode.
     */
    private static final int REQUEST_CAPTURE = 114;
    private static final int REQUEST_SETTINGS = 115;

    /** The type of the media being picked or shot, and the file it is shot into. */
    private int requestType;
    /**
     * Null until a shot is started; an empty file after the camera returns means nothing was
     * saved.
     */
    private File captureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restored so that a camera or gallery result arriving after the screen was recreated
        // still knows its type and file.
        if (savedInstanceState != null) {
            requestType = savedInstanceState.getInt("requestType");
            captureFile = (File) savedInstanceState.getSerializable("captureFile");
        }
        findViewById(R.id.btn_upload_image).setOnClickListener(v -> uploadMedia(86));
        findViewById(R.id.btn_upload_video).setOnClickListener(v -> uploadMedia(87));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS));
        findViewById(R.id.btn_my_gallery).setOnClickListener(v -> startActivity(new Intent(this, MediaGalleryActivity.class)
                .putExtra("IntentDataSelectMediaInDirectoryOnly_Blur_Editor", true)));
    }

    private void uploadMedia(int mediaType) {
        EditingMedia draft = loadDraft(mediaType);
        if (draft != null)
            DraftFragment.newInstance(draft).show(getSupportFragmentManager(), "draft");
        else
            openEditor(null, mediaType);
    }

    private EditingMedia loadDraft(int mediaType) {
        // An empty string, the default, means no draft of this type was saved.
        String saved = (String) PrefsStore.getValue(mediaType == 86 ? "PreferenceSavedImageDraft" : "PreferenceSavedVideoDraft", "");
        if (saved.isEmpty())
            return null;
        // A draft that no longer deserializes is logged and skipped, so the user still gets a
        // fresh pick.
        try {
            return (EditingMedia) HexSerializer.deserialize(saved);
        } catch (Exception e) {
            MediaHelper.logException(e);
            return null;
        }
    }

    /**
     * Opens the editor on a saved draft, or with no draft lets the user pick or shoot new media of
     * the type.
     */
    public void openEditor(EditingMedia media, int mediaType) {
        // Given media skips the dialog and opens the editor, using the tablet class where
        // MediaHelper.isTablet says so.
        if (media != null) {
            startActivity(new Intent(this, MediaHelper.isTablet(this) ? EditMediaActivityTablets.class : EditMediaActivity.class).putExtra("IntentData_Blur_Editor", media));
            return;
        }
        new TalroLiaDialog()
                .setMediaType(mediaType == 86 ? TalroLiaDialog.MediaType.IMAGE : TalroLiaDialog.MediaType.VIDEO)
                .setCameraCallback(() -> {
                    capture(mediaType);
                    return null;
                })
                .setGalleryCallback(() -> {
                    // The gallery's result carries only the MediaItem, so the type is kept here
                    // for onActivityResult.
                    requestType = mediaType;
                    startActivityForResult(new Intent(this, MediaGalleryActivity.class)
                            .putExtra(BlurConstants.INTENT_EXTRA_KEY_FOR_MEDIA_TYPE, mediaType), BlurConstants.pickRequestCode);
                    return null;
                })
                .show(getSupportFragmentManager(), "pick_media");
    }

    private void capture(int mediaType) {
        requestType = mediaType;
        // Named by the current time in milliseconds, so 12345 gives 12345.jpg for an image or
        // 12345.mp4 for a video.
        captureFile = new File(MediaHelper.getShotsDir(), System.currentTimeMillis() + (mediaType == 86 ? ".jpg" : ".mp4"));
        // The authority must match the app's declared FileProvider, or getUriForFile throws
        // IllegalArgumentException.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".provider", captureFile);
        Intent intent = new Intent(mediaType == 86 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Without an app that handles the capture intent, nothing is launched and a toast explains
        // why.
        if (MediaHelper.canHandleIntent(this, intent))
            startActivityForResult(intent, REQUEST_CAPTURE);
        else
            MediaHelper.showToast(getString(R.string.error_message_no_camera_app), 0, 0);
    }

    /** The gallery or camera may outlive this screen: what it was asked for stays with the state. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestType", requestType);
        outState.putSerializable("captureFile", captureFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results of every request are dropped here.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == BlurConstants.pickRequestCode)
            openEditor(newEditingMedia((MediaItem) data.getSerializableExtra("IntentData_Blur_Editor"), requestType), requestType);
        // A camera app may report success without writing anything; the length check skips an
        // empty or missing file, since File.length returns 0 for both.
        if (requestCode == REQUEST_CAPTURE && captureFile != null && captureFile.length() > 0) {
            MediaItem item = new MediaItem();
            item.contentPath = captureFile.getAbsolutePath();
            item.title = captureFile.getName();
            // Resolution or duration is read from the file; a null result opens no editor.
            item = requestType == 86 ? MediaHelper.readImageResolution(this, item) : MediaHelper.readVideoMetadata(this, item);
            if (item != null)
                openEditor(newEditingMedia(item, requestType), requestType);
        }
        // A changed theme only shows after the activity is recreated.
        if (requestCode == REQUEST_SETTINGS && data != null && data.getBooleanExtra("IntentDataThemeChanged", false))
            recreate();
    }

    private static EditingMedia newEditingMedia(MediaItem item, int mediaType) {
        EditingMedia media = new EditingMedia();
        media.media = item;
        media.mediaType = mediaType;
        return media;
    }
}
