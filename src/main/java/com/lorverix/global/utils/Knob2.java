/*
 * Rotary knob view whose internal value runs from 3 to 21 on a 24-position dial. onDraw places a
 * dot at each position from 3 to 21, in the accent colour up to the value and plain above it, then
 * two filled discs, a pointer line at the value's angle and the descriptive text below.
 * onTouchEvent turns finger movement around the centre into whole-step changes of the value, using
 * the centre saved by the last onDraw, so touches before the first draw measure from 0,0. setValue
 * and getValue convert between 3..21 and 0..maxValue, so setMax has to come first.
 */
package com.lorverix.global.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lorverix.musicplayer.R;

public class Knob2 extends View {

    /**
     * Dial position from 3 to 21, not the caller's scale; setValue and getValue convert it.
     */
    float value;
    float centerX;
    float centerY;
    /**
     * Touch segments 0 to 23 from the current and previous touch events; their difference is how
     * far the value moves.
     */
    float currentSegment;
    float lastSegment;

    String descriptiveText;
    Paint textPaint;
    Paint ringPaint;
    Paint enabledDotPaint;
    Paint accentDotPaint;
    Paint disabledDotPaint;
    Paint enabledStrokePaint;
    Paint disabledStrokePaint;
    private int maxValue;
    /**
     * Nineteen positions from 3 to 21, so steps - 1 gives the 18 intervals that the conversions
     * use.
     */
    private int steps;
    String valueText;

