/*
 * Shows one expanded VIP item from intent extras: title, optional timestamp, optional image and a
 * web page loaded from DATA_URL, with a spinner until that page finishes. onCreate reads each
 * extra once and stores several in fields; onClick handles only the optional link button, using
 * the stored primary and backup links. There is no interstitial here, and back falls through to
 * the default behavior. The bottom banner loads unless a preference turns it off, and it follows
 * the activity's pause, resume and destroy calls.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalriren.geekapp.app.AppController;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ExpVIPActivity extends Activity implements View.OnClickListener {

    /**
     * Kept as a field so the WebViewClient callback can hide it after onCreate returns.
     */
    ProgressBar progressBar = null;
    String desc = null;
    String name = null;
    String feedImageUrl = null;
    boolean showButton = false;
    String buttonText = null;
    String buttonLink = null;
    String buttonBackupLink = null;

    private AdView adView;

    /**
     * Holds the ID extra as read in onCreate; it stays null when the extra is absent.
     */
    String id = null;
    SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler on every creation of this screen. It logs the
        // crash and forwards it to AppController.platformHandler only when that is set.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("Error", "Uncaught exception", ex);
                if (AppController.platformHandler != null)
                    AppController.platformHandler.uncaughtException(thread, ex);
            }
        });

        setContentView(R.layout.vip_feed_expanded);

        prefs = this.getSharedPreferences(
                PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);

        // For Admob
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // A missing key counts as "true", so the banner loads unless the stored value is something
        // other than "true", ignoring case.
        if (prefs.getString(
                PrefKey.SHOW_BOTTOM_AD_EXP.getKey(), "true")
                .equalsIgnoreCase("true"))
            adView.loadAd(adRequest);

        setTitle(getIntent().getExtras().getString("NAME"));

        getActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#045F0E")));
        getActionBar()
                .setIcon(
                        new ColorDrawable(getResources().getColor(
                                android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Colour status bar on API 21 and above
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            // Drawing system bar backgrounds, with translucent status cleared, is what lets
            // setStatusBarColor below take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(
                    R.color.notification_bar_color));
        }

        TextView name = (TextView) findViewById(R.id.name);
        TextView timestamp = (TextView) findViewById(R.id.timestamp);
        FeedImageView feedImageView1 = (FeedImageView) findViewById(R.id.feedImage1);
        WebView dataWebView = (WebView) findViewById(R.id.dataWebView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        Button notifButton = (Button) findViewById(R.id.notifButton);
        notifButton.setOnClickListener(this);

        name.setText(getIntent().getExtras().getString("NAME"));

        String timestampStr = getIntent().getExtras().getString("TIME");

        // A null or empty TIME extra hides the row instead of showing blank text.
        if (timestampStr != null && !timestampStr.equals("")) {
            timestamp.setVisibility(View.VISIBLE);
            timestamp.setText(timestampStr);
        } else
            timestamp.setVisibility(View.GONE);

        id = getIntent().getExtras().getString("ID");

        desc = getIntent().getExtras().getString("DESC");
        this.name = getIntent().getExtras().getString("NAME");
        feedImageUrl = getIntent().getExtras().getString(
                "FEED_IMAGE");

        // Case-insensitive match on "t" alone: "T" shows the button, while "true", "yes" or a
        // missing extra hide it.
        showButton = getIntent().getExtras().getString("SHOW_BUTTON") != null ? getIntent()
                .getExtras().getString("SHOW_BUTTON")
                .equalsIgnoreCase("t") : false;

        buttonText = getIntent().getExtras().getString("BUTTON_TEXT");
        buttonLink = getIntent().getExtras().getString("BUTTON_LINK");

        buttonBackupLink = getIntent().getExtras().getString("BUTTON_BACKUP_LINK");

        // While hidden, the button can't be tapped, so onClick's only branch is reachable only
        // when showButton is true.
        if (showButton) {
            notifButton.setVisibility(View.VISIBLE);
            notifButton.setText(buttonText);
        } else {
            notifButton.setVisibility(View.GONE);
        }

        String image1 = getIntent().getExtras().getString("FEED_IMAGE");
        if (image1 != null) {
            // The request may be deferred until layout, since FeedImageView skips loading while it
            // has zero size and isn't wrap-content in both directions.
            feedImageView1.setImageUrl(image1, AppController
                    .getInstance().getImageLoader());
            feedImageView1.setVisibility(View.VISIBLE);
            feedImageView1
                    .setResponseObserver(new FeedImageView.ResponseObserver() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
        } else {
            feedImageView1.setVisibility(View.GONE);
        }

        String dataUrl = getIntent().getExtras().getString("DATA_URL");

        dataWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        dataWebView.setScrollContainer(false);
        // JavaScript runs for the page loaded from DATA_URL.
        dataWebView.getSettings().setJavaScriptEnabled(true);

        // Installing a client keeps navigation inside this WebView and gives the hook that hides
        // the spinner.
        dataWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        // Show Progress Bar
        progressBar.setVisibility(View.VISIBLE);
        // The spinner is shown first so the page-finished callback always has something to hide.
        dataWebView.loadUrl(dataUrl);

    }

    /**
     * Closes the screen for any selected item, including the up arrow enabled in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // App icon in action bar clicked; close this screen
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {

        // Only ActivityNotFoundException from the primary link triggers the backup. Other
        // exceptions from that first attempt are not caught here.
        if (view.getId() == R.id.notifButton) {

            try {
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(buttonLink));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e1) {
                // Broken Link, try again using different website
                try {
                    Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW, Uri
                            .parse(buttonBackupLink));
                    // If the backup link fails as well, the error is only logged.
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onPause() {
        // Pauses the banner before the activity pauses; the null check covers an adView that was
        // never assigned.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the banner after the activity has resumed, the reverse of the order in onPause.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the banner before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // With no interstitial on this screen, back goes straight to the default behavior, which
        // finishes the activity.
        super.onBackPressed();

    }
}
