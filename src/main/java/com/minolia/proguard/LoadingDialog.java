/*
 * Non-cancelable waiting dialog that the login requests pass to HttpTask.send. show starts the
 * icon spinning and dismiss stops it, so the animation runs only while the dialog is up.
 */
package com.minolia.proguard;

import android.content.Context;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadingDialog extends TitleBarDialog {
    public RotateAnimation spinAnimation;
    public ImageView loadingIcon;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(ResourceUtils.getResourceId(context, "layout", "yxoc_dialog_loading"));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        loadingIcon = findViewById(ResourceUtils.getResourceId(context, "id", "iv_loading"));
        // One full turn about the icon's centre every 1.2 seconds, at constant speed and repeating
        // without end.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setDuration(1200);
        spinAnimation.setFillAfter(true);
        spinAnimation.setRepeatCount(Animation.INFINITE);
    }
    @Override
    public void dismiss() {
        // Clearing the animation before dismissing stops the endless rotation, which would
        // otherwise outlive the dialog.
        loadingIcon.clearAnimation();
        super.dismiss();
    }
    @Override
    public void show() {
        // The window stays unfocusable while it is shown and IMMERSIVE_FLAGS are applied to the
        // decor view, and only then is focus allowed again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        loadingIcon.startAnimation(spinAnimation);
    }

}