    public Knob2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.value = 3.0f;
        this.steps = 19;
        initPaints();
    }

    void initPaints() {

        this.textPaint = new Paint();
        this.textPaint.setColor(-1);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextSize(33.0f);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.ringPaint = new Paint();
        this.ringPaint.setStyle(Paint.Style.FILL);
        this.enabledDotPaint = new Paint();
        this.enabledDotPaint.setColor(getContext().getResources().getColor(R.color.knobDotColor));
        this.enabledDotPaint.setStyle(Paint.Style.FILL);
        this.disabledDotPaint = new Paint();
        this.disabledDotPaint.setColor(getContext().getResources().getColor(R.color.knobDisabledColor));
        this.disabledDotPaint.setStyle(Paint.Style.FILL);
        this.accentDotPaint = new Paint();
        TypedValue typedValue = new TypedValue();
        // The accent dots take the theme's colorAccent until setColorBolinhasSelecionadas
        // overrides it.
        getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        this.accentDotPaint.setColor(typedValue.data);
        this.accentDotPaint.setStyle(Paint.Style.FILL);
        this.enabledStrokePaint = new Paint();
        this.enabledStrokePaint.setColor(getContext().getResources().getColor(R.color.knobPointerColor));
        this.enabledStrokePaint.setStrokeWidth(7.0f);
        this.disabledStrokePaint = new Paint();
        this.disabledStrokePaint.setColor(getContext().getResources().getColor(R.color.knobDisabledColor));
        this.disabledStrokePaint.setStrokeWidth(7.0f);
        this.valueText = "0.0";
        this.descriptiveText = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is stored because onTouchEvent reads it from here.
        this.centerX = (float) (canvas.getWidth() / 2);
        this.centerY = (float) (canvas.getHeight() / 2);
        // The dot ring radius follows the smaller half-dimension, so the dial fits a view that is
        // not square.
        int outerRingDim = (int) (Math.min(this.centerX, this.centerY) * 0.90625f);
        float startEight = Math.max(3.0f, this.value);
        float endEight = Math.min(this.value, 21.0f);
        // The dial has 24 positions; positions 3..21 are drawn as dots
        for (int s = (int) startEight; s < 22; s++) {
            // Position s sits at angle 2π(1 - s/24), measured clockwise from straight below the
            // centre: 3 is lower left, 12 straight up and 21 lower right, which leaves the bottom
            // open.
            canvas.drawCircle(this.centerX + ((float) (((double) outerRingDim) * Math.sin(6.283185307179586d * (1.0d - (s / 24.0f))))), this.centerY + ((float) (((double) outerRingDim) * Math.cos(6.283185307179586d * (1.0d - (s / 24.0f))))), ((float) outerRingDim) / 15.0f, isEnabled() ? this.enabledDotPaint : this.disabledDotPaint);
        }
        // The accent dots are drawn after the plain ones, so the dot at the value itself ends up
        // in the accent colour.
        for (int s2 = 3; ((float) s2) <= endEight; s2++) {
            canvas.drawCircle(this.centerX + ((float) (((double) outerRingDim) * Math.sin(6.283185307179586d * (1.0d - (s2 / 24.0f))))), this.centerY + ((float) (((double) outerRingDim) * Math.cos(6.283185307179586d * (1.0d - (s2 / 24.0f))))), ((float) outerRingDim) / 15.0f, isEnabled() ? this.accentDotPaint : this.disabledDotPaint);
        }
        // Example: value 12 gives half a turn, so the pointer points straight up. The pointer
        // spans 0.4 to 0.6 of the ring radius.
        float percent = this.value / 24.0f;
        float strokeBeginX = this.centerX + ((float) (((double) (((float) outerRingDim) * 0.4f)) * Math.sin(6.283185307179586d * (1.0d - ((double) percent)))));
        float strokeBeginY = this.centerY + ((float) (((double) (((float) outerRingDim) * 0.4f)) * Math.cos(6.283185307179586d * (1.0d - ((double) percent)))));
        float strokeEndX = this.centerX + ((float) (((double) (((float) outerRingDim) * 0.6f)) * Math.sin(6.283185307179586d * (1.0d - ((double) percent)))));
        float strokeEndY = this.centerY + ((float) (((double) (((float) outerRingDim) * 0.6f)) * Math.cos(6.283185307179586d * (1.0d - ((double) percent)))));
        this.ringPaint.setColor(Color.parseColor("#3B3B3B"));
        // The discs are drawn after the dots, and the pointer after the discs, so the pointer
        // stays visible on top of the black centre.
        canvas.drawCircle(this.centerX, this.centerY, ((float) outerRingDim) * 0.8666667f, this.ringPaint);
        this.ringPaint.setColor(Color.parseColor("#000000"));
        canvas.drawCircle(this.centerX, this.centerY, ((float) outerRingDim) * 0.73333335f, this.ringPaint);
        canvas.drawText(this.descriptiveText, this.centerX, this.centerY + ((float) (((double) outerRingDim) * 1.1d)), this.textPaint);
        canvas.drawLine(strokeBeginX, strokeBeginY, strokeEndX, strokeEndY, isEnabled() ? this.enabledStrokePaint : this.disabledStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled knob still consumes every touch but never changes.
        if (!isEnabled()) {
            return true;
        }
        // The touch angle around the center is mapped to one of 24 segments of 15 degrees
        if (event.getAction() == 0) {
            // ACTION_DOWN only records the starting segment. Subtracting 90 degrees puts segment 0
            // straight below the centre, matching drawn position 0, so segments grow clockwise
            // like the dots. For example, a touch left of centre gives 180 degrees, then 90, which
            // is segment 6.
            this.lastSegment = (float) (Math.atan2((double) (event.getY() - this.centerY), (double) (event.getX() - this.centerX)) * 180.0d / 3.141592653589793d);
            this.lastSegment -= 90.0f;
            if (this.lastSegment < 0.0f) {
                this.lastSegment += 360.0f;
            }
            this.lastSegment = (float) Math.floor((double) (this.lastSegment / 15.0f));
            return true;
        } else if (event.getAction() == 2) {
            this.currentSegment = (float) (Math.atan2((double) (event.getY() - this.centerY), (double) (event.getX() - this.centerX)) * 180.0d / 3.141592653589793d);
            this.currentSegment -= 90.0f;
            if (this.currentSegment < 0.0f) {
                this.currentSegment += 360.0f;
            }
            this.currentSegment = (float) Math.floor((double) (this.currentSegment / 15.0f));
            // Crossing the bottom from 23 to 0 counts as one step up, and from 0 to 23 as one step
            // down, rather than a raw difference of 23.
            if (this.currentSegment == 0.0f && this.lastSegment == 23.0f) {
                this.value += 1.0f;
                if (this.value > 21.0f) {
                    this.value = 21.0f;
                }
                this.lastSegment = this.currentSegment;
            } else if (this.currentSegment == 23.0f && this.lastSegment == 0.0f) {
                this.value -= 1.0f;
                if (this.value < 3.0f) {
                    this.value = 3.0f;
                }
                this.lastSegment = this.currentSegment;
            } else {
                this.value += this.currentSegment - this.lastSegment;
                if (this.value > 21.0f) {
                    this.value = 21.0f;
                }
                if (this.value < 3.0f) {
                    this.value = 3.0f;
                }
                this.lastSegment = this.currentSegment;
            }
            this.valueText = String.valueOf(this.value);
            invalidate();
            return true;
        } else if (event.getAction() == 1 || super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    public void setColorBolinhasSelecionadas(int color) {
        this.accentDotPaint.setColor(color);
    }

    public void setMax(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Disabling draws the dots and pointer in the disabled colour and turns touches into no-ops.
     */
    public void setOn(boolean value) {
        setEnabled(value);
    }

    public void setOnKnobChangeListener(OnKnobChangeListener onKnobChangeListener) {
    }

    public void setTextoDescritivo(String text) {
        this.descriptiveText = text;
    }

    /**
     * No clamping and no redraw: inputs outside 0..maxValue give positions outside 3..21, and the
     * view repaints only when something else invalidates it.
     */
    public void setValue(int value) {
        // maxValue must be set and nonzero before this is called. Example with maxValue 100: 50
        // becomes 18*50/100 + 3 = 12, using integer division.
        this.value = (float) (((((this.steps - 1) * value) / maxValue) + 3));
    }

    public String getTextoDescritivo() {
        return this.descriptiveText;
    }

    /**
     * The float result is truncated, so a round trip can lose one: with maxValue 100, setValue(51)
     * stores 12 and getValue returns 50.
     */
    public int getValue() {
        // Example with maxValue 100: 12 becomes (12 - 3) * 100 / 18 = 50.
        return (int) ((this.value - 3.0f) * ((float) this.maxValue) / ((float) (this.steps - 1)));
    }

    public interface OnKnobChangeListener {

    }
}
