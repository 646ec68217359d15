/*
 * Draws three pulsing bars and ignores layout attributes, so the colour starts white whatever the
 * XML sets, unlike the library, which reads indicatorColor and indicatorName from its attributes.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Stand-in for AVLoadingIndicatorView (com.wang.avi:library, not served here): a small animated
 * indicator, here three pulsing bars. Only the members the app calls: show(), hide(),
 * smoothToShow(), smoothToHide() (the same with a fade) and setIndicatorColor(int).
 */
public class AVLoadingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0xFFFFFFFF);
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void smoothToShow() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        show();
    }

    public void smoothToHide() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        hide();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float barWidth = w / 5f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            double phase = (t % 900) / 900.0 * 2 * Math.PI + i * 2.1;
            float scale = (float) (0.35 + 0.65 * (0.5 + 0.5 * Math.sin(phase)));
            float left = getPaddingLeft() + barWidth * (2 * i);
            float top = getPaddingTop() + h * (1 - scale);
            canvas.drawRect(left, top, left + barWidth, getPaddingTop() + h, paint);
        }
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
