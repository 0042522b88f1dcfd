/*
 * Shows a web page, given by the "info" extra, in a WebView inside a panel that grows with the
 * on-screen keyboard in landscape. The page calls window.android.over with JSON holding name and
 * pwd; the bridge sends them in a local "com.yxoc.login_pwd" broadcast and closes the activity.
 * Files picked for the page come back through onActivityResult to filePathCallback, which is
 * answered once and then cleared. The back button steps through web history before closing.
 */
package com.minolia.overseas.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minolia.proguard.CommonUtils;
import com.minolia.proguard.FindPwdChromeClient;
import com.minolia.proguard.FindPwdWebViewClient;
import com.minolia.proguard.KeyboardVisibilityListener;
import com.minolia.proguard.ResourceUtils;

import org.json.JSONObject;

public class FindPwdActivity extends AppCompatActivity {
    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Set outside this class; onActivityResult answers it once for request 10101 and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public LinearLayout mainLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, or a result with no pending callback, are passed over.
        if (requestCode == 10101 && filePathCallback != null) {
            Uri[] results = null;
            // A cancel or empty result leaves results null, which tells the page no file was
            // chosen.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // With several picks the clip data fills one Uri per item; for example three items
                // give a three-element array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string then replaces whatever the clip data gave, leaving a single Uri,
                // so this check must stay after the clip data loop to keep that precedence.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared so a later result cannot call the same callback twice.
            filePathCallback = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getResourceId(FindPwdActivity.this, "layout", "yxoc_activity_pwd"));

        //申明全面屏显示
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        mainLayout = this.findViewById(ResourceUtils.getResourceId(this, "id", "main"));
        // The cast requires main's parent to be a FrameLayout; this same params object is edited
        // and reapplied by both keyboard callbacks.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        KeyboardVisibilityListener.KeyboardListener listener = new KeyboardVisibilityListener.KeyboardListener() {
            @Override
            public void onKeyboardShown(int visibleHeight) {
                // Portrait leaves the panel untouched; only landscape resizes it.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return;
                }
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                // Height in raw pixels: for example, a 600 px visible height gives 680 px. The 80 is
                // not scaled by density.
                layoutParams.height = visibleHeight + 80;
                mainLayout.setLayoutParams(layoutParams);
            }

            @Override
            public void onKeyboardHidden() {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return;
                }
                // Restores a centred panel height of 250 dp converted to pixels.
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.height = CommonUtils.dpToPx(FindPwdActivity.this, 250f);
                mainLayout.setLayoutParams(layoutParams);
            }
        };
        KeyboardVisibilityListener keyboardVisibilityListener = new KeyboardVisibilityListener(FindPwdActivity.this, false);
        // Adding to listeners is what links the two callbacks above to keyboard changes.
        keyboardVisibilityListener.listeners.add(listener);

        this.findViewById(ResourceUtils.getResourceId(this, "id", "back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back in page history first, and closes the activity only at the first page.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // The close control is hidden, leaving back as the only on-screen way out besides the
        // bridge.
        findViewById(ResourceUtils.getResourceId(this, "id", "close")).setVisibility(View.GONE);

        progressBar = this.findViewById(ResourceUtils.getResourceId(this, "id", "pb_loading2"));

        RelativeLayout container = findViewById(ResourceUtils.getResourceId(FindPwdActivity.this, "id", "web_container_pwd"));
        webView = new WebView(this);
        // Transparent, so the panel's own background shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Only @JavascriptInterface methods of PwdJsBridge are exposed to the page, as
        // window.android.
        webView.addJavascriptInterface(new PwdJsBridge(), "android");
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
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ws.setDomStorageEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);

        // Page text ignores the system font scale.
        ws.setTextZoom(100);
        //使用硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //去除渐变色
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new FindPwdWebViewClient(FindPwdActivity.this));
        webView.setWebChromeClient(new FindPwdChromeClient(this));
        webView.loadUrl(getIntent().getStringExtra("info"));
        // A touch outside the window does not close this activity.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs before the WebView teardown; the teardown blanks and stops the
        // page, detaches the view and only then destroys it.
        super.onDestroy();
        if (webView != null) {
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

    public class PwdJsBridge {
        @JavascriptInterface
        public void over(final String json) {
            // Runs on the WebView's background thread; the work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent("com.yxoc.login_pwd");
                        // Expects an object such as {"name":"a","pwd":"b"}; both keys are required
                        // because getString throws when one is missing.
                        JSONObject j = new JSONObject(json);
                        intent.putExtra("name", j.getString("name"));
                        intent.putExtra("pwd", j.getString("pwd"));
                        LocalBroadcastManager.getInstance(FindPwdActivity.this).sendBroadcast(intent);
                    } catch (Exception ignore) {
                    }
                    // Reached even when parsing failed, so bad JSON or a missing key closes the
                    // activity without the broadcast.
                    finish();
                }
            });
        }
    }
}
