/*
 * Prepares the test environment in onCreate and then runs the parent's startup, so everything set
 * here is already in place when MainApplication.onCreate runs.
 */
package com.solrania.xygx;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.minolia.proguard.LogUtils;
import com.minolia.proguard.RsaUtils;

import standin.backend.BackendStandIn;

/**
 * Robolectric builds this in place of the manifest's MainApplication ("Test" + its name). It gives
 * the package the signing certificate a device always has, points the SDK's key at the backend
 * stand-in and turns the app's logs on, then starts the app as MainApplication does.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // The package info that Robolectric's shadow package manager holds is edited in place, so
        // later getPackageInfo calls for this package return this signature.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        BackendStandIn.start();
        RsaUtils.productKey = BackendStandIn.publicKeyBase64();
        LogUtils.DEBUG = true;
        GameConfig.JYMY_LOG_DEBUG = true;
        // Called last, so the signature, key and log flags are already set when the parent's
        // startup runs.
        super.onCreate();
    }
}
