package util2;

import android.app.Activity;

/**
 * A screen's hooks for the premium SDK's ads. The SDK stand-in shows no ads, so the lifecycle
 * hooks have nothing to show or hide.
 */
public class AdLifecycleHelper {
    public AdLifecycleHelper(Activity activity) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Another app is about to open over this screen: same call as before every other hand-off. */
    public void onShareStarted() {
        PremiumFacade.initPremium();
    }
}
