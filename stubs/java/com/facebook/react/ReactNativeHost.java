// Stand-in for React Native's ReactNativeHost (the JavaScript host, not to be had here): holds
// the Application and lists the ReactPackages whose native modules ReactActivity creates.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application application;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected final Application getApplication() {
        return application;
    }

    /**
     * Never read in this stub; React Native uses it to turn on its developer tools.
     */
    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
