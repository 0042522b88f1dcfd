/*
 * Defines the action codes (INIT to PURCHASE) and result codes (SUCCESS, FAIL) that YXOCenter
 * publishes, and makes handle final so subclasses keep BaseListener's handling.
 */
package com.minolia.overseas;

import com.minolia.overseas.callback.BaseListener;

public class SDKListener extends BaseListener {

    public static final int SUCCESS = 1000;
    public static final int FAIL = 1001;

    public static final int INIT = 1;
    public static final int LOGIN = 2;
    public static final int LOGOUT = 3;
    public static final int PURCHASE = 4;

    @Override
    public final boolean handle(int action, Object... args) {
        return super.handle(action, args);
    }
}
