/*
 * Draws a speech-balloon background behind its children: a blurred reddish shadow, a nearly opaque
 * white rounded body starting one eighth of the way down, and a pointer triangle rising from the
 * body's top edge to the view's top.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Balloon extends LinearLayout {

    public Balloon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        Paint erasingPen = new Paint();
        erasingPen.setARGB(0,0,0,0);
        int curW = getMeasuredWidth();
        int curH = getMeasuredHeight();
        RectF workRect = new RectF();
        workRect.set(0, 0, curW, curH);
        canvas.drawRoundRect(workRect, 5, 5, erasingPen);
        BlurMaskFilter shadowFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER);
        Paint shadowPen = new Paint();
        shadowPen.setARGB(235,195,95,95);
        shadowPen.setMaskFilter(shadowFilter);
        // The shadow rectangle starts three pixels above the body's top edge at one eighth of the
        // height, and the outer blur spreads five pixels beyond it.
        workRect.set(0, (curH/8)-3, curW, curH);
        canvas.drawRoundRect(workRect, 10, 10, shadowPen);
        workRect.set(3, curH/8, curW-6, curH-3);
        erasingPen.setARGB(245, 255, 255, 255);
        canvas.drawRoundRect(workRect, 10, 10, erasingPen);
        // pointer triangle on top of the balloon
        Path p = new Path();
        // For a 160 by 80 view the triangle's base spans x 100 to 140 at y 10, the body's top
        // edge, with its tip at x 120, y 0.
        p.moveTo((curW/8)*5, curH/8);
        p.lineTo((curW*3)/4, 0);
        p.lineTo((curW*7)/8, curH/8);
        canvas.drawPath(p, erasingPen);
        // Children are drawn last so they appear on top of the balloon.
        super.dispatchDraw(canvas);
    }
}
