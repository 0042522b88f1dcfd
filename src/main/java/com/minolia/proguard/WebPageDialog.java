/*
 * Shows a web page in a dialog and lets its script request a purchase through a JavaScript bridge
 * exposed as "android". The origin of the first URL is recorded at construction. A purchase
 * request is acted on only while the WebView still exists and its current URL has that same
 * origin; the dialog is then dismissed and YXOCenter's purchase runs. dismiss tears the WebView
 * down and sets it to null, so every later use has to check for null.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.PurchaseInfo;

import org.json.JSONObject;

import java.util.Locale;

public class WebPageDialog extends TitleBarDialog {
    public static final String TAG = "WebPageDialog";
    public WebView webView;
    public ProgressBar progressBar;

    public Activity activity;

    /**
     * Scheme, host and port of the URL passed in; null when that URL yields none, in which case
     * every bridge call is ignored.
     */
    private final String pageOrigin;

    public WebPageDialog(Activity activity, String url) {
        super(activity);
        this.activity = activity;
        this.pageOrigin = originOf(url);
        setContentView(ResourceUtils.getResourceId(activity, "layout", "yxoc_transparent_web"));
        findViewById(ResourceUtils.getResourceId(activity, "id", "close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        progressBar = findViewById(ResourceUtils.getResourceId(activity, "id", "pb_loading2"));
        RelativeLayout web_container = findViewById(ResourceUtils.getResourceId(activity, "id", "web_container_tw"));
        webView = new WebView(getContext());
        // Transparent background; the WebView is then added at MATCH_PARENT size.
        webView.setBackgroundColor(Color.TRANSPARENT);
        web_container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The bridge, settings and client are installed before loadUrl, so they already apply to
        // the first page.
        initWebView();
        webView.loadUrl(url);
        LogUtils.logDebug(TAG, "open url:" + url);
    }

    private static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + uri.getPort();
    }

    public class JsBridge {
        @JavascriptInterface
        public void toContinue(String json) {
            // Bridge methods run on a WebView background thread, so only parsing happens here and
            // the UI work is posted to the UI thread.
            try {
                // Malformed JSON throws here and is dropped by the empty catch, so nothing
                // happens.
                JSONObject obj = new JSONObject(json);
                // Currency is always "USD"; optString and optDouble do not throw on missing
                // fields, so a partial payload still builds a PurchaseInfo, with NaN as a missing
                // amount.
                final PurchaseInfo info = new PurchaseInfo(
                        obj.optString("cpOrderId"),
                        obj.optString("productId"),
                        obj.optString("productName"),
                        "USD",
                        obj.optDouble("amount"),
                        obj.optString("cpExtra")
                );
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread when the request runs, so a page that has
                        // navigated to another origin, or a dialog already dismissed, cannot start
                        // a purchase.
                        if (webView == null || pageOrigin == null || !pageOrigin.equals(originOf(webView.getUrl()))) {
                            return;
                        }
                        // Dismissing first destroys the WebView, so the purchase flow starts
                        // without this page on screen.
                        dismiss();
                        YXOCenter.getInstance().purchase(activity, info);
                    }
                });
            } catch (Exception e) {}
        }
    }

    public final void initWebView() {
        webView.addJavascriptInterface(new JsBridge(), "android");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);  // 启用DOM存储
        settings.setSupportZoom(false); // 禁用缩放
        settings.setBuiltInZoomControls(false);//设置是否使用内置缩放控制
        settings.setDisplayZoomControls(false);//设置是否显示缩放控件
        settings.setUseWideViewPort(true);//自适应布局
        settings.setLoadWithOverviewMode(true); // 保持起始值是缩小的情况
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//自适应屏幕
        webView.setVerticalScrollBarEnabled(false); // 禁用垂直滚动条
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setDomStorageEnabled(true);
        // 设置默认字符编码
        settings.setDefaultTextEncodingName("UTF-8");
        // 允许访问内容
        settings.setAllowContentAccess(true);
        // 禁用文件访问
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // 设置默认字体大小
        settings.setTextZoom(100);
        // 启用硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 禁用WebView的过度滚动
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // This client only toggles the progress bar; it does not override URL loading, so links
        // keep navigating inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Guarded because dismiss can run again after the WebView has already been destroyed and
        // cleared.
        if (webView != null) {
            // Loading a blank page and stopping first ends the page's scripts before the clients
            // are detached; the view is removed from its parent before destroy, as WebView
            // requires.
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
            // The null reference also makes any pending bridge request fail its check and return.
            webView = null;
        }
    }

    @Override
    public void show() {
        // The window stays unfocusable while it appears, so showing it does not bring back the
        // system bars; the immersive flags are then applied to the decor view and focus is allowed
        // again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
