// Stand-in for the premium/ads SDK's ad unit configuration (not served by any registry). Ads are
// not rebuilt: the ids are kept and nothing is shown.
package com.zipoapps.ads.config;

public class AdManagerConfiguration {
    public String banner, interstitial, rewarded, nativeAd, exitBanner, exitNative;

    public static class Builder {
        private final AdManagerConfiguration config = new AdManagerConfiguration();

        public Builder bannerAd(String id) { config.banner = id; return this; }

        public Builder interstitialAd(String id) { config.interstitial = id; return this; }

        public Builder rewardedAd(String id) { config.rewarded = id; return this; }

        public Builder nativeAd(String id) { config.nativeAd = id; return this; }

        public Builder exitBannerAd(String id) { config.exitBanner = id; return this; }

        public Builder exitNativeAd(String id) { config.exitNative = id; return this; }

        public AdManagerConfiguration build() { return config; }
    }
}
