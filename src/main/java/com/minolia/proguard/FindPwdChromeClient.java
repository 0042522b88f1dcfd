/*
 * Connects a WebView hosted by FindPwdActivity to that activity's UI. Each page title the WebView
 * receives is shown in the activity's title view. A file input on the page opens a system image
 * picker instead, and the page waits on a callback that the activity holds.
 */
package com.minolia.proguard;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.minolia.overseas.ui.FindPwdActivity;

public class FindPwdChromeClient extends WebChromeClient {

    public final FindPwdActivity activity;

    public FindPwdChromeClient(FindPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The title view is looked up by resource name on every title change rather than cached.
        TextView titleView = activity.findViewById(
                ResourceUtils.getResourceId(activity, "id", "title"));
        titleView.setText(title);
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Returning true below means the page waits for this callback, so it is kept on the
        // activity until the picker started with request code 10101 returns.
        activity.filePathCallback = filePathCallback;
        // Let the user pick an image for the page's file input
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 10101);
        return true;
    }

}
