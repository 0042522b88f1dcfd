/*
 * Detects the soft keyboard opening and closing by comparing the window's visible frame with the
 * root view height on every global layout pass. Listeners are notified only when the state
 * changes. The constructor registers the listener with the activity's content view, and
 * keyboardShown holds the last reported state, so repeated layouts do not fire again.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public boolean keyboardShown;
    public final View contentView;
    /**
     * Listeners are added directly to this public list; null entries are skipped when notifying.
     */
    public final List<KeyboardListener> listeners = new LinkedList<>();
    public Context context;

    public KeyboardVisibilityListener(Activity activity, boolean keyboardShown) {
        this.context = activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        this.contentView = content.getChildAt(0);
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The initial state supplied here decides which transition is watched for first.
        this.keyboardShown = keyboardShown;
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = contentView.getRootView().getHeight();
        // Hidden height, e.g. a root of 2000 px with a visible frame from 0 to 1200 gives 800 px,
        // above 100dp at density 3 (300 px), so listeners get onKeyboardShown(1200); it must drop
        // below 300 px to report hidden, and exactly 300 changes nothing.
        int keypadHeight = screenHeight - (r.bottom - r.top);

        // the keyboard counts as shown once the hidden part exceeds 100dp
        if (!keyboardShown && keypadHeight > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics())) {
            keyboardShown = true;
            int visibleHeight = r.bottom - r.top;
            for (KeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onKeyboardShown(visibleHeight);
                }
            }
        } else if (keyboardShown && keypadHeight < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics())) {
            keyboardShown = false;
            for (KeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
            }
        }
    }


    public interface KeyboardListener {
        void onKeyboardShown(int visibleHeight);

        void onKeyboardHidden();
    }
}
