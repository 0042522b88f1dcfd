/*
 * Drives the user-centre WebView's UI state by writing straight into UserCenterActivity fields.
 * The loading bar follows page start and finish. Main-frame failures and 404 or 500 responses
 * blank the page and swap the web container for the tips layout. Navigations to schemes other than
 * http and https go to the system as an ACTION_VIEW intent instead of being loaded.
 */
package com.minolia.proguard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minolia.overseas.ui.UserCenterActivity;

import java.net.HttpURLConnection;

public class UserCenterWebViewClient extends WebViewClient {

    public final UserCenterActivity activity;

    public UserCenterWebViewClient(UserCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.loadingBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.loadingBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame errors switch to the tips view; a failed image or script leaves the page
        // shown.
        if (request.isForMainFrame()) {
            view.loadUrl("about:blank");
            activity.webContainer.setVisibility(View.GONE);
            activity.tipsLayout.setVisibility(View.VISIBLE);
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // A sub-resource request for /favicon.ico is passed through without effect, so a missing
        // icon never hides the page; any other sub-resource 404 or 500 still does.
        if (!request.isForMainFrame()) {
            String path = request.getUrl().getPath();
            if (path.endsWith("/favicon.ico")) {
                super.onReceivedHttpError(view, request, errorResponse);
                return;
            }
        }
        // Only 404 and 500 trigger the error view; a 403 or 503 response, for example, leaves the
        // returned page displayed.
        int code = errorResponse.getStatusCode();
        if (HttpURLConnection.HTTP_NOT_FOUND == code || HttpURLConnection.HTTP_INTERNAL_ERROR == code) {
            LogUtils.logDebug(UserCenterActivity.TAG, "web request error code: " + code);
            view.loadUrl("about:blank");
            activity.webContainer.setVisibility(View.GONE);
            activity.tipsLayout.setVisibility(View.VISIBLE);
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The URL is recorded on the activity before the scheme check, so it also holds non-web
        // links such as "mailto:" ones.
        activity.url = request.getUrl().toString();
        LogUtils.logDebug(UserCenterActivity.TAG, "current load url:" + activity.url);
        // Non-web links open in another app; returning true stops the WebView from loading them,
        // and a failure to start an app is swallowed, leaving the page unchanged.
        if (!(activity.url.startsWith("http:") || activity.url.startsWith("https:"))) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.url));
                activity.startActivity(intent);
            } catch (Exception ignored) {

            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Same logic for the string overload, which WebView calls on API levels before the
     * request-based overload existed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.url = url;
        LogUtils.logDebug(UserCenterActivity.TAG, "current load url:" + activity.url);
        if (!(activity.url.startsWith("http:") || activity.url.startsWith("https:"))) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.url));
                activity.startActivity(intent);
            } catch (Exception ignored) {

            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
