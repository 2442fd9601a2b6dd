/*
 * Builds the settings screen: a toolbar back button, rows that open a feedback email, the store
 * rating page, the developer's store page, a share chooser and a gift interstitial ad, plus a
 * version label and a banner ad. onCreate gives each row a shared fade animation and hands the
 * click to a private helper. shareApp calls createShareIntent once per target keyword and merges
 * the non-null results into one chooser. The interstitial and the banner each keep a retry counter
 * field that their ad listeners read and raise on load failure. The interstitial counter is reset
 * when the ad is closed, and a new load is queued at that point so the next gift tap can often
 * show at once.
 */
package com.bralerex.musicplayer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Filled in onCreate from the package manager; rateApp reads its packageName, so it stays null
     * if that lookup throws.
     */
    private PackageInfo packageInfo;
    private InterstitialAd interstitialAd;
    /**
     * Counts retries after failed interstitial loads since the last close; the failure listener
     * stops retrying once it reaches 3.
     */
    private int interstitialLoadCount = 0;
    /**
     * Counts banner retries; the failure listener stops once it reaches 5, and nothing in this
     * class resets it.
     */
    private int bannerLoadCount;
    private ProgressBar giftProgressBar;

    /**
     * Queries every activity that accepts a plain-text ACTION_SEND and picks the first whose
     * package or class name, lowercased, contains pkg. Only the candidate side is lowercased, so
     * pkg must already be lowercase. Returns an intent pinned to that package, or null if nothing
     * matches or nothing accepts the intent at all.
     */
    private Intent createShareIntent(String pkg) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        boolean found = false;
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // This is a substring test, so "line" also matches any name that contains "line"
                // somewhere inside it, such as "online".
                if (info.activityInfo.packageName.toLowerCase().contains(pkg)
                        || info.activityInfo.name.toLowerCase().contains(pkg)) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Vid Music Player");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.bralerex.musicplayer");
                    // Pinning the package makes this entry open that one app directly instead of
                    // asking again.
                    shareIntent.setPackage(info.activityInfo.packageName);
                    found = true;

                    break;
                }
            }

            if (!found) {
                return null;
            }

            return shareIntent;
        }
        return null;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // initial back button
        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.toolbar_settings_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                SettingsActivity.this.finish();
            }
        });
    }

    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@developer.example")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title));
        try {
            // The catch turns the case where no activity can handle the chooser into a short
            // toast.
            startActivity(Intent.createChooser(intent, "Send feedback"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(SettingsActivity.this, R.string.msg_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp() {
        try {
            // The market scheme opens the store app. If no activity handles it, the https page is
            // opened instead, and that fallback is not wrapped in a catch.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageInfo.packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                    + packageInfo.packageName)));
        }
    }

    private void openDeveloperPage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Sample+Studio")));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")));
        }
    }

    private void shareApp() {
        List<Intent> targetedShareIntents = new ArrayList<>();
        // The keywords are lowercase to fit the lowercase comparison in createShareIntent.
        String[] targetedShareApps = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        for (String targetedShareApp : targetedShareApps) {
            Intent intent = createShareIntent(targetedShareApp);
            if (intent != null) {
                targetedShareIntents.add(intent);
            }
        }
        // none of the share targets is installed
        if (targetedShareIntents.isEmpty()) {
            return;
        }

        // The first matched intent becomes the chooser's main target and the rest go in
        // EXTRA_INITIAL_INTENTS; remove(0) keeps it from being listed twice. For example, three
        // matches give one main target and two extra entries.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        startActivity(chooserIntent);
    }

    private void showGiftAd() {
        // If an ad is already loaded it shows at once. Otherwise the spinner appears, a load
        // starts, and after 5 seconds the spinner hides and the ad shows only if loading has
        // finished by then.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            giftProgressBar.setVisibility(View.VISIBLE);
            interstitialAd.loadAd(AppConstants.adRequest);
            // The interval equals the total time, so onTick has no real role and only onFinish
            // matters.
            new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                    // not used
                }

                public void onFinish() {
                    giftProgressBar.setVisibility(View.GONE);
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so state saved by the framework is not handed
        // to the superclass.
        super.onCreate(null);
        setContentView(R.layout.activity_settings);

        setupToolbar();

        LinearLayout llFeedback = (LinearLayout) findViewById(R.id.ll_settings_feedback);
        llFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                sendFeedback();
            }
        });

        LinearLayout llRate = (LinearLayout) findViewById(R.id.ll_settings_rate);
        llRate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                rateApp();
            }
        });

        LinearLayout llMoreApp = (LinearLayout) findViewById(R.id.ll_settings_moreapp);
        llMoreApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                openDeveloperPage();
            }
        });

        LinearLayout llShare = (LinearLayout) findViewById(R.id.ll_settings_share);
        llShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                shareApp();
            }
        });

        RelativeLayout llGift = (RelativeLayout) findViewById(R.id.ll_settings_gift);
        llGift.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                showGiftAd();
            }
        });

        giftProgressBar = (ProgressBar) findViewById(R.id.pb_settings_gift);
        // Tints the spinner with the toolbar color using MULTIPLY.
        giftProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,
                R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);

        TextView tvVersion = (TextView) findViewById(R.id.tv_settings_version);
        try {
            // If this throws, the version label keeps its layout text and packageInfo stays null.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception ex) {
        }

        // gift ad
        interstitialAd = new InterstitialAd(SettingsActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id_gift));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Allows 3 retries, so there are at most 4 load attempts before the ad is closed
                // again and the counter reset.
                if (interstitialLoadCount < 3) {
                    interstitialAd.loadAd(AppConstants.adRequest);
                    interstitialLoadCount++;
                }
            }

            @Override
            public void onAdClosed() {
                // The reset gives the next load a fresh retry budget, and reloading right after
                // close prepares an ad for the next gift tap.
                interstitialLoadCount = 0;
                interstitialAd.loadAd(AppConstants.adRequest);
            }
        });
        interstitialAd.loadAd(AppConstants.adRequest);

        // banner
        bannerLoadCount = 0;
        AdView adView = (AdView) findViewById(R.id.adView2);
        adView.loadAd(AppConstants.adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // After 5 retries the banner stays empty for the life of this activity.
                if (bannerLoadCount < 5) {
                    adView.loadAd(AppConstants.adRequest);
                    bannerLoadCount++;
                }
            }
        });
    }
}
