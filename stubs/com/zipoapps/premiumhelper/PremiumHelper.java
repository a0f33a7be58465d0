// Stand-in for the premium/ads SDK (not served by any registry): it keeps the configuration the app
// registers. Billing is not rebuilt: nothing here makes a user premium.
package com.zipoapps.premiumhelper;

import android.app.Application;

import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

public class PremiumHelper {
    private static PremiumHelperConfiguration configuration;

    /** The SDK's init call. */
    public static void Y(Application application, PremiumHelperConfiguration config) {
        configuration = config;
    }

    public static PremiumHelperConfiguration getConfiguration() {
        return configuration;
    }
}
