/*
 * Holds one saved login account. Its fields line up with the users table columns listed in
 * COLUMNS, and its defaults stay in place for any field not loaded.
 */
package com.minolia.proguard;

/**
 * 用户信息
 */
public class UserBean {
    /**
     * Order matters, because UserDatabase reads this array by index, e.g. COLUMNS[5] names the
     * lastLoginTime column used for sorting.
     */
    public static final String[] COLUMNS = new String[]{"uid", "token", "uname", "email", "loginType", "lastLoginTime"};
    public long uid = 0L;           // 用户ID
    public String token = "";       // 登录Token
    public String uname = "";       // 用户昵称
    public String email = "";       // 邮箱
    public int loginType = 0;       // 登录类型:3-谷歌,5-脸书,6-Line
    public long lastLoginTime = 0L; // 最后登录时间

    /**
     * UserListAdapter switches row icons on this value.
     */
    public int getLoginType() {
        return loginType;
    }

    @Override
    public String toString() {
        // Lists every field, the token included.
        return "UserBean{" +
                "uid=" + uid +
                ", token='" + token + '\'' +
                ", uname='" + uname + '\'' +
                ", email='" + email + '\'' +
                ", loginType=" + loginType +
                ", lastLoginTime=" + lastLoginTime +
                '}';
    }
}
