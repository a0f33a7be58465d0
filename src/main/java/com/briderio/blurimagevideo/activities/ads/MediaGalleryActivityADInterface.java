/*
 * Base activity that shows a gallery banner and counts how often media is watched and shared, so
 * it can show interstitials at intervals. loadBannerAd sizes the fl_ad_holder container and adds
 * an AdMob view. If AdMob fails, it loads a Facebook native banner that replaces the AdMob view
 * once it arrives. The adLoaded flag, set by either network's success callback, stops later calls
 * from loading again. The interstitial methods keep preference counters that rise on every call
 * and are reset only when an interstitial loads and is shown. onDestroy releases the native banner
 * and the ad views left in the container.
 */
package com.briderio.blurimagevideo.activities.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.constants.AdConstants;
import com.briderio.blurimagevideo.utilities.PrefUtils;
import com.briderio.blurimagevideo.utilities.DeviceUtils;
import com.briderio.blurimagevideo.utilities.AdsUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

public class MediaGalleryActivityADInterface extends Activity {

    /**
     * Set to true only by the AdMob and native-banner success callbacks and never reset here, so
     * once an ad has loaded, later loadBannerAd calls do nothing.
     */
    private boolean adLoaded = false;
    /** The fallback native banner, destroyed with the activity. */
    private NativeBannerAd nativeBannerAd;

    protected void loadBannerAd() {
        if (!AdsUtils.isAdFree() && !adLoaded) {
            AdView adView = new AdView(this);
            FrameLayout adContainer = (FrameLayout) findViewById(R.id.fl_ad_holder);
            // The fixed 105 dp height fits both the 100 dp tall LARGE_BANNER and the HEIGHT_100
            // native banner rendered by the fallback.
            adContainer.getLayoutParams().height = (int) DeviceUtils.dpToPx(105, this);
            // This is the layout value, not a measured width. MATCH_PARENT (-1) or WRAP_CONTENT
            // (-2) never reach 728 dp, so a tablet with either gets LARGE_BANNER.
            int width = adContainer.getLayoutParams().width;

            // Phones always get LARGE_BANNER. Tablets get LEADERBOARD only when the fixed width
            // holds 728 dp: at density 2 that is 1456 px or more.
            if (!DeviceUtils.isTablet(this) || DeviceUtils.dpToPx(728, this) > width)
                adView.setAdSize(AdSize.LARGE_BANNER);
            else
                adView.setAdSize(AdSize.LEADERBOARD);

            adView.setAdUnitId(AdConstants.AdMobIds.galleryBannerUnitId());


            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, DeviceUtils.getAdExtras()).build();

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                    // Named like the outer view but a separate object. It is kept in the field so
                    // onDestroy can destroy it.
                    final NativeBannerAd adView = new NativeBannerAd(MediaGalleryActivityADInterface.this, AdConstants.FacebookIds.galleryNativeBannerPlacementId());
                    nativeBannerAd = adView;

                    NativeAdListener adListener = new NativeAdListener() {

                        @Override
                        public void onMediaDownloaded(Ad ad) {

                        }

                        // onError is empty, so when the fallback also fails, the failed AdMob view
                        // stays in the container and adLoaded stays false.
                        @Override
                        public void onError(Ad ad, AdError adError) {

                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            adLoaded = true;

                            // Rendering only happens once the native ad reports itself loaded.
                            if (adView.isAdLoaded()) {
                                FrameLayout adContainer = (FrameLayout) findViewById(R.id.fl_ad_holder);

                                // The failed AdMob view is destroyed as it leaves the container.
                                if (adContainer.getChildCount() > 0) {
                                    if (adContainer.getChildAt(0) instanceof AdView)
                                        ((AdView) adContainer.getChildAt(0)).destroy();
                                    adContainer.removeAllViews();
                                }

                                // HEIGHT_100 fits inside the 105 dp height set at the start of
                                // loadBannerAd.
                                adContainer.addView((NativeBannerAdView.render(
                                        MediaGalleryActivityADInterface.this, adView,
                                        NativeBannerAdView.Type.HEIGHT_100)));
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }

                    };
                    adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A successful AdMob load also blocks further calls to loadBannerAd.
                    adLoaded = true;
                }
            });
            adView.loadAd(adRequest);

            // The AdMob view is added with full width. Earlier children are removed first, so it
            // becomes the only child.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            if (adContainer.getChildCount() > 0)
                adContainer.removeAllViews();

            ((FrameLayout) findViewById(R.id.fl_ad_holder)).addView(adView, params);
        }
    }

    protected void showWatchedInterstitial() {
        if (!AdsUtils.isAdFree()) {
            // The stored count is read and incremented before the check. Calls one to four read 0
            // to 3 and only count, and the fifth call reads 4, stores 5 and loads an interstitial.
            int counter = (Integer) PrefUtils.get("PreferenceMediaWatchedWithOutAD", 0);

            PrefUtils.put("PreferenceMediaWatchedWithOutAD", counter + 1);

            if (counter >= 4) {
                final InterstitialAd interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(AdConstants.AdMobIds.watchedInterstitialUnitId());
                interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, DeviceUtils.getAdExtras()).build());
                interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

                    @Override
                    public void onAdLoaded() {


                        // The count returns to 0 only when the ad loads while the activity is
                        // still open. A failed load leaves it at 5 or more, so every later call
                        // tries again.
                        if (!MediaGalleryActivityADInterface.this.isFinishing()) {
                            PrefUtils.put("PreferenceMediaWatchedWithOutAD", 0);
                            interstitialAd.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                    @Override
                    public void onAdClosed() {

                    }
                });

            }
        }
    }

    protected void showSharedInterstitial() {
        if(!AdsUtils.isAdFree()) {
            int counter = (Integer) PrefUtils.get("PreferenceMediaSharedWithoutAd", 0);

            PrefUtils.put("PreferenceMediaSharedWithoutAd", (counter + 1));

            // This check uses > 4 where the watched counter uses >= 4. Calls one to five read 0 to
            // 4, and the sixth call, reading 5, is the first to load an ad.
            if (counter > 4) {
                final InterstitialAd interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(AdConstants.AdMobIds.sharedInterstitialUnitId());
                interstitial.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, DeviceUtils.getAdExtras()).build());
                interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

                    @Override
                    public void onAdLoaded() {


                        // Same reset rule as the watched counter: the count returns to 0 only if
                        // the ad loads while the activity is not finishing.
                        if (!MediaGalleryActivityADInterface.this.isFinishing()) {
                            PrefUtils.put("PreferenceMediaSharedWithoutAd", 0);
                            interstitial.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                    @Override
                    public void onAdClosed() {

                    }

                });
            }
        }
    }

    protected void onAdPlaceholder() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // AdMob and Facebook AdView children are destroyed here, and the native banner behind the
        // rendered view.
        if (nativeBannerAd != null)
            nativeBannerAd.destroy();
        // The rendered native banner is not an AdView, so it is covered by the nativeBannerAd call
        // above rather than by this loop.
        FrameLayout fl_ad_holder = findViewById(R.id.fl_ad_holder);

        for (int x = 0; x < fl_ad_holder.getChildCount(); x++) {
            if (fl_ad_holder.getChildAt(x) != null) {
                if (fl_ad_holder.getChildAt(x) instanceof AdView)
                    ((AdView) (fl_ad_holder.getChildAt(x))).destroy();
                else if (fl_ad_holder.getChildAt(x) instanceof com.facebook.ads.AdView)
                    ((com.facebook.ads.AdView) (fl_ad_holder.getChildAt(x))).destroy();
            }
        }
    }
}
