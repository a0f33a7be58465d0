// Placeholder for the app's own ImagePreviewActivity (issue 8, another branch), so that MediaProcessingActivity
// compiles here: the export only starts it. Delete this file when the real screen joins the build.
package com.briderio.blurimagevideo.activities;

import android.app.Activity;

public class ImagePreviewActivity extends Activity {
}
