// Stand-in for React Native's ReactActivity (the JavaScript host, not to be had here): an
// AppCompatActivity that on create asks the ReactApplication's ReactNativeHost for its packages
// and creates their native modules with a ReactApplicationContext. No JavaScript runs; whoever
// plays the JavaScript side calls the modules' @ReactMethod methods.
package com.facebook.react;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactActivity extends AppCompatActivity {

    private final List<NativeModule> nativeModules = new ArrayList<>();

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        ReactApplicationContext context = new ReactApplicationContext(this);
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                nativeModules.add(module);
                names.add(module.getName());
            }
        }
        // No JavaScript bundle is loaded and no root view is set as content, unlike React Native,
        // which renders the main component.
        Log.i("ReactActivity", getMainComponentName() + " with modules " + names);
    }
}
