/*
 * Stand-in for com.shuhart.stepview.StepView (not served by any registry): the members the project
 * calls. A row of numbered circles joined by lines, each with its step name below; steps before the
 * current one (and all of them once done) are drawn as done, the current one is highlighted.
 * getState().steps(list)...commit() sets the steps (and the done label colour and the animation);
 * go(step, animate) moves to a step, fading the newly reached circle in unless the animation type
 * is ANIMATION_NONE; done(true) marks the whole list done.
 */
package com.shuhart.stepview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StepView extends View {

    /**
     * Circle, line and text colours are fixed values in this stub; in the library the state
     * builder and XML set them.
     */
    private static final int DONE_COLOR = Color.rgb(0x3F, 0x51, 0xB5);
    private static final int NEXT_COLOR = Color.LTGRAY;
    private static final int ANIMATION_NONE = 3;

    private final List<String> steps = new ArrayList<>();
    private final State state = new State();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int currentStep;
    private boolean done;
    private int doneTextColor = Color.BLACK;
    private int animationType;
    private int animationDuration = 200;
    private int reachedAlpha = 255;

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attrs) {
        // The attribute set goes only to View in this stub, so XML attributes set no circle
        // colours, text sizes or step count, which the library reads from it.
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public State getState() {
        return state;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    /** Moves to step (0-based); a step outside the list is ignored. */
    public void go(int step, boolean animate) {
        if (step < 0 || step >= steps.size() || step == currentStep)
            return;
        currentStep = step;
        if (animate && animationType != ANIMATION_NONE) {
            // This stub only fades the newly reached circle in; the library animates the
            // connecting line and the circle.
            ValueAnimator fade = ValueAnimator.ofInt(0, 255).setDuration(animationDuration);
            fade.addUpdateListener(a -> {
                reachedAlpha = (Integer) a.getAnimatedValue();
                invalidate();
            });
            fade.start();
        } else {
            invalidate();
        }
    }

    public void done(boolean isDone) {
        done = isDone;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = steps.size();
        if (n == 0)
            return;
        float radius = 12 * density;
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) n;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < n; i++) {
            float cx = getPaddingLeft() + cellWidth * i + cellWidth / 2;
            boolean isDone = done || i < currentStep;
            boolean reached = isDone || i == currentStep;
            if (i > 0) {
                paint.setColor(reached ? DONE_COLOR : NEXT_COLOR);
                paint.setStrokeWidth(2 * density);
                canvas.drawLine(cx - cellWidth + radius, cy, cx - radius, cy, paint);
            }
            paint.setStyle(reached ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(reached ? DONE_COLOR : NEXT_COLOR);
            if (i == currentStep && !isDone)
                paint.setAlpha(reachedAlpha);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(12 * density);
            paint.setColor(reached ? Color.WHITE : Color.GRAY);
            canvas.drawText(isDone ? "\u2713" : String.valueOf(i + 1), cx, cy + 4 * density, paint);
            paint.setColor(isDone ? doneTextColor : reached ? Color.BLACK : Color.GRAY);
            canvas.drawText(steps.get(i), cx, cy + radius + 16 * density, paint);
        }
    }

    /** The pending step list; commit() puts it in force. */
    public class State {
        private List<String> pending;
        private Integer pendingDoneTextColor, pendingAnimationType, pendingAnimationDuration;

        public State steps(List<String> steps) {
            pending = steps;
            return this;
        }

        public State animationType(int type) {
            pendingAnimationType = type;
            return this;
        }

        public State doneTextColor(int color) {
            pendingDoneTextColor = color;
            return this;
        }

        public State animationDuration(int duration) {
            pendingAnimationDuration = duration;
            return this;
        }

        public void commit() {
            steps.clear();
            if (pending != null)
                steps.addAll(pending);
            if (pendingDoneTextColor != null)
                doneTextColor = pendingDoneTextColor;
            if (pendingAnimationType != null)
                animationType = pendingAnimationType;
            if (pendingAnimationDuration != null)
                animationDuration = pendingAnimationDuration;
            currentStep = 0;
            done = false;
            requestLayout();
            invalidate();
        }
    }
}
