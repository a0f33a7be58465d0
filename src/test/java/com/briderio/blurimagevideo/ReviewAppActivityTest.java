/*
 * Tests the review screen's two outcomes under Robolectric. A rating of four stars copies the
 * typed text to the clipboard, shows a toast and starts a view of the store page. A lower rating
 * shows a progress bar, then finishes the screen with a thank-you toast after three seconds of
 * looper time, and stores the submitted flag in PrefsStore. A shared helper prepares the screen
 * before each test clicks rl_review.
 */
package com.briderio.blurimagevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import com.briderio.blurimagevideo.activities.ReviewAppActivity;
import com.briderio.blurimagevideo.utilities.AppLinks;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import util2.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class ReviewAppActivityTest {
  /**
   * Builds a fully set-up activity so its views exist, then fills the rating and the text the
   * tests later expect in the clipboard.
   */
  private static ReviewAppActivity rate(float stars) {
    ReviewAppActivity activity = Robolectric.buildActivity(ReviewAppActivity.class).setup().get();
    ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(stars);
    ((EditText) activity.findViewById(R.id.txt_quick_complements_hint)).setText("Handy app");
    return activity;
  }

  @Test
  public void fourStarsOrMoreCopyTheReviewAndOpenTheStorePage() {
    ReviewAppActivity activity = rate(4);
    Uri store = Uri.parse(AppLinks.PLAY_STORE_URL + activity.getPackageName());
    ResolveInfo storeApp = new ResolveInfo();
    storeApp.activityInfo = new ActivityInfo();
    storeApp.activityInfo.packageName = "store.app";
    storeApp.activityInfo.name = "store.app.DetailsActivity";
    // Registers an app for the store view intent, so the package manager can resolve the store
    // link.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), storeApp);

    activity.findViewById(R.id.rl_review).performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Handy app", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(activity.getString(R.string.review_copied_for_playstore_paste_text), ShadowToast.getTextOfLatestToast());
    // The store page is started for a result, carrying the package's store Uri as its data.
    assertEquals(store, shadowOf(activity).getNextStartedActivityForResult().intent.getData());
  }

  @Test
  public void fewerStarsThankAndCloseAfterAWhile() {
    ReviewAppActivity activity = rate(3);
    activity.findViewById(R.id.rl_review).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_submitting_review).getVisibility());
    // Three seconds of main-looper time let the delayed close and its toast run.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    assertTrue(activity.isFinishing());
    assertEquals(activity.getString(R.string.thanks_for_review_text), ShadowToast.getTextOfLatestToast());
    // The submitted state is read back under the same key the screen writes.
    assertEquals(true, PrefsStore.getValue("PreferenceReviewSubmitted", false));
  }
}
