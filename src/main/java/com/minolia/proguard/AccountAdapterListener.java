/*
 * Bundles the account dialog with the list of users it shows, so row handlers such as
 * UserDeleteListener can reach both.
 */
package com.minolia.proguard;

import java.util.List;

public class AccountAdapterListener implements UserListAdapter.ActionListener {
    public final AccountListDialog dialog;
    public final List<UserBean> users;

    public AccountAdapterListener(AccountListDialog dialog, List<UserBean> users) {
        this.dialog = dialog;
        this.users = users;
    }
}
