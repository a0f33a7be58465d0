/*
 * Gathers the app's monetization entry points as static methods: it configures the PremiumHelper
 * library at startup, launches share choosers, and forwards premium checks, offers, prompts,
 * events and fragments to PremiumUtils. initPremiumHelper combines an ad configuration and a
 * rating-and-support configuration built by the two private builders. The class holds no state of
 * its own.
 */
package util2;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.MainActivity;
import com.briderio.blurimagevideo.receivers.ChooserReceiver;
import com.zipoapps.ads.config.AdManagerConfiguration;
import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

import premium.PremiumUtils;
import rating.RateConfig;
import rating.SupportHelper;
import review.RateDialog;

public class PremiumFacade {

    public static void startChooser(Context context, Intent intent, int titleRes) {
        // From API 22 the chooser can report the picked target, so a broadcast PendingIntent aimed
        // at ChooserReceiver is passed as its IntentSender callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
            // FLAG_IMMUTABLE is added only from API 23, where the flag exists.
            PendingIntent pintent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, ChooserReceiver.class),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            context.startActivity(Intent.createChooser(intent, context.getString(titleRes), pintent.getIntentSender()));
        } else {
            // Below API 22 there is no chooser callback; this branch calls initPremium and then
            // starts the plain chooser.
            initPremium();
            context.startActivity(Intent.createChooser(intent, context.getString(titleRes)));
        }
    }

   // Registers PremiumHelper with the app's screens, ad units, support settings and legal links
   public static void initPremiumHelper(Application application){
       // The application and the finished configuration are handed over in one call, and the
       // support configuration uses the application as a Context to read its email strings.
       com.zipoapps.premiumhelper.PremiumHelper.Y(application, new PremiumHelperConfiguration.a_2(false)
               .f(MainActivity.class)
               .e("blurvideoandimage_premium_v1_100_trial_7d_yearly") // Google Play subscription SKU ID
               .t(R.layout.activity_start_like_pro_x_to_close)
               .k(R.layout.activity_relaunch_premium)
               .j(R.layout.activity_relaunch_premium_one_time) //One time offer
               .i(buildSupportConfig(application))// In-App support
               .a(buildAdConfig(), null) // Advertisement unit ids
               .s(true)
               .p(20)
               .v(false)
               .m(120)
               .g(true)
               .u(application.getString(R.string.zipoapps_terms_conditions))
               .h(application.getString(R.string.zipoapps_privacy_policy))
               .d()
       );
   }
    /**
     * Nothing is cached here, so each call asks PremiumUtils afresh.
     */
    public static boolean isPremiumUser() {
        return PremiumUtils.isPremium();
    }

    public static void initPremium() {
        PremiumUtils.initPremium();
    }

    private static AdManagerConfiguration buildAdConfig() {

        // The banner and native unit ids are reused for the exit banner and exit native slots.
        return new AdManagerConfiguration.Builder()
                .bannerAd("YOUR_BANNER_AD_UNIT_ID")
                .interstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID")
                .rewardedAd("YOUR_REWARDED_AD_UNIT_ID")
                .nativeAd("YOUR_NATIVE_AD_UNIT_ID")
                .exitBannerAd("YOUR_BANNER_AD_UNIT_ID")
                .exitNativeAd("YOUR_NATIVE_AD_UNIT_ID")
                .build();
    }

    private static RateConfig buildSupportConfig(Context context) {
        // The button color is passed as a color resource id, not as a resolved color value.
        return new RateConfig.Builder()
                .dialogType(RateDialog.DialogType.STARS)
                .supportCheckPolicy(SupportHelper.SupportCheckPolicy.VALIDATE_INTENT)
                .style(new RateConfig.Style.Builder()
                        .buttonColor(R.color.ph_cta_color)
                        .build())
                .supportThreshold(2)
                .supportEmail(context.getString(R.string.zipoapps_support_email)) // mail for basic support
                .vipSupportEmail(context.getString(R.string.zipoapps_vip_support_email)) // mail for premium (VIP) support
                .build();
    }

    public static void showPremiumOffer(AppCompatActivity context, int requestCode) {
        // The -1 ahead of requestCode is fixed for every offer shown through this method.
        PremiumUtils.showPremiumOffer(context, -1, requestCode);
    }

    public static boolean checkPremiumStatus(Activity activity) {
        return PremiumUtils.checkPremiumStatus(activity);
    }

    public static void showPremiumScreen(Context context) {
        PremiumUtils.Screens.showPremiumScreen(context);
    }

    public static void showReviewPrompt(Activity activity) {
        PremiumUtils.Prompts.showReviewPrompt(activity);
    }

    public static void showFeedbackPrompt(Activity activity) {
        PremiumUtils.Prompts.showFeedbackPrompt(activity);
    }

    public static void trackEvent(Activity activity, String event){
        // The event name is passed through unchanged.
        PremiumUtils.trackEvent(activity, event);
    }

    public static void showPremiumFragment(FragmentManager fragmentManager) {
        PremiumUtils.showPremiumFragment(fragmentManager);
    }
}
