/*
 * Connects the WebView in a CustomActivity to that activity's screen and to apps outside it. Page
 * start and finish show and hide the activity's progress bar. Load failures blank the page and
 * swap the loading layout for the tips layout. Every navigation is recorded in activity.url. Links
 * other than http and https are handed to the system through openExternalUrl, which can fall back
 * to a store page for the package an intent names.
 */
package com.minolia.proguard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minolia.overseas.ui.CustomActivity;

import java.net.HttpURLConnection;

public class CustomWebViewClient extends WebViewClient {
    /**
     * The host activity, whose progressBar, loadingLayout, tipsLayout and url fields every
     * callback reads or writes.
     */
    public final CustomActivity activity;

    /**
     * Set by openExternalUrl before startActivity, so its catch block can still read the package
     * after a launch fails; null for non-intent links.
     */
    public String lastPackageName;

    public CustomWebViewClient(CustomActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        // On API 21 and up, only a main-frame failure replaces the page, so a broken image or
        // script leaves the page as it is; below that, every reported error does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                activity.loadingLayout.setVisibility(View.GONE);
                activity.tipsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            view.loadUrl("about:blank");
            activity.loadingLayout.setVisibility(View.GONE);
            activity.tipsLayout.setVisibility(View.VISIBLE);
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reacts only when the path contains "rush" and the request is for the main frame or
            // is not the favicon; an HTTP error that matches then still needs a 404 or 500 status.
            if ((request.isForMainFrame() || !request.getUrl().getPath().endsWith("/favicon.ico")) &&
                    request.getUrl().getEncodedPath().contains("rush")) {
                int code = errorResponse.getStatusCode();
                if (HttpURLConnection.HTTP_NOT_FOUND == code || HttpURLConnection.HTTP_INTERNAL_ERROR == code) {
                    LogUtils.logDebug(CustomActivity.TAG, "web request error code: " + code);
                    view.loadUrl("about:blank");
                    activity.loadingLayout.setVisibility(View.GONE);
                    activity.tipsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                super.onReceivedHttpError(view, request, errorResponse);
                return;
            }
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.url = url;
        LogUtils.logDebug(CustomActivity.TAG, "current load url:" + activity.url);
        // Web links go to the superclass, which returns false, so the WebView loads them itself;
        // any other scheme returns true and leaves the page where it is.
        if (activity.url.startsWith("http:") || activity.url.startsWith("https:")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        openExternalUrl(url);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        activity.url = request.getUrl().toString();
        LogUtils.logDebug(CustomActivity.TAG, "current load url:" + activity.url);
        if (activity.url.startsWith("http:") || activity.url.startsWith("https:")) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        openExternalUrl(activity.url);
        return true;
    }

    public final void openExternalUrl(String url) {
        try {
            Intent intent;
            if (url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Opened as a browser would: only browsable activities, not one the page names.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                lastPackageName = intent.getPackage();
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                lastPackageName = null;
            }
            // If no activity can handle a non-intent link, lastPackageName is null, so the catch
            // block below does nothing and the failure is dropped.
            activity.startActivity(intent);
        } catch (Exception e) {
            // Fall back to the store page of the package the intent pointed at
            if (lastPackageName != null) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + lastPackageName)));
                } catch (ActivityNotFoundException ex) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + lastPackageName)));
                }
            }
        }
    }
}
