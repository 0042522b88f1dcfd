/*
 * Shows one full-screen web page and turns the page's script calls into an activity result for its
 * caller. onCreate reads the url extra and builds a square-cornered RoundWebView inside the
 * layout's container. It wires UserCenterWebViewClient for navigation and errors and a
 * WebChromeClient for the progress line, then loads the page. The tips layout's reload button
 * loads the current url again. Every JsBridge method hops to the UI thread; all but bindFacebook
 * end the activity through finishWith, while bindFacebook starts a Facebook sign-in whose reply
 * comes back through onActivityResult. onDestroy unregisters that callback and tears the WebView
 * down.
 */
package com.minolia.overseas.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.minolia.proguard.FacebookBindCallback;
import com.minolia.proguard.LogUtils;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.ResourceUtils;
import com.minolia.proguard.UserCenterWebViewClient;

import java.util.Arrays;

/**
 * User centre page opened from the float icon for request code 10100, with its URL in the "url"
 * extra. The page ends it through the "android" bridge: 10100 hides the float icon, 10101 logs
 * out, 10102 with "url" opens that page in a WebPageDialog; any other result (RESULT_CANCELED
 * from close() or back) shows the float icon again.
 */
public class UserCenterActivity extends AppCompatActivity {
    public static final String TAG = "UserCenterActivity";
    /**
     * Created in onCreate and set to null in onDestroy, so code that can run after destruction has
     * to check it.
     */
    public RoundWebView webView;
    /**
     * Follows the page's load progress, passed on as the raw 0 to 100 value from the chrome
     * client.
     */
    public LineProgressBar loadingBar;
    public RelativeLayout webContainer;
    /**
     * Error tips holding the reload button; the button hides them and shows webContainer again.
     */
    public RelativeLayout tipsLayout;
    public String url;
    /**
     * Null until the first bindFacebook; onDestroy unregisters it and sets it back to null.
     */
    public CallbackManager callbackManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding here lets the Facebook SDK complete a sign-in started from this activity with
        // logInWithReadPermissions.
        super.onActivityResult(requestCode, resultCode, data);
        // Only set once the page has asked for a Facebook bind.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so on back the caller always gets
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at run time through ResourceUtils, not through
        // generated R fields.
        setContentView(ResourceUtils.getResourceId(UserCenterActivity.this, "layout", "yxoc_activity_user_center"));

        //申明全面屏显示
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // UserCenterWebViewClient updates url on each navigation, so reload loads the last page.
        url = getIntent().getStringExtra("url");
        webContainer = findViewById(ResourceUtils.getResourceId(this, "id", "web_container_uc"));
        tipsLayout = findViewById(ResourceUtils.getResourceId(this, "id", "rl_tips_uc"));
        loadingBar = findViewById(ResourceUtils.getResourceId(this, "id", "lpb_loading_uc"));
        loadingBar.setColor(Color.parseColor("#FF9900"));

        // Radius 0 gives square corners; the transparent background lets the layout show through
        // until the page paints.
        webView = new RoundWebView(UserCenterActivity.this, 0);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Page scripts reach JsBridge under the name android; the methods are callable only
        // because JavaScript is enabled just below.
        webView.addJavascriptInterface(new JsBridge(), "android");
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setLoadsImagesAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);
        // With the wide viewport, the page is laid out at its own viewport width and then scaled
        // down to fit the screen.
        ws.setLoadWithOverviewMode(true);
        webView.setVerticalScrollBarEnabled(false); //隐藏滚动条
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Devices before Lollipop have no mixed-content setting, so the call is skipped there.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        // Fixed at 100 percent so the system font size does not rescale the page.
        ws.setTextZoom(100);

        //去除渐变色
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new UserCenterWebViewClient(UserCenterActivity.this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadingBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.loadUrl(url);
        LogUtils.logDebug(TAG, "first load url:" + url);

        View button = findViewById(ResourceUtils.getResourceId(UserCenterActivity.this, "id", "bt_reload_uc"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsLayout.setVisibility(View.GONE);
                webContainer.setVisibility(View.VISIBLE);
                LogUtils.logDebug(TAG, "webUrl: " + url);
                // Clearing the cache first makes the retry fetch the page again instead of reusing
                // a cached copy.
                webView.clearCache(true);
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onDestroy() {
        // LoginManager is a shared instance, so the callback is removed before this activity goes,
        // or it would keep a reference to it.
        if (callbackManager != null) {
            LoginManager.getInstance().unregisterCallback(callbackManager);
            callbackManager = null;
        }
        super.onDestroy();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            // The WebView is taken out of its container before destroy, as WebView requires, after
            // it has been blanked and unhooked from both clients.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Finishes with a result code and an optional intent; called on the UI thread.
     */
    public final void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * Exposed to page scripts as "android". Calls arrive on a WebView thread, so each one is
     * posted to the UI thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWith(RESULT_CANCELED, null);
                }
            });
        }

        @JavascriptInterface
        public void closeFloat() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWith(10100, null);
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWith(10101, null);
                }
            });
        }

        @JavascriptInterface
        public void openPage(final String pageUrl) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("url", pageUrl);
                    finishWith(10102, intent);
                }
            });
        }

        @JavascriptInterface
        public void bindFacebook() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The token comes back to the page through FacebookBindCallback, as
                    // bindCallBack('5', token).
                    LoginHelper.initFacebook(UserCenterActivity.this);
                    // Created and registered only once per activity, so a second bind request
                    // reuses the same callback instead of registering another
                    // FacebookBindCallback.
                    if (callbackManager == null) {
                        callbackManager = CallbackManager.Factory.create();
                        LoginManager.getInstance().registerCallback(callbackManager, new FacebookBindCallback(UserCenterActivity.this));
                    }
                    // Every call starts a new sign-in asking for public_profile and email; its
                    // outcome returns through onActivityResult above.
                    LoginManager.getInstance().logInWithReadPermissions(UserCenterActivity.this, Arrays.asList("public_profile", "email"));
                }
            });
        }
    }
}
