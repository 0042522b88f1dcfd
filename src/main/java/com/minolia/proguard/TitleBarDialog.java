/*
 * Dialog base class for full-screen screens with an optional title bar. Either constructor sets
 * the window up. setTitleBar then finds the title, back and close views in the content and hides
 * what is not wanted.
 */
package com.minolia.proguard;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class TitleBarDialog extends Dialog {

    /**
     * System UI flags the full-screen dialogs set once shown: the status and navigation bars stay
     * hidden and come back only for a swipe.
     */
    public static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public Context context;

    public TextView titleView;

    public ImageView backButton;
    public ImageView closeButton;

    public TitleBarDialog(Context context) {
        super(context);
        // Kept separately from getContext(), which a Dialog may wrap in a theme context.
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);
    }

    public TitleBarDialog(Context context, int theme) {
        // The window is only hardware-accelerated here; the title and the background are left to
        // the given theme.
        super(context, theme);
        this.context = context;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Binds the title bar views; hides the title when empty and the back/close buttons when not wanted.
     */
    public void setTitleBar(String title, boolean showBack, boolean showClose) {
        // The content view must already be set, or findViewById finds nothing and the calls below
        // throw. TextUtils.isEmpty treats null like "".
        titleView = findViewById(ResourceUtils.getResourceId(getContext(), "id", "title"));

        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        backButton = findViewById(ResourceUtils.getResourceId(getContext(), "id", "back"));

        // Buttons are only ever hidden, so calling again with true does not bring back one an
        // earlier call hid.
        if (!showBack) {
            backButton.setVisibility(View.GONE);
        }
        closeButton = findViewById(ResourceUtils.getResourceId(getContext(), "id", "close"));
        if (!showClose) {
            closeButton.setVisibility(View.GONE);
        }
    }


}
