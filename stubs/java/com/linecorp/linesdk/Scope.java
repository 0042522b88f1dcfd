// Stand-in for the LINE SDK's Scope (LINE login, not to be had here): a permission the login asks
// for, by its code.
package com.linecorp.linesdk;

public class Scope {

    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    protected Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
