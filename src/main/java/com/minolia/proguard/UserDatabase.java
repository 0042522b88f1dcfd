/*
 * Reads saved accounts from a SQLite table named "users", whose column names come from
 * UserBean.COLUMNS, through a shared static helper. dbHelper must be assigned before
 * getLastLoginUser runs. Otherwise the resulting exception is caught and the method returns null.
 */
package com.minolia.proguard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
账号信息数据库
*/
public class UserDatabase {
    public static final String TAG = "UserDatabase";
    public static UserDbHelper dbHelper;

    // 获取最后登录的用户
    public static UserBean getLastLoginUser() {
        // The result stays null for an empty table or any exception. The cursor is closed in
        // finally on both paths.
        UserBean loginedUser = null;
        Cursor cursor = null;
        try {
            // The newest lastLoginTime wins, e.g. rows stamped 100 and 200 return the row stamped
            // 200.
            String sql = "SELECT * FROM users ORDER BY " + UserBean.COLUMNS[5] + " DESC LIMIT 1"; // 按最后登录时间取用户表前1条
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                loginedUser = new UserBean();
                if (cursor.moveToFirst()) {
                    // Columns are looked up by name, so their order in the table does not affect
                    // the mapping.
                    loginedUser.uid = cursor.getLong(cursor.getColumnIndex(UserBean.COLUMNS[0]));
                    loginedUser.token = cursor.getString(cursor.getColumnIndex(UserBean.COLUMNS[1]));
                    loginedUser.uname = cursor.getString(cursor.getColumnIndex(UserBean.COLUMNS[2]));
                    loginedUser.email = cursor.getString(cursor.getColumnIndex(UserBean.COLUMNS[3]));
                    loginedUser.loginType = cursor.getInt(cursor.getColumnIndex(UserBean.COLUMNS[4]));
                    loginedUser.lastLoginTime = cursor.getLong(cursor.getColumnIndex(UserBean.COLUMNS[5]));
                }
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "getLastLoginUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            loginedUser = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return loginedUser;
    }


    /**
     * The schema version is fixed at 1, so onCreate runs only when the database file is new and
     * onUpgrade does not run while the version stays 1.
     */
    public static class UserDbHelper extends SQLiteOpenHelper {
        public UserDbHelper(Context context, String dbName) {
            super(context, dbName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // create table 'users'
            String sql = "create table if not exists users (" +
                    UserBean.COLUMNS[0] + " Long primary key, " +
                    UserBean.COLUMNS[1] + " varchar(100), " +
                    UserBean.COLUMNS[2] + " varchar(100), " +
                    UserBean.COLUMNS[3] + " varchar(100), " +
                    UserBean.COLUMNS[4] + " integer, " +
                    UserBean.COLUMNS[5] + " Long)";
            // uid is the primary key, so the table holds at most one row per uid. "if not exists"
            // makes a repeated create harmless.
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
