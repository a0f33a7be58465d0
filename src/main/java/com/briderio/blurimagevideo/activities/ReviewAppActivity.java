/*
 * Asks the user to rate the app and records in preferences when a review counts as submitted. A
 * rating of four stars or more copies any typed text to the clipboard and opens the store page,
 * and onActivityResult marks the review submitted only if the user stayed there over ten seconds.
 * A lower rating shows a progress view and marks the review submitted after a three second delay.
 * onSaveInstanceState and onCreate carry the store start time across recreation, so the timing
 * survives if the activity is rebuilt while the store is open.
 */
package com.briderio.blurimagevideo.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.briderio.blurimagevideo.BlurEditorApplication;
import com.briderio.blurimagevideo.R;
import app.blur.model.BlurConstants;
import com.briderio.blurimagevideo.utilities.AppLinks;
import util2.PrefsStore;
import util2.MediaHelper;

import java.util.Date;

public class ReviewAppActivity extends AppCompatActivity {

    //time while playstore activity was shown .
    private long storeVisitTime;

    private void initViews() {

        RatingBar ratingBar = findViewById(R.id.rating_bar);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();

        // Index 2 is the filled-star layer of the standard rating bar drawable and takes the
        // accent color, while the two lower layers take alto.
        tintDrawable(stars.getDrawable(2), ContextCompat.getColor(this, R.color.colorAccent));
        tintDrawable(stars.getDrawable(1), ContextCompat.getColor(this, R.color.alto));
        tintDrawable(stars.getDrawable(0), ContextCompat.getColor(this, R.color.alto));

        findViewById(R.id.img_back).setOnClickListener((View v) -> onBackClick(v));
        findViewById(R.id.rl_review).setOnClickListener((View v) -> onSubmitReview(v));
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSubmitReview(View view) {

        RatingBar ratingBar = findViewById(R.id.rating_bar);

        // Ratings of 4 and 5 go to the store, and 3.5 or lower take the local thanks path.
        if (ratingBar.getRating() >= 4.0f) {

            String recommendationText = ((EditText) findViewById(R.id.txt_quick_complements_hint)).getText().toString().trim();

            // Empty or blank text copies nothing and shows no toast, but the store still opens.
            if (recommendationText.trim().length() > 0) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("app_review", recommendationText);

                if (clipboard != null)
                    clipboard.setPrimaryClip(clip);

                MediaHelper.showToast(getString(R.string.review_copied_for_playstore_paste_text), BlurConstants.toastType, Toast.LENGTH_LONG);
            }
            // Stamped before the store opens, and onActivityResult turns it into an elapsed time.
            // If no app can handle the intent, the activity stays open with this stamp set.
            storeVisitTime = new Date().getTime();

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLinks.PLAY_STORE_URL + getPackageName()));

            if (MediaHelper.canHandleIntent(this, goToMarket))
                startActivityForResult(goToMarket, 622);
        } else {
            findViewById(R.id.pb_submitting_review).setVisibility(View.VISIBLE);
            // Removing the listener keeps a second tap from posting another delayed finish during
            // the three second wait.
            findViewById(R.id.rl_review).setOnClickListener(null);

            BlurEditorApplication.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaHelper.showToast(ReviewAppActivity.this.getString(R.string.thanks_for_review_text), BlurConstants.toastType, Toast.LENGTH_LONG);
                    finish();
                    PrefsStore.putValue("PreferenceReviewSubmitted", true);
                }
            }, 3000);
        }
    }

    private void tintDrawable(Drawable drawable, int tintColor) {

        // On API 21 and up a tint is applied. Older versions get a SRC_IN color filter, which
        // keeps the star shapes and replaces their color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            DrawableCompat.setTint(drawable, tintColor);
        else
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 622 is the request code passed to startActivityForResult, so only the return from the
        // store is handled here.
        if (requestCode == 622) {
            if (storeVisitTime > 0) {
                // The field is reused for elapsed milliseconds. Leaving at 1,000,000 and returning
                // at 1,012,500 gives 12,500, which passes the 10,000 check. A value of 8,000 would
                // not pass, but the activity finishes either way.
                storeVisitTime = new Date().getTime() - storeVisitTime;

                // counts as submitted only if the user stayed in the store for more than 10 seconds
                if (storeVisitTime > 10000)
                    PrefsStore.putValue("PreferenceReviewSubmitted", true);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_app_activity);


        // Restores the stamp when the activity was recreated while the store was showing, so the
        // elapsed time is still measured.
        if (savedInstanceState != null && savedInstanceState.containsKey("googlePlayStoreActivityTime"))
            storeVisitTime = savedInstanceState.getLong("googlePlayStoreActivityTime");

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (storeVisitTime != 0)
            outState.putLong("googlePlayStoreActivityTime", storeVisitTime);
    }
}
