/*
 * Shows a 54dp draggable icon as a window added through the activity's window manager. The icon
 * snaps to the left or right edge after a drag, and once a 1.5 second timer runs out it slides
 * half off-screen and switches to a docked image. The constructor runs initParams, then initView,
 * then startDockTimer; initView needs the layoutParams and static windowManager that initParams
 * sets. The touch listener cancels the timer on press, moves the window on drags, opens the user
 * center on a tap and restarts the timer after a drag. showTip anchors a popup beside the icon on
 * whichever side it is docked.
 */
package com.minolia.proguard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.util.List;

public class FloatIcon {

    public Activity activity;
    /**
     * Static, so FloatManager and RemoveViewTask reach it without an instance; each new FloatIcon
     * overwrites it in initParams.
     */
    public static WindowManager windowManager;
    /**
     * Indexed by the setFloatImage type: 0 normal, 1 left-docked, 2 right-docked; the list itself
     * may be null.
     */
    public List<Drawable> drawables;
    public WindowManager.LayoutParams layoutParams;
    public View floatView, tipView;
    public ImageView imageView;
    public PopupWindow tipPopup;
    public int screenWidth;
    /**
     * During ACTION_MOVE these hold the step since the previous event, but during ACTION_UP they
     * hold the total offset from the press point.
     */
    public float deltaX;
    public float deltaY;
    /**
     * Raw screen position of the previous touch event, used to compute each move step.
     */
    public float lastX;
    public float lastY;
    /**
     * Raw screen position where the current press began, used to tell a tap from a drag.
     */
    public float downX;
    public float downY;
    // 1: 左侧, 2: 右侧
    public int side = 1;
    /**
     * True while the icon sits un-shifted with the normal image; set false once the dock animation
     * starts, so a press knows to undo it and show() knows not to restart the timer.
     */
    public boolean idle = true;
    public CountDownTimer timer;

    public FloatIcon(Activity act, List<Drawable> drawables) {
        activity = act;
        this.drawables = drawables;
        initParams();
        initView();
        startDockTimer();
    }

    /**
     * Gravity START|TOP makes x and y offsets from the top-left corner; FLAG_NOT_FOCUSABLE keeps
     * key input going to the activity rather than this window.
     */
    public final void initParams() {
        windowManager = activity.getWindowManager();
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 0;
        // Starts at the left edge, halfway down, e.g. y = 960 on a 1920px-tall display.
        layoutParams.y = screenHeight / 2;
        layoutParams.width = CommonUtils.dpToPx(activity, 54.0F);
        layoutParams.height = CommonUtils.dpToPx(activity, 54.0F);
    }

