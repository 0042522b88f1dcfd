/*
 * Shows the page named by the "info" extra in a full-screen rounded WebView and reports how it
 * ended through activity results. Page scripts reach the JsBridge methods as window.android;
 * done() sets the shared done flag, which later changes the result that a back press or an outside
 * touch sends from RESULT_CANCELED to 12. The other bridge calls, the cancel button and a local
 * "com.yxoc.logout" broadcast each finish the activity, and onDestroy unregisters that receiver
 * and tears the WebView down.
 */
package com.minolia.overseas.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minolia.proguard.CommonUtils;
import com.minolia.proguard.CustomWebViewClient;
import com.minolia.proguard.LogUtils;
import com.minolia.proguard.ResourceUtils;

public class CustomActivity extends AppCompatActivity {
    public static final String TAG = "CustomActivity";
    public RoundWebView webView;
    public RelativeLayout loadingLayout;
    public RelativeLayout tipsLayout;
    public ProgressBar progressBar;
    public String url;
    /**
     * Written on the UI thread by JsBridge.done and read by onBackPressed and onTouchEvent.
     */
    public boolean done = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, both through the application context's
     * LocalBroadcastManager.
     */
    public BroadcastReceiver logoutReceiver;

    @Override
    public void onBackPressed() {
        if (done) {
            // The result must be set before super.onBackPressed finishes the activity, or the
            // caller would not receive it.
            setResult(12, null);
        } else {
            setResult(RESULT_CANCELED, null);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are found by name through ResourceUtils, so the names here must match the
        // resource files.
        setContentView(ResourceUtils.getResourceId(CustomActivity.this,"layout", "yxoc_activity_custom"));

        //申明全面屏显示
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Kept in a field so the reload button can load the same address again.
        url = getIntent().getStringExtra("info");
        loadingLayout = CustomActivity.this.findViewById(ResourceUtils.getResourceId(this,"id", "rl_web1"));
        tipsLayout = CustomActivity.this.findViewById(ResourceUtils.getResourceId(this,"id", "rl_tips1"));

        progressBar = CustomActivity.this.findViewById(ResourceUtils.getResourceId(this,"id", "pb_loading1"));

        RelativeLayout container = findViewById(ResourceUtils.getResourceId(CustomActivity.this,"id", "container"));
        webView = new RoundWebView(CustomActivity.this, 0);
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Only methods marked @JavascriptInterface are callable from the page, under the name
        // android.
        webView.addJavascriptInterface(new JsBridge(), "android");
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setLoadsImagesAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        //将图片调整到适合webview的大小
        ws.setUseWideViewPort(true);
        //缩放至屏幕的大小
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持内容重新布局
        webView.setVerticalScrollBarEnabled(false); //隐藏滚动条
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        //以下代码在5.0及以上手机才可以，在低版本手机中不加也可以加载http与https混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load some http content instead of blocking all of it.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ws.setDomStorageEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);

        // Fixed at 100 percent so the system font size setting does not rescale the page.
        ws.setTextZoom(100);
        //使用硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //去除渐变色
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new CustomWebViewClient(CustomActivity.this));
        webView.loadUrl(url);
        LogUtils.logDebug(TAG, "first load url:" + url);

        View button = findViewById(ResourceUtils.getResourceId(CustomActivity.this,"id", "bt_reload1"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the error tips for the loading views and reloads with the cache cleared,
                // so the retry does not reuse cached files.
                tipsLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                LogUtils.logDebug(TAG, "webUrl: " + url);
                webView.clearCache(true);
                webView.loadUrl(url);
            }
        });

        View tv_cancel = findViewById(ResourceUtils.getResourceId(CustomActivity.this,"id", "tv_cancel"));
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always reports cancel, even after done() was called.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CustomActivity.this.finish();
            }
        };
        // Any local "com.yxoc.logout" broadcast closes this page without setting a result here.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(logoutReceiver, new IntentFilter("com.yxoc.logout"));
    }

    @Override
    public void onDestroy() {
        // Unregistered first, since the receiver holds a reference to this activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(logoutReceiver);
        logoutReceiver = null;
        super.onDestroy();
        if (webView != null) {
            // Loading a blank page and stopping first ends running scripts and network work; the
            // view is detached from its parent before destroy() because a WebView should not be
            // destroyed while still attached.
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

    /**
     * Runs only for touches that no view consumed. A touch inside loadingLayout is passed on; any
     * other closes the page with 12 after done() and RESULT_CANCELED otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (CommonUtils.isPointInView(loadingLayout, x, y)) {
            return super.onTouchEvent(event);
        } else {
            if (done) {
                setResult(12, null);
            } else {
                setResult(RESULT_CANCELED, null);
            }
            finish();
            return super.onTouchEvent(event);
        }
    }

    /**
     * The WebView calls these on its own background thread, so each posts its work to the UI
     * thread before touching fields or finishing.
     */
    public class JsBridge {
        /**
         * Same result as the cancel button.
         */
        @JavascriptInterface
        public void back() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            });
        }

        /**
         * Does not close the page; it marks success and sends a local "com.yxoc.billing"
         * broadcast, so closing later reports 12.
         */
        @JavascriptInterface
        public void done() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    done = true;
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.yxoc.billing"));
                }
            });
        }

        /**
         * Returns result 10 with the page's number under the key "code"; for example off(3) puts
         * code 3.
         */
        @JavascriptInterface
        public void off(int number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("code", number);
                    setResult(10, intent);
                    finish();
                }
            });
        }

        /**
         * Returns result RESULT_FIRST_USER + 10, which is 11, with the page's string under "data".
         */
        @JavascriptInterface
        public void openFloat(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("data", data);
                    setResult(RESULT_FIRST_USER + 10, intent);
                    finish();
                }
            });
        }
    }
}
