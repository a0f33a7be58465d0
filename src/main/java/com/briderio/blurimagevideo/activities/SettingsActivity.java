/*
 * Hosts the preferences from R.xml.pref_settings and reports back whether the theme was changed.
 * SettingsFragment applies a new theme as soon as the list value changes and sets the static
 * themeChanged flag. handleBackPressed, also reached from the toolbar's up arrow, returns that
 * flag as IntentDataThemeChanged with RESULT_OK. The fragment hides the purchase category for
 * premium users and rechecks premium status on each resume.
 */
package com.briderio.blurimagevideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.briderio.blurimagevideo.R;

import util2.BaseActivity;
import util2.PremiumFacade;
import util2.ThemeMode;

public class SettingsActivity extends BaseActivity {
    /**
     * Static so the fragment can set it; nothing here sets it back to false.
     */
    static boolean themeChanged;

    @Override
    protected void handleBackPressed() {
        // The result is set before super, so it is in place when the activity finishes.
        Intent data = new Intent();
        data.putExtra("IntentDataThemeChanged", themeChanged);
        setResult(RESULT_OK, data);

        super.handleBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.all_setting);
        setContentView(R.layout.activity_settings);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through the same back handling, so the theme result is set either way.
        if (id == android.R.id.home)
            handleBackPressed();

        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        private PreferenceCategory purchaseCategory;
        private boolean premiumUnlocked = false;

        /**
         * Returning true lets the ListPreference store the new value after the theme is applied.
         */
        private static boolean applyTheme(Preference preference, Object value) {
            ThemeMode.apply(value);

            SettingsActivity.themeChanged = true;
            return true;
        }

        private void refreshPurchaseCategory() {
            if (purchaseCategory != null)
                purchaseCategory.setVisible(!premiumUnlocked);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // "rate_us" opens the premium fragment and "share" the premium screen; other keys fall
            // through to the default handling.
            switch (preference.getKey()) {
                case "rate_us":
                    PremiumFacade.showPremiumFragment(getParentFragmentManager());
                    break;
                case "share":
                    PremiumFacade.showPremiumScreen(requireContext());
                    break;
                default:
                    break;
            }

            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes only when premium status changed since the last check, for example after a
            // purchase made elsewhere.
            if (premiumUnlocked != PremiumFacade.isPremiumUser()) {
                premiumUnlocked = PremiumFacade.isPremiumUser();
                refreshPurchaseCategory();
            }
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, String rootKey) {

            // Add preferences, defined in the XML file
            setPreferencesFromResource(R.xml.pref_settings, rootKey);

            premiumUnlocked = PremiumFacade.isPremiumUser();
            // Null when the XML has no such category; refreshPurchaseCategory then does nothing.
            purchaseCategory = findPreference("purchase_cat");
            refreshPurchaseCategory();

            final ListPreference themePreference = findPreference("theme_preference");
            if (themePreference != null) {
                themePreference.setOnPreferenceChangeListener((preference, value) -> applyTheme(preference, value));
            }

        }
    }
}
