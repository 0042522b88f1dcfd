/*
 * Click handler for one row's delete control, bound to that row's list position. It deletes the
 * user from the "users" table and removes it from the list shared with the dialog. It then adjusts
 * the dialog: it closes it when no users remain, applies the single-user layout when one remains,
 * and rebinds the header if the deleted user was the current one.
 */
package com.minolia.proguard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class UserDeleteListener implements View.OnClickListener {
    public final AccountAdapterListener parent;
    /**
     * Index into parent.users, captured when the handler is created.
     */
    public final int position;

    public UserDeleteListener(AccountAdapterListener parent, int position) {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // 去数据库删除掉对应的用户
        UserBean user = parent.users.get(position);
        if (user != null) {
            try {
                // Deletes by the uid column, COLUMNS[0]; a database failure is only logged.
                int result = UserDatabase.dbHelper.getWritableDatabase().delete("users",
                        UserBean.COLUMNS[0] + "=?", new String[]{Long.toString(user.uid)});
                LogUtils.logDebug(UserDatabase.TAG, "deleteUser result: " + result);
            } catch (Exception e) {
                LogUtils.logError(UserDatabase.TAG, "deleteUser exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        // The entry leaves the in-memory list even when the database delete failed.
        parent.users.remove(position);
        // With no users left, the dialog closes, a tip is shown and login-method selection opens.
        if (parent.users.size() == 0) {
            parent.dialog.dismiss();
            CommonUtils.showToast(parent.dialog.activity, ResourceUtils.getString(parent.dialog.activity, "yxoc_tip_del_users"), false, true);
            new LoginSelectDialog(parent.dialog.activity).show();
        } else if (parent.users.size() == 1) {
            // 当剩下最后一个用户的时候，修改其布局，变成单个用户布局
            ViewGroup.LayoutParams layoutParams = parent.dialog.userListView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            parent.dialog.userListView.setLayoutParams(layoutParams);
            // The 76 dp bottom margin matches the one AccountListDialog.initViews sets for a
            // single user.
            LinearLayout.LayoutParams llps = (LinearLayout.LayoutParams) parent.dialog.listLayout.getLayoutParams();
            llps.bottomMargin = CommonUtils.dpToPx(parent.dialog.activity, 76);
            parent.dialog.listLayout.setLayoutParams(llps);
            parent.dialog.adapter.notifyDataSetChanged();
        } else {
            parent.dialog.adapter.notifyDataSetChanged();
        }
        // If the deleted user was the one in the header, index 0 of the remaining list, the most
        // recent login, takes its place.
        if (parent.users.size() > 0 && user.uid == parent.dialog.currentUser.uid) {
            parent.dialog.currentUser = parent.users.get(0);
            parent.dialog.bindCurrentUser();
        }
    }
}
