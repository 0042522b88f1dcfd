// Stand-in for React Native's ReactApplication (the JavaScript host, not to be had here): the
// Application that hands ReactActivity its ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
