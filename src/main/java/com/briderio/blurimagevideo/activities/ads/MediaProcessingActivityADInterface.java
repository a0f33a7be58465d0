/*
 * Base activity for a media-processing screen that handles its ads and a one-time tooltip.
 * loadInterstitialAd is the entry point. It starts loading an AdMob interstitial, with a Facebook
 * interstitial as the fallback if that load fails. It then fills the ad holder through
 * loadNativeAd and shows the tooltip if the activity is resumed. showInterstitialOrFinish ends the
 * screen, either at once or after an interstitial; closing either interstitial calls finish(). The
 * resumed, tooltipShown and nativeAdLoaded flags are shared between lifecycle callbacks and the
 * loaders so the tooltip and the holder ad are set up once.
 */
package com.briderio.blurimagevideo.activities.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briderio.blurimagevideo.BlurEditorApplication;
import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.e.AdConstants;
import com.briderio.blurimagevideo.utilities.AdsUtils;
import com.briderio.blurimagevideo.utilities.DeviceUtils;
import com.briderio.blurimagevideo.utilities.PrefUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import showcase.library.position.Alignment;
import showcase.library.target.Target;
import showcase.library.tooltip.Tooltip;

import java.util.List;

public class MediaProcessingActivityADInterface extends AppCompatActivity {

    private InterstitialAd admobInterstitial;
    /**
     * Created only inside the AdMob failure callback, so it stays null until an AdMob interstitial
     * load has failed.
     */
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * Built once and reused for every later Facebook load, so the dismiss listener is attached a
     * single time.
     */
    private com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig facebookInterstitialConfig;
    /**
     * True between onResume and onPause; lets loadInterstitialAd show the tooltip only while the
     * screen is in the foreground.
     */
    private boolean resumed = false;
    /**
     * Set only after Tooltip.show runs, so a failed precondition in showTooltip allows a later
     * retry from onResume.
     */
    private boolean tooltipShown = false;
    /**
     * Once true, loadNativeAd does nothing. It is set after a native ad is bound, or when the
     * banner or Facebook native ad reports a load.
     */
    private boolean nativeAdLoaded = false;

