/*
 * Click handler that starts FindPwdActivity from LoginHelper.currentActivity. It passes the stored
 * url as the "info" extra and asks for a result with request code 9999; showErrorDialog attaches
 * it to its negative button.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.minolia.overseas.ui.FindPwdActivity;

public class FindPwdClickListener implements View.OnClickListener {
    public final String url;

    public FindPwdClickListener(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        Activity activity = LoginHelper.currentActivity;
        Intent intent = new Intent(activity, FindPwdActivity.class);
        intent.putExtra("info", url);
        activity.startActivityForResult(intent, 9999);
    }

}
