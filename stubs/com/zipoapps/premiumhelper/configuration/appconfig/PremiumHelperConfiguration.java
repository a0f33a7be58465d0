// Stand-in for the premium/ads SDK's configuration (not served by any registry). It keeps only
// the main screen that the splash opens; the other settings are for parts not rebuilt here.
package com.zipoapps.premiumhelper.configuration.appconfig;

import android.app.Activity;

import com.zipoapps.ads.config.AdManagerConfiguration;

import rating.RateConfig;

public class PremiumHelperConfiguration {
    public Class<? extends Activity> mainActivityClass;

    /** The SDK's builder; its members keep the names the app calls. */
    public static class a_2 {
        private final PremiumHelperConfiguration config = new PremiumHelperConfiguration();

        public a_2(boolean isDebugMode) { }

        /** The screen the splash opens. */
        public a_2 f(Class<? extends Activity> mainActivity) { config.mainActivityClass = mainActivity; return this; }

        public a_2 e(String sku) { return this; }

        public a_2 t(int startLikeProLayout) { return this; }

        public a_2 k(int relaunchLayout) { return this; }

        public a_2 j(int relaunchOneTimeLayout) { return this; }

        public a_2 i(RateConfig rateConfig) { return this; }

        public a_2 a(AdManagerConfiguration ads, AdManagerConfiguration testAds) { return this; }

        public a_2 s(boolean value) { return this; }

        public a_2 p(int value) { return this; }

        public a_2 v(boolean value) { return this; }

        public a_2 m(int value) { return this; }

        public a_2 g(boolean value) { return this; }

        public a_2 u(String termsUrl) { return this; }

        public a_2 h(String privacyUrl) { return this; }

        public PremiumHelperConfiguration d() { return config; }
    }
}
