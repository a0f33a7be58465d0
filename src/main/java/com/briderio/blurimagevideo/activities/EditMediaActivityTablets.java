package com.briderio.blurimagevideo.activities;

import android.content.Intent;
import android.os.Bundle;

import com.briderio.blurimagevideo.R;

import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import blur.editor.MediaGalleryFragment;

/**
 * The editor on a tablet, with the gallery of the media's type beside it: an item tapped there is
 * opened in the editor.
 */
public class EditMediaActivityTablets extends EditMediaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            int mediaType = ((EditingMedia) getIntent().getSerializableExtra("IntentData_Blur_Editor")).mediaType;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_media_gallery, MediaGalleryFragment.newInstance(mediaType), "gallery")
                    .commit();
        }
    }

    /** The editor's layout goes in beside the gallery. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID == R.layout.activity_edit_media ? R.layout.activity_edit_media_tablets : layoutResID);
    }

    /** Opens the item in a new editor in place of this one. */
    public void setMediaInfo(MediaItem mediaItem, int mediaType) {
        EditingMedia media = new EditingMedia();
        media.media = mediaItem;
        media.mediaType = mediaType;
        startActivity(new Intent(this, EditMediaActivityTablets.class).putExtra("IntentData_Blur_Editor", media));
        finish();
    }
}
