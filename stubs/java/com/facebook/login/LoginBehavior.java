// Stand-in for the Facebook SDK's LoginBehavior (Facebook login, not to be had here): how the
// login is shown.
package com.facebook.login;

public enum LoginBehavior {
    /**
     * One value only; the SDK's enum has several more.
     */
    NATIVE_WITH_FALLBACK
}
