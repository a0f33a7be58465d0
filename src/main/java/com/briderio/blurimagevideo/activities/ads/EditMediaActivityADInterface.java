/*
 * Base activity that fills a FrameLayout with one banner ad, trying AdMob first and swapping in a
 * Facebook banner when the AdMob load fails. loadBannerAd and loadLeaderboardAd each clear the
 * container through clearAdLayout, add a new AdMob view and give it a failure listener that clears
 * the container again and adds the fallback. Subclasses steer the banner size through
 * adSizeThresholdDp, and onDestroy destroys the ad views still in the ad container. When AdsUtils
 * reports the app as ad-free, nothing is loaded or cleared.
 */
package com.briderio.blurimagevideo.activities.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.constants.AdConstants;
import com.briderio.blurimagevideo.utilities.DeviceUtils;
import com.briderio.blurimagevideo.utilities.AdsUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class EditMediaActivityADInterface extends AppCompatActivity {

    /**
     * Set by subclasses. Above 105 selects the taller sizes (AdMob LARGE_BANNER on phones, a
     * Facebook banner of height 90), and 105 or less selects the smaller ones, so the default 0
     * gives SMART_BANNER and height 50.
     */
    protected int adSizeThresholdDp = 0;

    protected void loadBannerAd(FrameLayout adContainer) {

        if (!AdsUtils.isAdFree()) {
            // Clears and destroys any earlier ad so the container holds a single ad.
            clearAdLayout(adContainer);

            AdView adView = new AdView(this);

            // Tablets get LEADERBOARD whatever the threshold. A phone with a threshold of 120 gets
            // LARGE_BANNER, and one with exactly 105 gets SMART_BANNER.
            if (!DeviceUtils.isTablet(this)) {
                if (adSizeThresholdDp > 105)
                    adView.setAdSize(AdSize.LARGE_BANNER);
                else
                    adView.setAdSize(AdSize.SMART_BANNER);
            } else
                adView.setAdSize(AdSize.LEADERBOARD);

            // The unit id depends on the screen code passed in the starting intent, with 87 used
            // when the extra is absent.
            adView.setAdUnitId(AdConstants.AdMobIds.bannerUnitId(getIntent().getIntExtra((AdConstants.EXTRA_AD_SCREEN), 87)));

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, DeviceUtils.getAdExtras()).build();

            // The listener is attached before loadAd, so a failed load reaches it and triggers the
            // fallback.
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    com.facebook.ads.AdView adView = new com.facebook.ads.AdView(
                            EditMediaActivityADInterface.this, AdConstants.FacebookIds.editBannerPlacementId(),
                            (adSizeThresholdDp > 105 ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 :
                                    com.facebook.ads.AdSize.BANNER_HEIGHT_50)

                    );

                    // The failed AdMob view is already in the container by now, so it is removed
                    // and destroyed before the fallback is added.
                    clearAdLayout(adContainer);

                    adContainer.addView(adView);
                    adView.loadAd();
                }
            });
            adView.loadAd(adRequest);
            adContainer.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            DeviceUtils.adjustAdContainer(adContainer);
        }
    }

    /**
     * Always uses LEADERBOARD size, centered and filling the container's height. The AdMob view is
     * built with the given context, while the Facebook fallback is built with this activity.
     */
    protected void loadLeaderboardAd(Context activityContext, FrameLayout adContainer) {

        if (!AdsUtils.isAdFree()) {

            clearAdLayout(adContainer);

            AdView adView = new AdView(activityContext);
            adView.setAdSize(AdSize.LEADERBOARD);
            adView.setAdUnitId(AdConstants.AdMobIds.leaderboardUnitId());

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, DeviceUtils.getAdExtras()).build();

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    com.facebook.ads.AdView adView = new com.facebook.ads.AdView(
                            EditMediaActivityADInterface.this, AdConstants.FacebookIds.editLeaderboardPlacementId(),
                            com.facebook.ads.AdSize.BANNER_HEIGHT_90

                    );

                    clearAdLayout(adContainer);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    adContainer.addView(adView, params);
                    adView.loadAd();
                }
            });
            adView.loadAd(adRequest);

            // The fallback in the listener uses the same centered layout, so the container looks
            // the same whichever network fills it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            adContainer.addView(adView, params);
        }
    }

    /**
     * Destroys the first child when it is an AdMob or Facebook banner, then removes all children.
     * The load methods keep one ad in the container, and this method does nothing when the
     * container is empty.
     */
    protected void clearAdLayout(FrameLayout adContainer) {
        if (!AdsUtils.isAdFree() && adContainer.getChildCount() != 0) {
            View view = adContainer.getChildAt(0);
            if (view instanceof AdView)
                ((AdView) view).destroy();
            else if (view instanceof com.facebook.ads.AdView)
                ((com.facebook.ads.AdView) view).destroy();

            adContainer.removeAllViews();
        }
    }

    @Override
    public void onDestroy() {

        // The null check lets subclass layouts without fl_ad use this class. Each ad child is
        // destroyed before super.onDestroy, and the views are left attached.
        FrameLayout adContainer = (FrameLayout) findViewById(R.id.fl_ad);

        if (adContainer != null) {
            for (int x = 0; x < adContainer.getChildCount(); x++) {

                if (adContainer.getChildAt(x) != null) {
                    if (adContainer.getChildAt(x) instanceof AdView)
                        ((AdView) adContainer.getChildAt(x)).destroy();
                    else if (adContainer.getChildAt(x) instanceof com.facebook.ads.AdView)
                        ((com.facebook.ads.AdView) adContainer.getChildAt(x)).destroy();
                }
            }
        }
        super.onDestroy();

    }
}
