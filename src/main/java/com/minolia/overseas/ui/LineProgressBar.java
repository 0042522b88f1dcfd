/*
 * Draws a progress line whose length is the progress percentage of the view width, stroked as
 * thick as the view is tall.
 */
package com.minolia.overseas.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineProgressBar extends View {
    public Paint paint = new Paint();
    public float progress;
    /**
     * Starts at 0, which is fully transparent, until setColor is called; setColor does not redraw
     * by itself.
     */
    public int color;
    public int viewWidth;

    public LineProgressBar(Context context) {
        this(context, null);
    }

    public LineProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    synchronized public float getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();

        // 从0,0点开始画线
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getHeight());
        paint.setAntiAlias(true);
        // For progress 40 on a 500 px wide view the line ends at x = 200.
        canvas.drawLine(0, 0, progress / 100 * viewWidth, 0, paint);
    }

    public void setColor(int color) {
        this.color = color;
    }

    synchronized public void setProgress(float progress) {
        // Negative values throw; values above 100 become 100, so progress stays within 0 to 100.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > 100) {
            progress = 100;
        }
        if (progress <= 100) {
            // postInvalidate below lets this be called from any thread.
            this.progress = progress;
            // 强制绘图
            postInvalidate();
        }
    }
}
