/*
 * Static helpers used by the login dialogs: a styled toast, locale and dp conversion, device
 * identifiers, manifest meta-data, a blocking HTTP call, relative login-time text, hit testing and
 * image loading. Device values (locale, MAC address, UUID, advertising id) are cached in static
 * fields after the first lookup. For the string caches, an empty value means not yet known, so a
 * lookup that yields nothing runs again on the next call. getUuid, saveInt, saveString and getInt
 * all share the private preferences file "YXO_SP".
 */
package com.minolia.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.SneakyThrows;

public class CommonUtils {
    public static final String TAG = "CommonUtils";

    /**
     * Cached on the first getLocale call and never refreshed.
     */
    public static Locale locale;

    /**
     * Empty means not yet fetched; see getAdId, getMacAddress and getUuid.
     */
    public static String adId = "";
    public static String macAddress = "";
    public static String uuid = "";

    /**
     * 显示Toast提示信息
     */
    public static void showToast(Context context, String text, boolean longDuration, boolean center) {
        // The default toast view is replaced by a plain TextView on the yxoc_bg_loading
        // background; the padding values are raw pixels, and setTextSize(14) is in sp.
        Toast toast = Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        TextView tv = new TextView(context);
        tv.setBackgroundResource(ResourceUtils.getResourceId(context, "drawable", "yxoc_bg_loading"));
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(18, 8, 18, 8);
        tv.setTextSize(14);
        toast.setView(tv);
        // Without center, the toast keeps the platform's default position.
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /**
     * 获取默认语言设置
     */
    public static Locale getLocale(Context context) {
        // Only the first call reads the configuration; later language changes are not picked up.
        if (locale == null) {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * dp转像素点
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 7 dp at density 1.5 gives
        // 10.5 + 0.5 = 11, and 76 dp at density 2.0 gives 152.5, cast to 152.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 获取MAC地址
     */
    public static String getMacAddress(Context context) {
        // Uses one of three sources by API level: WifiManager below M, the wlan0 sysfs file below
        // N, and NetworkInterface otherwise. Each branch stores its result in macAddress, so only
        // an empty result is looked up again.
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        String mac = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = null;
            try {
                // If getConnectionInfo throws, info stays null and mac stays empty.
                info = wifiMgr.getConnectionInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (info != null) {
                mac = info.getMacAddress();
                if (!TextUtils.isEmpty(mac)) {
                    // Locale.ENGLISH keeps the upper-casing independent of the device language.
                    mac = mac.toUpperCase(Locale.ENGLISH);
                }
            }
            macAddress = mac;
            return macAddress;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                // Only the first line printed by cat is kept, trimmed; if nothing is printed, mac
                // stays empty.
                Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                InputStreamReader ir = new InputStreamReader(pp.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                String str = "";
                for (; str != null; ) {
                    str = input.readLine();
                    if (str != null) {
                        mac = str.trim();
                        break;
                    }
                }
            } catch (IOException e) {
                LogUtils.logError(TAG, "getMacAddress2 exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            macAddress = mac;
            return macAddress;
        }
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0, in any case, is used; the loop ends at that
                // match whether or not it has a hardware address.
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac2 = intf.getHardwareAddress();
                if (mac2 == null) {
                    break;
                }
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two upper-case hex digits plus a colon, and the trailing colon
                // is dropped: bytes 0x0A and 0xFF give "0A:FF:", then "0A:FF".
                for (byte aMac2 : mac2) {
                    buf.append(String.format("%02X:", aMac2));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                mac = buf.toString();
                break;
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "getMacFromHardware exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        macAddress = mac;
        return macAddress;
    }

    /**
     * 获取当前应用程序下AndroidManifest.xml文件中的meta-data的数据
     */
    public static Bundle getMetaData(Context context) {
        // Returns the manifest meta-data, or an empty Bundle when there is none or the package
        // lookup fails.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null)
                return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }

    /**
     * 获取UUID，本地没有保存时随机生成一个并保存
     */
    public static String getUuid(Context context) {
        // Lookup order is the memory cache, then the "yxo_uuid" preference, then a new random
        // lower-case UUID that is saved there.
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        uuid = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).getString("yxo_uuid", "");
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        uuid = UUID.randomUUID().toString().toLowerCase();
        SharedPreferences.Editor edit = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).edit();
        edit.putString("yxo_uuid", uuid);
        // apply writes asynchronously; the value is already in the static cache, so later calls in
        // this process do not wait on the write.
        edit.apply();
        return uuid;
    }

    /**
     * 网络请求
     */
    @SneakyThrows
    public static String httpRequest(final String path, final String reqMethod, final String headerProperties, final String params) throws IOException {
        // Blocking call. Only a 200 response returns a body; any other status returns null. Every
        // exception is rethrown as it is.
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(reqMethod);
            // The connect timeout is 10 s and the read timeout 60 s.
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setConnectTimeout(10 * 1000);

            // Content-Type is sent only when headerProperties is non-empty.
            if (!TextUtils.isEmpty(headerProperties)) {
                urlConnection.setRequestProperty("Content-Type", headerProperties);
            }

            urlConnection.setDoInput(true);
            // The method comparison is case-sensitive. Only "POST" sends params, as a UTF-8 body
            // that is written and closed before connect; for other methods params is not used.
            if (reqMethod.equals("POST")) {
                urlConnection.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
                writer.write(params);
                writer.flush();
                writer.close();
            }
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            LogUtils.logDebug("HttpURLConnection", "ResponseCode=" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                byte[] buffer = new byte[1024 * 64];
                int len = 0;
                // Decoded once at the end, so a character split between two reads stays whole.
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                while ((len = is.read(buffer)) != -1) {
                    sb.write(buffer, 0, len);
                }
                is.close();
                urlConnection.disconnect();
                // ByteArrayOutputStream.toString() decodes with the platform default charset.
                return sb.toString();
            }
            return null;
        } finally {
            // Also on a status other than 200 or a failed read.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * 获取google的adId
     */
    public static String getAdId(Context context) {
        // Blocking call into Play services. On failure, only a debug line is logged, adId stays
        // empty, and the next call tries again.
        if (TextUtils.isEmpty(adId)) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                adId = info.getId();
            } catch (Exception e) {
                LogUtils.logDebug(TAG, "get Google adId exception: " + e.getLocalizedMessage());
            }
        }
        return adId;
    }

    /**
     * 获取操作系统版本号
     */
    public static String getSystemVersion() {
        // Returns "" instead of null; getDeviceModel does the same.
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * 存储整型数据
     */
    public static void saveInt(Context context, String key, int value) {
        // Same "YXO_SP" file as getUuid; apply persists asynchronously.
        SharedPreferences.Editor edit = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Returns dft when the key is absent.
     */
    public static int getInt(Context context, String key, int dft) {
        SharedPreferences sp = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE);
        return sp.getInt(key, dft);
    }

    /**
     * time is in seconds, since it is compared with the current time divided by 1000. More than 30
     * elapsed days gives the month text. Otherwise one variable is rescaled to days, then hours,
     * then minutes, and the first value above 1 is truncated and shown with its unit, with "1"
     * minute as the floor. For example, 18000 s ago is 0.21 days, then 5.0 hours, giving "5" plus
     * the hours text; 30 s ago is 0.5 minutes, giving "1" plus the minutes text.
     */
    public static String formatLoginTime(Context context, long time) {
        long ts = System.currentTimeMillis() / 1000;
        double days = (ts - time) / 86400.0;
        double months = days / 30.0;
        String txtTime;
        // The next test restores the day count as months * 30; exactly 1.0 day fails its > 1 check
        // and is shown as 24 hours.
        if (months > 1) {
            txtTime = ResourceUtils.getString(context, "yxoc_time_month");
        } else if ((days = months * 30.0) > 1) {
            txtTime = (int) days + ResourceUtils.getString(context, "yxoc_time_days");
        } else if ((days = days * 24.0) > 1) {
            txtTime = (int) days + ResourceUtils.getString(context, "yxoc_time_hours");
        } else if ((days = days * 60.0) > 1) {
            txtTime = (int) days + ResourceUtils.getString(context, "yxoc_time_minutes");
        } else {
            txtTime = "1" + ResourceUtils.getString(context, "yxoc_time_minutes");
        }
        // The chosen text is the single argument to the yxoc_login_time format string.
        return String.format(ResourceUtils.getString(context, "yxoc_login_time"), txtTime);
    }

    /**
     * Uses the measured size and on-screen position with inclusive edges, so it suits raw screen
     * coordinates: a view at (100, 200) sized 300 by 50 contains (400, 250). A null view gives
     * false.
     */
    public static boolean isPointInView(View v, int pointX, int pointY) {
        if (v == null)
            return false;
        // 控件的宽度
        int mWidth = v.getMeasuredWidth();
        // 控件的高度
        int mHeight = v.getMeasuredHeight();

        // 获取当前控件在屏幕中的位置
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // 获取到当前控件在屏幕中的X,Y坐标值
        int x = location[0];
        int y = location[1];
        return pointY >= y && pointY <= y + mHeight && pointX >= x && pointX <= x + mWidth;
    }

    public static Drawable loadDrawable(Context context, String url) {
        try {
            // submit().get() blocks the calling thread until Glide finishes; any failure is logged
            // and yields null.
            return Glide.with(context).load(url).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "getDrawableByGlide error: " + e.toString());
            return null;
        }
    }
}
