/*
 * Draws a rounded rectangle over the top four fifths of the layout and then its children; the
 * paint's alpha is 0, so the panel leaves no visible mark.
 */
package com.fentarel.android.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SettingTextView extends LinearLayout {

    public SettingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Paint panelPaint = new Paint();
        panelPaint.setARGB(10, 10, 10, 10);

        //        bounding coordinates of background
        RectF baloonRect = new RectF();
        // Integer division runs first: a height of 100 yields 80, and a height of 7 yields 4.
        baloonRect.set(0, 0, getMeasuredWidth(), (getMeasuredHeight() / 5 * 4));
        panelPaint.setARGB(0, 0, 0, 0);
        canvas.drawRoundRect(baloonRect, 8, 8, panelPaint);
        super.dispatchDraw(canvas);
    }
}
