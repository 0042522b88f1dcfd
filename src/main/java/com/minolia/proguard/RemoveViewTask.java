/*
 * Runnable that removes an icon's view immediately through FloatIcon's shared static window
 * manager.
 */
package com.minolia.proguard;

public class RemoveViewTask implements Runnable {

    public final FloatIcon icon;

    public RemoveViewTask(FloatIcon floatIcon) {
        this.icon = floatIcon;
    }

    @Override
    public void run() {
        FloatIcon.windowManager.removeViewImmediate(icon.floatView);
    }
}
