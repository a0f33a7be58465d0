// Stand-in for the premium/ads SDK's ad unit configuration (not served by any registry). Ads are
// not rebuilt: nothing is shown for the ids.
package com.zipoapps.ads.config;

public class AdManagerConfiguration {
    public static class Builder {
        public Builder bannerAd(String id) { return this; }

        public Builder interstitialAd(String id) { return this; }

        public Builder rewardedAd(String id) { return this; }

        public Builder nativeAd(String id) { return this; }

        public Builder exitBannerAd(String id) { return this; }

        public Builder exitNativeAd(String id) { return this; }

        public AdManagerConfiguration build() { return new AdManagerConfiguration(); }
    }
}
