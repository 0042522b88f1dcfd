/*
 * Binds a list of UserBean to rows showing a login-type icon, the name and the formatted
 * last-login time, with a delete icon shown only while deleteMode is set. Both row taps and delete
 * taps cast listener to AccountAdapterListener to reach the owning AccountListDialog. A delete
 * opens a confirmation dialog whose positive action is a UserDeleteListener for that position. A
 * row tap makes that user current and hides the list.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 用户列表
 */
public class UserListAdapter extends BaseAdapter {
    /**
     * Declares no methods, and the click handlers cast it to AccountAdapterListener. Any other
     * implementation would throw ClassCastException on the first tap.
     */
    public interface ActionListener {
    }

    public Context context;
    /**
     * Held by reference, so edits made by the caller appear once the adapter is notified.
     */
    public List<UserBean> users;   // 登录记录
    public ActionListener listener;
    public boolean deleteMode = false;
    public UserListAdapter(Context context, List<UserBean> loginUserDatas) {
        this.context = context;
        this.users = loginUserDatas;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row view is inflated only when none is offered for reuse, and its child views are
        // cached in the tag. Passing a null parent drops the root layout parameters from the XML.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceId(context, "layout", "yxoc_list_item_user"), null);
            holder = new ViewHolder();
            holder.itemLayout = convertView.findViewById(ResourceUtils.getResourceId(context, "id", "rl_item"));
            holder.icon = convertView.findViewById(ResourceUtils.getResourceId(context, "id", "iv_user_icon"));
            holder.account = convertView.findViewById(ResourceUtils.getResourceId(context, "id", "tv_account"));
            holder.loginTime = convertView.findViewById(ResourceUtils.getResourceId(context, "id", "tv_login_time"));
            holder.deleteButton = convertView.findViewById(ResourceUtils.getResourceId(context, "id", "iv_del_user"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserBean userBean = users.get(position);
        // Starts from the default account icon. loginType 5, 6 and 3 swap in other drawables, so a
        // value such as 0 or 4 keeps the default.
        int icon = ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_acc_normal");
        switch (userBean.getLoginType()) {
            case 5:
                icon = ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_fb_normal");
                break;
            case 6:
                icon = ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_line_normal");
                break;
            case 3:
                icon = ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_goo_normal");
                break;
        }

        holder.icon.setBackgroundResource(icon);
        holder.account.setText(userBean.uname);
        holder.loginTime.setText(CommonUtils.formatLoginTime(context, userBean.lastLoginTime));
        // Both branches are needed because a recycled row keeps the visibility it had before.
        if (deleteMode) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // The listeners are replaced on every bind so they capture this row's position rather than
        // the one a recycled view last showed.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // 删除前弹出确认框
                    AccountAdapterListener adapterListener = (AccountAdapterListener) listener;
                    // The negative button gets a null action, so cancelling only closes the
                    // confirmation. The position captured at bind time is the one passed to
                    // UserDeleteListener.
                    Activity activity = adapterListener.dialog.activity;
                    // Deletion runs only through UserDeleteListener after the user confirms.
                    new MessageDialog(activity, ResourceUtils.getString(activity, "yxoc_del_user_tip"),
                            ResourceUtils.getString(adapterListener.dialog.activity, "yxoc_negative"), null,
                            ResourceUtils.getString(adapterListener.dialog.activity, "yxoc_positive"),
                            new UserDeleteListener(adapterListener, position)).show();
                }
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // 切换到选中的账号
                    AccountAdapterListener adapterListener = (AccountAdapterListener) listener;
                    AccountListDialog dialog = adapterListener.dialog;
                    // Taps are ignored while dialog.editMode is set. The user comes from
                    // adapterListener.users, so that list must stay in the same order as this
                    // adapter's list.
                    if (!dialog.editMode) {
                        dialog.currentUser = adapterListener.users.get(position);
                        // The dialog shows the chosen user before the list is hidden.
                        adapterListener.dialog.bindCurrentUser();
                        adapterListener.dialog.setListVisible(false);
                    }
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView icon;
        public TextView account;
        public TextView loginTime;
        public ImageView deleteButton;
    }
}
