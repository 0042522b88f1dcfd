// Stand-in for React Native's Promise (the JavaScript host, not to be had here): how a native
// method settles the JavaScript caller's promise; whoever plays JavaScript implements it.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);
}
