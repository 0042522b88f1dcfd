/*
 * Clips all of a WebView's drawing to a rounded rectangle, which is rebuilt on every draw from the
 * current size and scroll position.
 */
package com.minolia.overseas.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.webkit.WebView;

/**
 * A WebView whose drawing is clipped to a rectangle with rounded corners of the given radius in
 * pixels. A radius of 0 clips to the plain rectangle.
 */
public class RoundWebView extends WebView {
    public final Path path = new Path();
    public final RectF rect = new RectF();
    /**
     * Kept as a float because Path.addRoundRect takes float radii; the constructor widens the int
     * it is given.
     */
    public final float radius;

    public RoundWebView(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // The canvas is translated by the scroll offset, so the clip follows the visible area.
        int x = getScrollX();
        int y = getScrollY();
        rect.set(x, y, x + getWidth(), y + getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Saving first and restoring to that count afterwards keeps the clip from reaching
        // whatever the parent draws after this view.
        int save = canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
