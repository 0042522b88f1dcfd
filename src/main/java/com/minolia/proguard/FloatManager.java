/*
 * Keeps one static FloatIcon and the base user-center URL. LoadDrawablesTask loads the three icon
 * images in the background, then builds the FloatIcon on the main thread. dismiss cancels the
 * icon's timer and removes its window through RemoveViewTask. openUserCenter hides the icon and
 * starts UserCenterActivity with a URL built from the base URL or a full URL passed in, plus the
 * current role's details.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.RoleInfo;
import com.minolia.overseas.ui.UserCenterActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FloatManager {

    public static final String TAG = "FloatManager";

    /**
     * Replaced by each finished LoadDrawablesTask without the previous icon being dismissed first.
     */
    public static FloatIcon instance;
    public static String baseUrl;

    public static class LoadDrawablesTask extends AsyncTask<String, Void, List<Drawable>> {

        /**
         * Held weakly so the background task does not keep the activity alive; get() may return
         * null once it is gone.
         */
        public WeakReference<Activity> activityRef;

        public LoadDrawablesTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public List<Drawable> doInBackground(String... urls) {
            List<Drawable> drawables = null;
            // Needs at least three URLs, in the order normal, left-docked, right-docked; if all
            // three are empty the list stays null and the icon shows no loaded image.
            if (!(TextUtils.isEmpty(urls[0]) && TextUtils.isEmpty(urls[1]) && TextUtils.isEmpty(urls[2]))) {
                drawables = new ArrayList<>();
                drawables.add(CommonUtils
                        .loadDrawable(activityRef.get(), urls[0]));
                drawables.add(CommonUtils.loadDrawable(activityRef.get(), urls[1]));
                drawables.add(CommonUtils.loadDrawable(activityRef.get(), urls[2]));
            }
            return drawables;
        }

        @Override
        public void onPostExecute(List<Drawable> drawables) {
            LogUtils.logDebug(TAG, (drawables == null) ? "drawable list is null!" : "drawable list size: " + drawables.size());
            // Runs on the main thread, where the icon's window can be added.
            FloatManager.instance = new FloatIcon(activityRef.get(), drawables);
        }
    }

    public static void dismiss() {
        if (instance != null) {
            instance.timer.cancel();
            // The window is removed only while the activity is still alive; instance is cleared
            // either way.
            if (instance.activity != null && !instance.activity.isFinishing() && !instance.activity.isDestroyed()) {
                instance.activity.runOnUiThread(new RemoveViewTask(instance));
            }
        }
        instance = null;
    }

    /**
     * A params value starting with "http" replaces the base URL and then counts as empty.
     * Otherwise it is appended after the role fields, e.g. a tap passes "" and gets the base URL
     * plus serverId, roleId and roleName.
     */
    public static void openUserCenter(Activity activity, String params) {
        if (instance != null) {
            instance.timer.cancel();
            instance.floatView.setVisibility(View.GONE);
            FloatIcon.windowManager.updateViewLayout(instance.floatView, instance.layoutParams);
        }

        String url = baseUrl;
        if (params.startsWith("http")) {
            url = params;
            params = "";
        }

        RoleInfo role = YXOCenter.getInstance().getRole();
        if (role != null) {
            url += "&serverId=" + role.getServerId() + "&roleId=" + role.getRoleId();
            try {
                // If encoding fails, the role name is left out of the URL.
                url += "&roleName=" + URLEncoder.encode(role.getRoleName(), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        url += params;
        // Orientation only selects the entry animation; both branches start the same activity with
        // request code 10100.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent(activity, UserCenterActivity.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, 10100, ActivityOptionsCompat
                    .makeCustomAnimation(activity,
                            ResourceUtils.getResourceId(activity, "anim", "yxoc_act_land_in"), 0).toBundle());
        } else {
            Intent intent = new Intent(activity, UserCenterActivity.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, 10100, ActivityOptionsCompat
                    .makeCustomAnimation(activity,
                            ResourceUtils.getResourceId(activity, "anim", "yxoc_act_port_in"), 0).toBundle());
        }
    }
}
