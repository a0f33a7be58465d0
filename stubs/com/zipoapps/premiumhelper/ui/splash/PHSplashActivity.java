// Stand-in for the premium/ads SDK's splash screen (not served by any registry): it shows itself,
// then opens the main screen that the app's PremiumHelper configuration names, and closes.
package com.zipoapps.premiumhelper.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.PremiumHelper;

public class PHSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(title);
        startActivity(new Intent(this, PremiumHelper.getConfiguration().mainActivityClass));
        finish();
    }
}
