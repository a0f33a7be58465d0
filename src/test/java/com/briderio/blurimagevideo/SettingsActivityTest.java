/*
 * Tests the settings screen and its theme setting. MainActivity's settings button starts
 * SettingsActivity for a result, and that intent is replayed to build the settings screen.
 * Choosing the light theme sets the app's default night mode. Going back finishes settings with
 * IntentDataThemeChanged set, and delivering that result to MainActivity recreates it. A second
 * test stores "dark" and reruns the application's onCreate, then expects a new MainActivity in
 * night mode.
 */
package com.briderio.blurimagevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import com.briderio.blurimagevideo.activities.MainActivity;
import com.briderio.blurimagevideo.activities.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  @Test
  public void themeSwitchRecreatesTheMainScreenAndUnpaidUsersSeeThePurchaseCategory() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity first = main.get();
    first.findViewById(R.id.btn_settings).performClick();
    // The request is kept so the same intent can carry the result back to MainActivity.
    Intent request = shadowOf(first).getNextStartedActivityForResult().intent;
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    assertTrue(fragment.findPreference("purchase_cat").isVisible());

    // Runs the preference's change listener directly instead of through its list dialog; true
    // means the listener accepted "light".
    assertTrue(((ListPreference) fragment.findPreference("theme_preference")).callChangeListener("light"));
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    settings.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(settings.isFinishing());
    assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("IntentDataThemeChanged", false));

    // Delivers the settings result and idles the main looper so the recreate runs; the controller
    // then holds a new instance.
    shadowOf(first).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(first, main.get());
  }

  @Test
  public void theStoredThemeHoldsAtTheNextStart() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme_preference", "dark").commit();
    // Reruns the application's startup so the stored theme is applied before any activity is
    // created.
    RuntimeEnvironment.getApplication().onCreate(); // the next start
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Masks uiMode to its night bits, so only the night setting is compared.
    assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
  }
}
