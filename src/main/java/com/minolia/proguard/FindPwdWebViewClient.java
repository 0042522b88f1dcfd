/*
 * Ties the activity's progress bar to page loading: the bar is shown when a page starts loading
 * and hidden when it finishes, so it reflects whichever of the two events came last.
 */
package com.minolia.proguard;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minolia.overseas.ui.FindPwdActivity;

public class FindPwdWebViewClient extends WebViewClient {

    public final FindPwdActivity activity;

    public FindPwdWebViewClient(FindPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }
}
