// Stand-in for the premium/ads SDK's helper calls (not served by any registry). Billing is not
// rebuilt: the user is never premium, offers and premium screens show nothing, ads show nothing.
package premium;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class PremiumUtils {
    private static final String TAG = "PremiumUtils";

    public static boolean isPremium() {
        return false;
    }

    public static void initPremium() {
    }

    public static void showPremiumOffer(AppCompatActivity activity, int source, int requestCode) {
        Log.i(TAG, "premium offer not available");
    }

    public static boolean checkPremiumStatus(Activity activity) {
        return isPremium();
    }

    public static void trackEvent(Activity activity, String event) {
        Log.i(TAG, "event " + event);
    }

    public static void showPremiumFragment(FragmentManager fragmentManager) {
        Log.i(TAG, "premium screen not available");
    }

    public static class Screens {
        public static void showPremiumScreen(Context context) {
            Log.i(TAG, "premium screen not available");
        }
    }

    public static class Prompts {
        public static void showReviewPrompt(Activity activity) {
            Log.i(TAG, "review prompt not available");
        }

        public static void showFeedbackPrompt(Activity activity) {
            Log.i(TAG, "feedback prompt not available");
        }
    }
}
