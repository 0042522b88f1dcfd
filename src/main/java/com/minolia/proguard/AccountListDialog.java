/*
 * Shows the stored accounts, most recently used first, and lets the user log in again with the top
 * one, switch to another login method, or delete accounts. The constructor loads the layout, and
 * initViews reads every row of the "users" table into a list and binds the first entry to the
 * header. That list is then handed to UserListAdapter and, through AccountAdapterListener, to the
 * per-row delete handlers, which remove entries from it. Two flags drive the UI: listVisible swaps
 * the login header for the list, and editMode puts the adapter into delete mode and swaps the edit
 * row for the done button.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AccountListDialog extends TitleBarDialog implements View.OnClickListener {

    /**
     * The host activity, used for resource lookups and new dialogs here and by UserDeleteListener.
     */
    public Activity activity;
    public LinearLayout loginLayout, listLayout, editLayout;
    public boolean listVisible = false;
    public boolean editMode = false;
    public ListView userListView;
    public TextView doneView;
    public UserListAdapter adapter;
    /**
     * The account shown in the header and used by the login button; UserDeleteListener replaces it
     * when that account is deleted.
     */
    public UserBean currentUser;
    public ImageView userIcon;
    public TextView usernameView, timeView;


    public AccountListDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // The layout must be set before initViews, since every findViewById there resolves against
        // it; setListVisible comes last because it needs loginLayout and listLayout.
        setContentView(ResourceUtils.getResourceId(context, "layout", "yxoc_dialog_account_list"));
        initViews();
        setListVisible(false);
    }

    /**
     * Looks up the views, wires the six clickable views to onClick, loads the users and builds the
     * adapter; setEditMode is called only at the end because it needs the adapter.
     */
    public final void initViews() {
        loginLayout = findViewById(ResourceUtils.getResourceId(context, "id", "ll_login"));
        listLayout = findViewById(ResourceUtils.getResourceId(context, "id", "ll_list"));
        editLayout = findViewById(ResourceUtils.getResourceId(context, "id", "ll_edit"));
        userListView = findViewById(ResourceUtils.getResourceId(context, "id", "lv_users"));
        userIcon = findViewById(ResourceUtils.getResourceId(context, "id", "iv_user_icon"));
        usernameView = findViewById(ResourceUtils.getResourceId(context, "id", "tv_uname"));
        timeView = findViewById(ResourceUtils.getResourceId(context, "id", "tv_time"));
        doneView = findViewById(ResourceUtils.getResourceId(context, "id", "tv_done"));
        findViewById(ResourceUtils.getResourceId(context, "id", "btn_login")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(context, "id", "rl_show_list")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(context, "id", "tv_other_user")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(context, "id", "ll_add_user")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(context, "id", "ll_del_user")).setOnClickListener(this);
        doneView.setOnClickListener(this);

        // 从数据库读取所有用户，按最后登录时间倒序
        List<UserBean> users = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = UserDatabase.dbHelper.getReadableDatabase();
            String[] columns = UserBean.COLUMNS;
            // Sorting by the last-login column in descending order puts the most recent account at
            // index 0, which is why that entry becomes currentUser below.
            cursor = db.query("users", columns, null, null, null, null, columns[5] + " desc");
            if (cursor != null && cursor.getCount() > 0) {
                List<UserBean> list = new ArrayList<>();
                cursor.moveToFirst();
                // moveToFirst followed by a loop until isAfterLast visits each row once; each row
                // becomes one UserBean appended in query order.
                while (!cursor.isAfterLast()) {
                    UserBean user = new UserBean();
                    // Relies on the UserBean.COLUMNS order: uid, token, uname, email, loginType,
                    // lastLoginTime.
                    user.uid = cursor.getLong(cursor.getColumnIndex(columns[0]));
                    user.token = cursor.getString(cursor.getColumnIndex(columns[1]));
                    user.uname = cursor.getString(cursor.getColumnIndex(columns[2]));
                    user.email = cursor.getString(cursor.getColumnIndex(columns[3]));
                    user.loginType = cursor.getInt(cursor.getColumnIndex(columns[4]));
                    user.lastLoginTime = cursor.getLong(cursor.getColumnIndex(columns[5]));
                    list.add(user);
                    cursor.moveToNext();
                }
                users = list;
            }
        } catch (Exception e) {
            // A failure is only logged, and rows read before it are dropped, because users is
            // assigned only after the loop finishes.
            LogUtils.logError(UserDatabase.TAG, "getAllUsers exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on both the normal and the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
        currentUser = users.get(0);
        bindCurrentUser();

        adapter = new UserListAdapter(context, users);
        userListView.setAdapter(adapter);
        // The listener receives the same list object that was passed to the adapter, so the delete
        // handlers edit the list built here.
        adapter.listener = new AccountAdapterListener(this, users);
        // With one account, the list wraps its single row and gets a 76 dp bottom margin;
        // UserDeleteListener applies the same change when the count drops to one.
        if (users.size() == 1) {
            // 当只有一个用户的时候，修改其布局，变成单个用户布局
            ViewGroup.LayoutParams layoutParams = userListView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            userListView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams llps = (LinearLayout.LayoutParams) listLayout.getLayoutParams();
            llps.bottomMargin = CommonUtils.dpToPx(this.activity, 76);
            listLayout.setLayoutParams(llps);
        }
        // Applies the initial editMode, false, so the adapter, the edit row and the done button
        // start out in step.
        setEditMode(editMode);
    }

    /**
     * Picks the header icon from loginType: 3, 5 and 6 each select their own drawable, and any
     * other value keeps the account icon set first. It then shows the name and the relative login
     * time.
     */
    public final void bindCurrentUser() {
        int uIcon = ResourceUtils.getResourceId(activity, "drawable", "yxoc_ic_acc_normal");
        switch (currentUser.loginType) {
            case 3:
                uIcon = ResourceUtils.getResourceId(activity, "drawable", "yxoc_ic_goo_normal");
                break;
            case 5:
                uIcon = ResourceUtils.getResourceId(activity, "drawable", "yxoc_ic_fb_normal");
                break;
            case 6:
                uIcon = ResourceUtils.getResourceId(activity, "drawable", "yxoc_ic_line_normal");
                break;
        }
        userIcon.setBackgroundResource(uIcon);
        usernameView.setText(currentUser.uname);
        timeView.setText(CommonUtils.formatLoginTime(activity, currentUser.lastLoginTime));
    }

    @Override
    public void onClick(View v) {
        // Each id is tested in its own if; the show-list row toggles listVisible.
        if (v.getId() == ResourceUtils.getResourceId(activity, "id", "rl_show_list")) {
            if (listVisible) {
                setListVisible(false);
            } else {
                setListVisible(true);
            }
        }
        if (v.getId() == ResourceUtils.getResourceId(activity, "id", "btn_login")) {
            LoginHelper.loginByToken(this, currentUser);
        }
        // The other-user link and the add-user row both close this dialog and open
        // LoginSelectDialog.
        if (v.getId() == ResourceUtils.getResourceId(activity, "id", "tv_other_user")) {
            dismiss();
            new LoginSelectDialog(activity).show();
        }
        if (v.getId() == ResourceUtils.getResourceId(activity, "id", "ll_add_user")) {
            dismiss();
            new LoginSelectDialog(activity).show();
        }
        // The delete row enters edit mode, and the done text leaves it again.
        if (v.getId() == ResourceUtils.getResourceId(context, "id", "ll_del_user")) {
            setEditMode(true);
        }
        if (v.getId() == ResourceUtils.getResourceId(context, "id", "tv_done")) {
            setEditMode(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen-based, matching the getLocationOnScreen bounds that
        // isPointInView checks. A touch outside listLayout collapses the list, and the event goes
        // to the superclass in both cases.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (CommonUtils.isPointInView(listLayout, x, y)) {
            return super.onTouchEvent(event);
        }
        setListVisible(false);
        return super.onTouchEvent(event);
    }


    /**
     * editMode mirrors adapter.deleteMode, and notifyDataSetChanged redraws the rows in the new
     * mode; the edit row and the done button always get opposite visibility.
     */
    public final void setEditMode(boolean isEdit) {
        editMode = isEdit;
        adapter.deleteMode = isEdit;
        adapter.notifyDataSetChanged();
        if (isEdit) {
            editLayout.setVisibility(View.GONE);
            doneView.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.VISIBLE);
            doneView.setVisibility(View.GONE);
        }
    }

    /**
     * The login header and the list alternate: after each call exactly one of loginLayout and
     * listLayout is visible.
     */
    public final void setListVisible(boolean visible) {
        listVisible = visible;
        if (visible) {
            loginLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        }
    }
}
