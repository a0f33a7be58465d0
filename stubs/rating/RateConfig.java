// Stand-in for the premium/ads SDK's rating and support configuration (not served by any registry):
// the app's builder calls, which configure dialogs that are not rebuilt here.
package rating;

import review.RateDialog;

public class RateConfig {
    public static class Builder {
        public Builder dialogType(RateDialog.DialogType type) { return this; }

        public Builder supportCheckPolicy(SupportHelper.SupportCheckPolicy policy) { return this; }

        public Builder style(Style style) { return this; }

        public Builder supportThreshold(int threshold) { return this; }

        public Builder supportEmail(String email) { return this; }

        public Builder vipSupportEmail(String email) { return this; }

        public RateConfig build() { return new RateConfig(); }
    }

    public static class Style {
        public static class Builder {
            public Builder buttonColor(int colorRes) { return this; }

            public Style build() { return new Style(); }
        }
    }
}
