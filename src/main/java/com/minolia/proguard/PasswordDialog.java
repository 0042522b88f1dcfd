/*
 * Shows a web page in a dialog over the activity. The page gets a bridge named "android" whose
 * toContinue either closes the dialog and starts a purchase, or opens CustomActivity with text
 * supplied by the page. The constructor builds the view, configures and loads the WebView, and
 * registers a receiver that closes the dialog on the "com.yxoc.billing" or "com.yxoc.logout" local
 * broadcast. dismiss undoes both the registration and the WebView. A progress bar and the title
 * bar follow the page's loading state and title.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minolia.overseas.ui.CustomActivity;
import com.minolia.overseas.ui.RoundWebView;

/**
 * 支付页面
 */
public class PasswordDialog extends TitleBarDialog {
    public Activity activity;
    public BroadcastReceiver mBR;
    public WebView webView;
    public ProgressBar progressBar;

    /**
     * initWebView must run before loadUrl so that JavaScript and the bridge are already in place
     * for the first page.
     */
    public PasswordDialog(Activity activity, String mURL) {
        super(activity);
        this.activity = activity;
        setContentView(ResourceUtils.getResourceId(activity, "layout", "yxoc_activity_pwd"));
        setTitleBar("  ", false, true);
        // Dialog.cancel ends in dismiss, so the close button also runs the receiver and WebView
        // teardown below.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        progressBar = findViewById(ResourceUtils.getResourceId(activity, "id", "pb_loading2"));
        RelativeLayout container = findViewById(ResourceUtils.getResourceId(activity, "id", "web_container_pwd"));
        webView = new RoundWebView(getContext(), 0);
        webView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        initWebView();
        webView.loadUrl(mURL);
        // Touches outside the dialog no longer close it, so only the close button, a broadcast or
        // the bridge ends it that way.
        setCanceledOnTouchOutside(false);
        //　加载广播监听器
        mBR = new BroadcastReceiver() {
            // Either registered action closes the dialog, whatever the intent carries.
            public void onReceive(Context context, Intent intent) {
                dismiss();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yxoc.billing");
        filter.addAction("com.yxoc.logout");
        // Registered on the application context's local broadcast manager, so only in-process
        // broadcasts reach it. The matching unregister is in dismiss.
        LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).registerReceiver(mBR, filter);
    }

    public final void initWebView() {
        // The bridge object is added before any load, so page scripts can call
        // window.android.toContinue.
        webView.addJavascriptInterface(new JsBridge(), "android");
        WebSettings webSettings = webView.getSettings();
        // 支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadsImagesAutomatically(true); // 加载图片
        webSettings.setDomStorageEnabled(true); // 启用DOM存储
        webSettings.setSupportZoom(false); // 不支持缩放,隐藏缩放控件;
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // 页面自适应宽度
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With mixed content never allowed, an HTTPS page here cannot load HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);
        // File access is turned off, while content-provider access stays on.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setTextZoom(100);
        // 启用硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each navigation shows the progress bar when it starts and hides it when it
                // finishes.
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                // The page title replaces the text in the inherited title bar.
                titleView.setText(title);
            }
        });
    }

    @Override
    public void dismiss() {
        // Pairs with the registration in the constructor. The field is then cleared.
        LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).unregisterReceiver(mBR);
        mBR = null;
        super.dismiss();
        // Teardown loads a blank page, stops loading, detaches both clients, removes the view from
        // its parent, clears its state and destroys it. The field is nulled, so a later dismiss
        // skips this block.
        if (null != webView) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.setTag(null);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void show() {
        // The window is shown while not focusable and gets the inherited IMMERSIVE_FLAGS.
        // Focusability is restored only afterwards, so showing the dialog does not bring the
        // system bars back before the flags are applied.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    // js桥
    public class JsBridge {
        @JavascriptInterface
        public void toContinue(String info) {
            // Bridge calls arrive off the UI thread, so the work is posted to it. Empty or null
            // info closes the dialog and starts a purchase. Any other value starts CustomActivity
            // for result with request code 10096 and a slide-in animation, leaving this dialog
            // open.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(info)) {
                        dismiss();
                        PurchaseManager.launchPurchase(activity);
                    } else {
                        Intent intent = new Intent(activity, CustomActivity.class);
                        intent.putExtra("info", info);
                        activity.startActivityForResult(intent, 10096);
                        activity.overridePendingTransition(ResourceUtils.getResourceId(activity, "anim", "yxoc_act_port_in"), 0);
                    }
                }
            });
        }
    }
}
