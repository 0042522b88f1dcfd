/*
 * Shows the user agreement or the privacy policy in a WebView, with a radio group to switch
 * between them, and reports the user's choice to a ProtocolCallback. Refuse reports 0 and accept
 * reports 1, each after the dialog has been dismissed. protocolType 1 preselects the agreement and
 * 2 the privacy policy. The first page load comes from that preselection firing onCheckedChanged,
 * so construction order matters.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

/**
 * 协议展示
 */
public class ProtocolDialog extends TitleBarDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public Activity activity;
    public WebView webView;
    public ProgressBar progressBar;
    public ProtocolCallback listener;

    /**
     * result is 0 when the user refuses and 1 when the user accepts.
     */
    public interface ProtocolCallback {
        void onChoice(int result);
    }

    /**
     * Any protocolType other than 1 or 2 checks no button, so nothing loads until the user picks
     * one.
     */
    public ProtocolDialog(Activity activity, int protocolType, ProtocolCallback callback) {
        super(activity);
        this.activity = activity;
        this.listener = callback;
        setContentView(ResourceUtils.getResourceId(activity, "layout", "yxoc_dialog_protocol"));
        progressBar = findViewById(ResourceUtils.getResourceId(this.activity, "id", "pb_loading3"));
        RelativeLayout container = findViewById(ResourceUtils.getResourceId(getContext(), "id", "web_container_pr"));
        webView = new WebView(getContext());
        webView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The WebView must be configured before a radio button is checked, because checking one
        // loads a URL at once through the listener.
        initWebView();
        // 协议选项
        RadioGroup group = findViewById(ResourceUtils.getResourceId(this.activity, "id", "radio_group_pr"));
        // The listener is attached before setChecked so that the preselection below triggers a
        // page load.
        group.setOnCheckedChangeListener(this);
        if (protocolType == 1)
            ((RadioButton) findViewById(ResourceUtils.getResourceId(this.activity, "id", "protocol_user"))).setChecked(true);
        if (protocolType == 2)
            ((RadioButton) findViewById(ResourceUtils.getResourceId(this.activity, "id", "protocol_privacy"))).setChecked(true);
        // 同意或拒绝
        findViewById(ResourceUtils.getResourceId(this.activity, "id", "btn_pr_refuse")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(this.activity, "id", "btn_pr_accept")).setOnClickListener(this);
    }

    public final void initWebView() {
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
            // Mixed content is always allowed here, so HTTPS pages may pull HTTP subresources,
            // unlike the setting in PasswordDialog.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // File access and file-URL access are off. Pages come only from the URLs loaded in
        // onCheckedChanged.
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
    }


    @Override
    public void dismiss() {
        // The dialog is closed first and then the WebView is torn down and nulled, so a second
        // dismiss skips the teardown.
        super.dismiss();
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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids are resolved by name on every change. The user agreement loads
        // LoginHelper.userProtocolUrl and privacy loads LoginHelper.privacyPolicyUrl.
        if (checkedId == ResourceUtils.getResourceId(getContext(), "id", "protocol_user")) {
            webView.loadUrl(LoginHelper.userProtocolUrl);
        } else if (checkedId == ResourceUtils.getResourceId(getContext(), "id", "protocol_privacy")) {
            webView.loadUrl(LoginHelper.privacyPolicyUrl);
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the callback runs, so the WebView is already destroyed
        // when onChoice runs. The callback passed to the constructor must not be null.
        if (view.getId() == ResourceUtils.getResourceId(getContext(), "id", "btn_pr_refuse")) {
            dismiss();
            listener.onChoice(0);
        }
        if (view.getId() == ResourceUtils.getResourceId(getContext(), "id", "btn_pr_accept")) {
            dismiss();
            listener.onChoice(1);
        }
    }
}
