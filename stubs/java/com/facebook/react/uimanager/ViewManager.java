// Stand-in for React Native's ViewManager (the JavaScript host, not to be had here): the type of
// a package's native views; the app has none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
