/*
 * Closes itself at once in onCreate, so launching it shows nothing and leaves no screen behind.
 */
package com.briderio.blurimagevideo.activities;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
