/*
 * Loads a remote privacy policy page into a WebView behind a blocking progress dialog. Any page
 * finishing closes the dialog, and so does leaving the view. Links tapped inside the page open in
 * the same WebView. A load error shows both a toast and a reusable alert dialog carrying the
 * WebView's error description.
 */
package com.jalriren.geekapp.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalriren.geekapp.R;

public class PrivacyPolicyFragment extends Fragment {

    private static final String TAG = PrivacyPolicyFragment.class.getSimpleName();
    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_privacy, container, false);
        getActivity().getActionBar().setTitle("Privacy Policy");
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        webView = (WebView) rootView.findViewById(R.id.ppWebView);
        // Scripts in the loaded page run only because this is enabled; the WebView default leaves
        // JavaScript off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Created once and reused for every load error; each error overwrites its title, message
        // and button.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        // ProgressDialog.show creates and displays the dialog at once, before loadUrl is even
        // called, so it covers the screen for the whole first load.
        progressDialog= ProgressDialog.show(getActivity(), "Privacy Policy", "Loading...");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "Processing webview url click...");
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished loading URL: " + url);
                // onPageFinished fires for every page, including links followed later, so the
                // dialog is dismissed only while it is still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The toast and the alert both appear for each failed resource the WebView
                // reports. A page with several failing loads therefore shows several toasts, while
                // the one alert only takes the latest description.
                Log.e(TAG, "Error: " + description);
                Toast.makeText(getActivity(), "Oh no! Failed to load our privacy policy. Please check your internet connection and try again", Toast.LENGTH_SHORT).show();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    // The handler does nothing: pressing OK just closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();
            }
        });
        webView.loadUrl("https://policy-host.example/privacy.html");
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog when the view goes away before any page finished. If onPageFinished
        // already dismissed it, this call has no further effect.
        progressDialog.dismiss();
        super.onDestroyView();
    }
}
