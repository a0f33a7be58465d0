// Stand-in for the premium/ads SDK's rating and support configuration (not served by any registry):
// it keeps the values the app sets.
package rating;

import review.RateDialog;

public class RateConfig {
    public RateDialog.DialogType dialogType;
    public SupportHelper.SupportCheckPolicy supportCheckPolicy;
    public Style style;
    public int supportThreshold;
    public String supportEmail;
    public String vipSupportEmail;

    public static class Builder {
        private final RateConfig config = new RateConfig();

        public Builder dialogType(RateDialog.DialogType type) { config.dialogType = type; return this; }

        public Builder supportCheckPolicy(SupportHelper.SupportCheckPolicy policy) { config.supportCheckPolicy = policy; return this; }

        public Builder style(Style style) { config.style = style; return this; }

        public Builder supportThreshold(int threshold) { config.supportThreshold = threshold; return this; }

        public Builder supportEmail(String email) { config.supportEmail = email; return this; }

        public Builder vipSupportEmail(String email) { config.vipSupportEmail = email; return this; }

        public RateConfig build() { return config; }
    }

    public static class Style {
        public int buttonColor;

        public static class Builder {
            private final Style style = new Style();

            public Builder buttonColor(int colorRes) { style.buttonColor = colorRes; return this; }

            public Style build() { return style; }
        }
    }
}
