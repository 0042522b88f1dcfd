/*
 * Gives React Native one host that lives as long as the process, and runs the SDK's sdkInitialize
 * from onCreate before any activity starts.
 */
package com.solrania.xygx;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.minolia.overseas.YXOCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK with the process and hands React Native the package holding MainReactModule.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support, such as fetching the bundle from a dev server, is on only in
            // debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            List<ReactPackage> packages = new ArrayList<>();
            // The list holds only this app's package, so only the modules it creates are
            // registered.
            packages.add(new MainReactPackage());
            return packages;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate runs first; the SDK gets the Application context, which outlives every
        // activity.
        YXOCenter.getInstance().sdkInitialize(this);
    }
}