    /**
     * Tooltip show callback. On phones only, it moves the play-media row right by a 160-pixel left
     * margin; tablets keep their layout. The cast requires the row's parent to be a LinearLayout.
     */
    private void shiftPlayMedia(Target target) {
        View view = findViewById(R.id.ll_play_media);
        if (view != null) {
            if (!DeviceUtils.isTablet(this)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.leftMargin = 160;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Tooltip dismiss callback; sets the margin back to zero on every device, which is harmless on
     * tablets where it was never changed.
     */
    private void resetPlayMedia() {
        View view = findViewById(R.id.ll_play_media);
        if (view != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = 0;
            view.setLayoutParams(params);
        }
    }

    /**
     * Shows the tooltip only if the user is not ad-free, the watch-and-share layout has a nonzero
     * top, and more than 5 videos were converted. The Y offset is the layout top in dp plus 7.5,
     * truncated: a 300 px top at density 2 gives 150 + 7.5 = 157.5, cast to 157.
     */
    private void showTooltip() {
        int layoutTop = findViewById(R.id.layout_watch_and_share).getTop();
        if(!AdsUtils.isAdFree() && layoutTop > 0 && (int)PrefUtils.get("PreferenceTotalVideosConverted", 0) > 5){
            Tooltip.Builder tooltipParams = new Tooltip.Builder(AdConstants.TOOLTIP_ID);
            tooltipParams.setOnShowListener((target)->{shiftPlayMedia(target);});
            tooltipParams.setOnDismissListener(()->{resetPlayMedia();});
            // Clicks on the tooltip are consumed with no action; with setCancelable(false), the
            // show/dismiss listeners are the only tooltip callbacks that affect the layout.
            tooltipParams.setOnClickListener(target->{return;});
            tooltipParams.setCancelable(false);
            tooltipParams.setAlignment(Alignment.TOP_LEFT);
            tooltipParams.setOffsetY((int) ((int) DeviceUtils.pxToDp(layoutTop, this) + 7.5));
            tooltipParams.build();
            Tooltip.show(this, tooltipParams);
            tooltipShown = true;
        }
    }

    /**
     * The AdMob instance is reused across calls and a new request is sent only if no ad is loaded
     * yet. The listener is replaced on every call. Any exception in this setup is caught so the
     * holder ad and tooltip steps below still run.
     */
    protected void loadInterstitialAd(){
        if(!AdsUtils.isAdFree()) {
            try {
                if (admobInterstitial == null) {
                    admobInterstitial = new InterstitialAd(this);
                    admobInterstitial.setAdUnitId(AdConstants.Admob.getInterstitialId());
                }
                if (!admobInterstitial.isLoaded()) {
                    AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, DeviceUtils.getAdExtras()).build();
                    admobInterstitial.loadAd(request);
                }
                admobInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Closing the interstitial is what ends the activity after
                        // showInterstitialOrFinish has shown it.
                        finish();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        // Fallback path: a Facebook interstitial is created lazily and loaded only
                        // if it has nothing loaded, so repeated AdMob failures do not stack
                        // requests.
                        if (facebookInterstitial == null) {
                            facebookInterstitial = new com.facebook.ads.InterstitialAd(MediaProcessingActivityADInterface.this, AdConstants.Facebook.getInterstitialId());
                        }
                        if(facebookInterstitialConfig == null) {
                            facebookInterstitialConfig = facebookInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                                @Override
                                public void onInterstitialDisplayed(Ad ad) {

                                }

                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    // Like the AdMob close handler, dismissing the fallback
                                    // interstitial finishes the activity.
                                    finish();
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {

                                }

                                @Override
                                public void onAdLoaded(Ad ad) {

                                }

                                @Override
                                public void onAdClicked(Ad ad) {

                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {

                                }
                            }).build();
                        }
                        if(!facebookInterstitial.isAdLoaded()){
                            facebookInterstitial.loadAd(facebookInterstitialConfig);
                        }
                    }
                });
            }catch(Exception ex){}
            loadNativeAd();
            // If the screen is paused now, onResume retries the tooltip later, since
            // admobInterstitial is non-null by then.
            if(resumed && !tooltipShown) {
                showTooltip();
            }
        }
    }


    /**
     * Fills the ad_view_holder frame. It prefers the first cached unified native ad from the
     * application. Without one, it adds an AdMob banner sized to the holder, whose load failure
     * switches to a Facebook native ad.
     */
    protected void loadNativeAd(){
        if(!nativeAdLoaded) {
            FrameLayout adHolder = (FrameLayout) findViewById(R.id.ad_view_holder);
            if (adHolder != null) {
                // Old children are cleared first because the inflate below attaches a fresh layout
                // to the holder.
                if (adHolder.getChildCount() > 0) {
                    adHolder.removeAllViews();
                }
                List<UnifiedNativeAd> adList = BlurEditorApplication.getNativeAds();
                if (adList != null && adList.size() != 0) {
                    // Only the first cached ad is used; refreshNativeAds is called after use and
                    // also when the cache is empty.
                    UnifiedNativeAd nativeAd = adList.get(0);
                    String store = nativeAd.getStore();
                    String advertiser = nativeAd.getAdvertiser();
                    String headline = nativeAd.getHeadline();
                    String body = nativeAd.getBody();
                    String cta = nativeAd.getCallToAction();
                    nativeAd.getStarRating();
                    NativeAd.Image icon = nativeAd.getIcon();

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // With attachToRoot true, inflate returns adHolder itself, so adView here is
                    // the holder and the lookups below find views inside the attached layout.
                    View adView = inflater.inflate(R.layout.admob_gallery_native_ad_medium, adHolder, true);
                    Button callToActionView = findViewById(R.id.cta);
                    TextView headlineView = findViewById(R.id.primary);
                    MediaView mediaView = (MediaView) findViewById(R.id.media_view);
                    TextView designatedView = (TextView) findViewById(R.id.secondary);
                    ImageView iconView = findViewById(R.id.icon);
                    TextView bodyView = findViewById(R.id.body);
                    RatingBar ratingBarView = findViewById(R.id.rating_bar);
                    // The rating bar is disabled and later hidden, so star ratings are never
                    // displayed.
                    ratingBarView.setEnabled(false);
                    UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) adView.findViewById(R.id.native_ad_view);
                    nativeAdView.setCallToActionView(callToActionView);
                    nativeAdView.setHeadlineView(headlineView);
                    nativeAdView.setMediaView(mediaView);
                    designatedView.setVisibility(View.VISIBLE);
                    String designation = "";
                    // The advertiser wins whenever it is non-empty; the store is used only when
                    // the advertiser is empty. With both empty, no view is registered and the
                    // secondary line shows empty text but stays visible.
                    if (!TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)) {
                        nativeAdView.setStoreView(designatedView);
                        designation = store;
                    } else if (!TextUtils.isEmpty(advertiser)) {
                        nativeAdView.setAdvertiserView(designatedView);
                        designation = advertiser;
                    }

                    headlineView.setText(headline);
                    callToActionView.setText(cta);
                    designatedView.setText(designation);
                    designatedView.setVisibility(View.VISIBLE);

                    ratingBarView.setVisibility(View.GONE);
                    if (icon != null) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(icon.getDrawable());
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                    // The body view is optional in the layout, so it is registered only when
                    // present.
                    if (bodyView != null) {
                        bodyView.setText(body);
                        nativeAdView.setBodyView(bodyView);
                    }
                    // Called after every asset view is registered, so the SDK binds the ad to the
                    // complete set of views.
                    nativeAdView.setNativeAd(nativeAd);
                    BlurEditorApplication.refreshNativeAds();
                    nativeAdLoaded = true;
                } else {
                    BlurEditorApplication.refreshNativeAds();
                    // Holder size in dp, each side capped at 1200. The MEDIUM_RECTANGLE check
                    // comes first, so a holder 800×300 dp gets a medium rectangle, not a
                    // leaderboard. An 800×120 holder gets LEADERBOARD, and 400×120 falls through
                    // to LARGE_BANNER (400 ≤ 468 but > 320).
                    int adWidth = (int) DeviceUtils.pxToDp(adHolder.getWidth(), adHolder.getContext());
                    int adHeight = (int) DeviceUtils.pxToDp(adHolder.getHeight(), adHolder.getContext());
                    if (adHeight > 1200) adHeight = 1200;
                    if (adWidth > 1200) adWidth = 1200;
                    AdView adView = new AdView(adHolder.getContext());
                    if (adWidth > 300 && adHeight > 250) {
                        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                    } else if (adWidth > 728 && adHeight > 90) {
                        adView.setAdSize(AdSize.LEADERBOARD);
                    } else if (adWidth > 468 && adHeight > 60) {
                        adView.setAdSize(AdSize.FULL_BANNER);
                    } else if (adWidth > 320 && adHeight > 100) {
                        adView.setAdSize(AdSize.LARGE_BANNER);
                    } else {
                        adView.setAdSize(AdSize.SMART_BANNER);
                    }
                    adView.setAdUnitId(AdConstants.Admob.getBannerId());
                    AdRequest adRequest = new AdRequest
                            .Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, DeviceUtils.getAdExtras())
                            .build();
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A new Facebook native ad is created on each banner failure; when it
                            // loads, it replaces the banner in the same holder.
                            com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(MediaProcessingActivityADInterface.this, AdConstants.Facebook.getNativeId());
                            NativeAdListener nativeAdListener = new NativeAdListener() {
                                @Override
                                public void onMediaDownloaded(Ad ad) {

                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {

                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    // Set before the isAdLoaded check, so later loadNativeAd calls
                                    // are skipped even if rendering does not happen.
                                    nativeAdLoaded = true;
                                    if (nativeAd.isAdLoaded()) {
                                        FrameLayout holder = (FrameLayout) findViewById(R.id.ad_view_holder);
                                        if (holder.getChildCount() > 0) {
                                            holder.removeAllViews();
                                        }
                                        View adView = NativeAdView.render(MediaProcessingActivityADInterface.this, nativeAd);
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        lp.gravity = Gravity.CENTER;
                                        adHolder.addView(adView, lp);
                                    }
                                }

                                @Override
                                public void onAdClicked(Ad ad) {

                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {

                                }
                            };
                            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
                        }

                        @Override
                        public void onAdLoaded() {
                            // Only a successful banner load marks the holder done; until then,
                            // another loadNativeAd call rebuilds the holder.
                            nativeAdLoaded = true;
                        }
                    });
                    adView.loadAd(adRequest);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    // The banner is added to the holder right away, before its load result
                    // arrives.
                    adHolder.addView(adView, lp);

                }
            }
        }
    }

    /**
     * Ends the screen. When ads apply and the count allows, it shows AdMob if loaded, else
     * Facebook if loaded, and finish() then runs from that ad's close callback. Otherwise it
     * finishes at once. Count examples: 10 and 0 skip (multiples of 5), 7 shows, 21 skips
     * (multiple of 3), 22 shows.
     */
    protected void showInterstitialOrFinish(){
        if(!AdsUtils.isAdFree()) {
            boolean isReviewSubmitted = (boolean) PrefUtils.get("PreferenceReviewSubmitted", false);
            boolean showAds = true;
            // Until a review is submitted, skip the interstitial on every 5th conversion (every 3rd from 20 on)
            if (!isReviewSubmitted) {
                int count = (int) PrefUtils.get("PreferenceTotalVideosConverted", 0);
                // Users who submitted a review skip this block and always get an interstitial when
                // one is loaded.
                if (count < 20) {
                    if (count % 5 == 0) {
                        showAds = false;
                    }
                } else {
                    if (count % 3 == 0) {
                        showAds = false;
                    }
                }
            }

            if (showAds) {
                if (admobInterstitial != null && admobInterstitial.isLoaded()) {
                    admobInterstitial.show();
                } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    facebookInterstitial.show();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }else{
            finish();
        }
    }

    /**
     * Returns true unconditionally here; being public and non-final, subclasses can override it.
     */
    public boolean canExitOnBack(){
        return true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Cleared so a load completing in the background does not show the tooltip off screen.
        resumed = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        resumed = true;
        // The tooltip retries only after loadInterstitialAd has created the AdMob instance. It
        // stays null for ad-free users or if creating it threw.
        if (admobInterstitial != null && !tooltipShown) {
            showTooltip();
        }
    }
}