    public final void startDockTimer() {
        // 1.5 second countdown whose ticks do nothing; only onFinish matters, and it may be
        // cancelled and restarted by touches and show().
        timer = new CountDownTimer(1500L, 500L) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Skips docking if the activity is finishing or the image view is missing.
                if (!activity.isFinishing() && imageView != null) {
                    floatView.setBackground(null);
                    int iconWidth = imageView.getWidth();
                    TranslateAnimation animation;
                    // Shifts the icon by half its pixel width toward its edge, e.g. a 162px icon
                    // moves 81px left when side is 1, leaving half of it visible.
                    if (side == 1) {
                        animation = new TranslateAnimation(0.0f, -(iconWidth / 2), 0.0f, 0.0f);
                    } else {
                        animation = new TranslateAnimation(0.0f, iconWidth / 2, 0.0f, 0.0f);
                    }
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(500L);
                    // A translate animation only moves the drawing, not the window, so fill-after
                    // is needed to keep the icon shifted; ACTION_DOWN undoes it with
                    // clearAnimation.
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The docked image is swapped in only after the slide finishes.
                            if (side == 1) {
                                setFloatImage(imageView, 1);
                            } else {
                                setFloatImage(imageView, 2);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    imageView.startAnimation(animation);
                    idle = false;
                }
            }
        }.start();
    }

    /**
     * The listener returns true for every event, so the image view consumes all touches itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void initView() {
        LayoutInflater mInflater = LayoutInflater.from(activity);
        // Inflated without a parent because the view becomes the root of its own window in the
        // addView call below.
        floatView = mInflater.inflate(ResourceUtils.getResourceId(activity, "layout", "yxoc_float_view"), null);
        imageView = floatView.findViewById(ResourceUtils.getResourceId(activity, "id", "game_float_iv"));
        setFloatImage(imageView, 0);

        windowManager.addView(floatView, layoutParams);
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Any open tip is closed as soon as the icon is pressed.
                        if (tipPopup != null && tipPopup.isShowing()) {
                            tipPopup.dismiss();
                        }
                        // Undoes the half-hidden docked state so the full normal icon is dragged.
                        if (!idle) {
                            imageView.clearAnimation();
                            setFloatImage(imageView, 0);
                            idle = true;
                        }
                        // Stops the dock countdown while the finger is down; it restarts only
                        // after a drag ends.
                        timer.cancel();
                        lastX = downX = event.getRawX();
                        lastY = downY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        deltaX = event.getRawX() - lastX;
                        deltaY = event.getRawY() - lastY;
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
                        // The check uses distance from the press point, and steps made while still
                        // inside the slop are dropped, not saved. With a slop of 16px, a 10px step
                        // then another 10px step moves the window by only the second 10px.
                        if (Math.abs(lastX - downX) < slop && Math.abs(lastY - downY) < slop) {
                            // 小拖动看作click
                        } else {
                            // 大拖动看作move
                            layoutParams.x += deltaX;
                            layoutParams.y += deltaY;
                            windowManager.updateViewLayout(floatView, layoutParams);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Total displacement since the press decides between tap and drag.
                        deltaX = event.getRawX() - downX;
                        deltaY = event.getRawY() - downY;
                        slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
                        // A press and release within the slop counts as a tap and opens the user
                        // center with no extra parameters; the timer stays cancelled on this path.
                        if (Math.abs(deltaX) < slop && Math.abs(deltaY) < slop) {
                            FloatManager.openUserCenter(activity, "");
                        } else {
                            // 射线左右吸附
                            if ((int) event.getRawX() < screenWidth / 2) {
                                layoutParams.x = 0;
                                side = 1;
                            } else {
                                layoutParams.x = screenWidth + 1;
                                side = 2;
                            }
                            windowManager.updateViewLayout(floatView, layoutParams);
                            // Docking begins again 1.5 seconds after the icon is released at an
                            // edge.
                            timer.start();
                        }
                        break;
                }
                return true;
            }
        });
    }

    // type 0: 正常图标, 1: 左侧贴边, 2: 右侧贴边
    public final void setFloatImage(ImageView imageView, int type) {
        // With no drawable list the image view is left as it is.
        if (drawables == null) {
            return;
        }
        // Expects a list of at least three entries, as LoadDrawablesTask builds; a null entry
        // means that image could not be loaded, so the bundled default icon is used instead.
        Drawable drawable = drawables.get(type);
        if (drawable == null) {
            imageView.setImageResource(ResourceUtils.getResourceId(activity, "drawable", "yxoc_ic_float_img"));
            return;
        }
        switch (type) {
            case 0:
                // Only the normal icon starts GIF playback; the docked images are set as they are.
                if (drawable instanceof GifDrawable) {
                    GifDrawable gifDrawable = (GifDrawable) drawable;
                    imageView.setImageDrawable(gifDrawable);
                    gifDrawable.start();
                } else {
                    imageView.setImageDrawable(drawable);
                }
                break;
            case 1:
                imageView.setImageDrawable(drawable);
                break;
            case 2:
                imageView.setImageDrawable(drawable);
                break;
        }
    }

    /**
     * Restarts the dock countdown only if the icon is not already docked. It also makes the icon
     * visible again after openUserCenter has hidden it.
     */
    public void show() {
        if (idle) {
            timer.start();
        }
        floatView.setVisibility(View.VISIBLE);
        windowManager.updateViewLayout(floatView, layoutParams);
    }

    // type 0: 弹窗打开详情, 1: 用户中心打开详情
    public void showTip(String url, String tip, final String detailUrl, final int type) {
        LayoutInflater mInflater = LayoutInflater.from(activity);
        // The layout is chosen so the tip opens away from the screen edge the icon is docked on.
        if (side == 1) {
            tipView = mInflater.inflate(ResourceUtils.getResourceId(activity, "layout", "yxoc_pop_tip_left"), null);
        } else {
            tipView = mInflater.inflate(ResourceUtils.getResourceId(activity, "layout", "yxoc_pop_tip_right"), null);
        }
        tipPopup = new PopupWindow(tipView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Non-focusable and not dismissed by outside touches, so the game keeps its input;
        // clipping is disabled so the popup may extend past the screen edge.
        tipPopup.setFocusable(false);
        tipPopup.setOutsideTouchable(false);
        tipPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tipPopup.setClippingEnabled(false);
        ImageView giftImg = tipView.findViewById(ResourceUtils.getResourceId(activity, "id", "img_gift"));
        // Without an image URL the gift image is hidden entirely; a failed load shows a bundled
        // gift drawable.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(activity).load(url).centerCrop().error(ResourceUtils.getResourceId(activity, "drawable", "yxoc_ic_gift")).into(giftImg);
        } else {
            giftImg.setVisibility(View.GONE);
        }
        final String finalTip = TextUtils.isEmpty(tip) ? ResourceUtils.getString(activity, "yxoc_tip_look_up") : tip;
        ((TextView) tipView.findViewById(ResourceUtils.getResourceId(activity, "id", "tv_act_tips"))).setText(finalTip);
        // With a detail URL the tip stays open until the user taps detail or close; without one
        // both buttons are hidden and the tip closes itself after 2 seconds.
        if (!TextUtils.isEmpty(detailUrl)) {
            tipView.findViewById(ResourceUtils.getResourceId(activity, "id", "btn_look_detail")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipPopup.dismiss();
                    // Type 0 opens the details in a dialog; type 1 opens them in the user center.
                    if (type == 0) {
                        WebPageDialog dialog = new WebPageDialog(activity, detailUrl);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the dialog shows a tip with no image, the default
                                // text and no buttons, which then closes itself after 2 seconds.
                                showTip(null, null, null, 0);
                            }
                        });
                        dialog.show();
                    } else if (type == 1) {
                        FloatManager.openUserCenter(activity, detailUrl);
                    }
                }
            });
            tipView.findViewById(ResourceUtils.getResourceId(activity, "id", "img_close")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipPopup.dismiss();
                }
            });
        } else {
            tipView.findViewById(ResourceUtils.getResourceId(activity, "id", "btn_look_detail")).setVisibility(View.GONE);
            tipView.findViewById(ResourceUtils.getResourceId(activity, "id", "img_close")).setVisibility(View.GONE);
            new CountDownTimer(2000L, 1000L) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    tipPopup.dismiss();
                }
            }.start();
        }
        // Measures the tip before it is shown so its width can be used to position it.
        tipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOffset;
        // On the left the tip starts at the icon's horizontal centre; on the right its right edge
        // sits at that centre, e.g. a 300px tip with a 162px icon gets -300 + 81 = -219.
        if (side == 1) {
            xOffset = CommonUtils.dpToPx(activity, 54.0F) / 2;
        } else {
            xOffset = -tipView.getMeasuredWidth() + CommonUtils.dpToPx(activity, 54.0F) / 2;
        }
        // showAsDropDown places the popup below its anchor, so moving it up by the icon height
        // lines its top up with the icon's top.
        tipPopup.showAsDropDown(floatView, xOffset, -CommonUtils.dpToPx(activity, 54.0F));
    }
}
