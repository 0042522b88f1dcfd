/*
 * Builds a two-button alert from the yxoc_dialog_alert layout. The constructor stores the message,
 * labels and listeners, and only then calls initViews, which binds them to the views. Each button
 * first dismisses the dialog and then runs its own listener if one was given, so a null listener
 * just closes it. Touching outside the dialog also cancels it.
 */
package com.minolia.proguard;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class MessageDialog extends TitleBarDialog {

    public String message;
    public String leftText;
    public View.OnClickListener leftListener;
    public String rightText;
    public View.OnClickListener rightListener;

    public TextView messageView;
    public TextView leftButton;
    public TextView rightButton;

    /**
     * Any text argument may be null or empty. A missing message keeps the layout's default text,
     * and a missing left label removes the left button.
     */
    public MessageDialog(Context context, String message, String leftText,
                         View.OnClickListener leftListener,
                         String rightText,
                         View.OnClickListener rightListener) {
        super(context);
        setContentView(ResourceUtils.getResourceId(context, "layout", "yxoc_dialog_alert"));
        setCanceledOnTouchOutside(true);
        this.message = message;
        this.leftText = leftText;
        this.leftListener = leftListener;
        this.rightText = rightText;
        this.rightListener = rightListener;
        initViews();
    }

    public final void initViews() {
        messageView = findViewById(ResourceUtils.getResourceId(context, "id", "tv_msg"));
        leftButton = findViewById(ResourceUtils.getResourceId(context, "id", "left"));
        rightButton = findViewById(ResourceUtils.getResourceId(context, "id", "right"));
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        // With no left label, both the left button and the view named "line" are hidden, leaving
        // the right button alone. The right button is never hidden, and an empty right label keeps
        // whatever text the layout gives it.
        if (TextUtils.isEmpty(leftText)) {
            leftButton.setVisibility(View.GONE);
            findViewById(ResourceUtils.getResourceId(context, "id", "line")).setVisibility(View.GONE);
        } else {
            leftButton.setText(leftText);
        }
        // Dismissing before calling the listener lets the listener open another dialog or screen
        // without this one staying on top.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (leftListener != null) {
                    leftListener.onClick(view);
                }
            }
        });

        if (!TextUtils.isEmpty(rightText)) {
            rightButton.setText(rightText);
        }
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (rightListener != null) {
                    rightListener.onClick(view);
                }
            }
        });
    }
}
