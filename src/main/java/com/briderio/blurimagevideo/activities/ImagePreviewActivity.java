/*
 * Puts the launching intent's Uri straight into the layout's ImageView, with no decoding or
 * scaling here.
 */
package com.briderio.blurimagevideo.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.briderio.blurimagevideo.R;

import util2.BaseActivity;

/**
 * Shows the image of the intent's data Uri.
 */
public class ImagePreviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find img_preview.
        setContentView(R.layout.image_preview_activity);
        ((ImageView) findViewById(R.id.img_preview)).setImageURI(getIntent().getData());
    }
}
