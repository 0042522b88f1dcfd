// Stand-in for React Native's NativeModule (the JavaScript host, not to be had here): a Java
// module JavaScript reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
