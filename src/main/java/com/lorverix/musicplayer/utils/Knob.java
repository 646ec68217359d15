/*
 * Draws a round knob whose value is a fraction from 0 to 1, shown three ways: an arc sweeping
 * clockwise from the top, a thumb placed on the same circle, and a percentage label. A tap toggles
 * it on or off with animation, but only when it is enabled and the listener allows. While it is
 * on, dragging around the centre turns the value. targetProgress holds the chosen value even while
 * the knob is off and the shown progress drops to 0; turning on animates back to it. Changes go to
 * a single KnobChangeListener as whole numbers scaled by max.
 */
package com.lorverix.musicplayer.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialogs.AppUtils;

import com.lorverix.musicplayer.R;

public class Knob extends RelativeLayout {

    private KnobChangeListener listener = null;
    /**
     * Value the knob returns to when turned on, kept between 0 and 1; getValue reads this rather
     * than progress.
     */
    private float targetProgress = 0;
    /**
     * Fraction currently drawn and labelled, also between 0 and 1; it falls to 0 when the knob is
     * turned off.
     */
    private float progress = 0;
    private int max = 100;
    private boolean on = false;
    private boolean enabled = false;
    /**
     * Set in onSizeChanged to the shorter side of the view. The angle and thumb math use half of
     * it as the centre coordinate.
     */
    private int diameter = 0;
    private int thumbWidth = 0;
    private int activeColor, lowlightColor, disabledColor;

    private RectF arcBounds;
    private final Paint arcPaint;
    private final ImageView thumb;
    private final TextView valueText;

    private ValueAnimator animator;
    private float lastTouchX, lastTouchY;
    /**
     * Becomes true once a move has turned the knob, so the following ACTION_UP is not taken as a
     * tap.
     */
    private boolean dragging;

    public Knob(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Knob, 0, 0);
        boolean state = false;
        try {
            a.getString(3);
            a.getResourceId(1, R.drawable.knob);
            state = a.getBoolean(2, false);
        }catch(Exception ex){
        }finally {
            // The attributes are recycled in finally even when reading one throws.
            a.recycle();
        }

        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true puts knob_layout's views inside this layout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.knob_layout, this, true);

        final Resources r = this.getResources();
        activeColor = r.getColor(AppUtils.accentColor);
        lowlightColor = r.getColor(R.color.knob_lowlight);
        disabledColor = r.getColor(R.color.knob_disabled);

        final ImageView img = (ImageView) this.findViewById(R.id.knob_foreground);

        if(state)
            img.setImageResource(R.drawable.knob);
        else
            img.setImageResource(R.drawable.knob);

        valueText = (TextView) this.findViewById(R.id.knob_value);
        thumb = (ImageView) this.findViewById(R.id.knob_toggle_on);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(activeColor);
        // A 65 px stroke with butt ends, so the arc ends flat at the top and at the value; a
        // shadow is drawn in knob_black.
        arcPaint.setStrokeWidth(65);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setShadowLayer(2, 1, -2, getResources().getColor(R.color.knob_black));

        // ViewGroups skip onDraw by default; this turns it back on so the arc is painted.
        setWillNotDraw(false);
    }

    /**
     * Returns the angle of a point in degrees, clockwise from straight up, around (diameter/2,
     * diameter/2), in the range 0 to 360. Because y grows downward, dx = 10 and dy = -10 give
     * atan(-1) = -45, plus 90, which is 45. A point straight right gives 90.
     */
    private float angleAt(final float x, final float y) {
        final float gap = diameter / 2.f;
        final float dx = x - gap;
        final float dy = y - gap;

        return (dx == 0 ? (dy > 0 ? 180 : 0) : (float) (Math.atan(dy / dx) / Math.PI * 180)
                + (dx > 0 ? 90 : 270));
    }

    /**
     * Places the thumb on a circle at 38% of the diameter, at the same angle as the arc: progress
     * 0.25 gives sin = 1 and cos = 0, putting it to the right. Half the width is subtracted so the
     * thumb's centre, not its corner, lands on the circle.
     */
    private void updateThumbPosition() {
        final float radius = diameter * .38f;
        thumb.setTranslationX((float) (radius * Math.sin(progress * 2 * Math.PI)) - thumbWidth / 2);
        thumb.setTranslationY((float) (-radius * Math.cos(progress * 2 * Math.PI)) - thumbWidth / 2);
    }

    /**
     * Signed turn in degrees from the last touch to (x1, y1). A step across the top is cut at the
     * top line: going from 10 to 350, the raw 340 becomes -10, and going from 350 to 10, the raw
     * -340 becomes 10, so one move cannot wrap from empty to full.
     */
    private float angleDelta(final float x1, final float y1) {
        final float startAngle = angleAt(lastTouchX, lastTouchY);
        final float arc = angleAt(x1, y1) - startAngle;

        if (arc >= 180) {
            return -startAngle;
        } else if (arc <= -180) {
            return 360 - startAngle;
        }

        return arc;
    }

    public void setOn(final boolean on, final boolean animated) {
        this.on = on;

        // Cancelling a running animation fires its end listener, which clears animator and reports
        // the old state, before the new animator is assigned below.
        if (animator != null) {
            animator.cancel();
        }

        if (targetProgress > 1) {
            targetProgress = 1;
        }

        if (animated) {
            if (on) {
                // Turning on animates from the present progress up to targetProgress; turning off
                // animates down to 0. Both take 500 ms.
                animator = ValueAnimator.ofFloat(progress, targetProgress);
            } else {
                animator = ValueAnimator.ofFloat(progress, 0);
            }

            animator.setDuration(500);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The final label and the new state are reported only after the sweep ends.
                    animator = null;
                    updateValueText(Knob.this.on && Knob.this.enabled, targetProgress);
                    if (listener != null) {
                        listener.onStateChanged(on);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (Float) animation.getAnimatedValue();
                    // Each animated value is clamped to 0 to 1 before it is stored and reported
                    // with fromUser false.
                    if (progress < 0) {
                        progress = 0;
                    } else if (progress > 1) {
                        progress = 1;
                    }

                    Knob.this.progress = progress;
                    if (listener != null) {
                        listener.onProgressChanged(Knob.this, (int) (progress * (float) max),
                                false);
                    }
                    updateValueText(true, Knob.this.progress);
                    invalidate();
                }
            });
            animator.start();
        } else {
            updateValueText(on && enabled, targetProgress);

            // Without animation the change is immediate: progress jumps to targetProgress or to 0,
            // and the state is reported at once.
            this.progress = on ? targetProgress : 0;
            invalidate();
            if (listener != null) {
                listener.onStateChanged(on);
            }
        }
    }

    /**
     * Clamps the value into 0 to 1, refreshes the label and arc, and reports it scaled to max. For
     * example, 0.456 with max 100 gives 45, since the cast truncates.
     */
    public void updateProgress(final float progress, final boolean fromUser) {
        if (progress > 1) {
            this.progress = 1;
        } else if (progress < 0) {
            this.progress = 0;
        } else {
            this.progress = progress;
        }

        updateValueText(enabled && on, this.progress);
        invalidate();

        if (listener != null) {
            listener.onProgressChanged(this, (int) (this.progress * (float) max), fromUser);
        }
    }

    /**
     * Shows the progress as a percentage, or "--%" when not enabled.
     *
     * @param enable whether the percentage is shown
     * @param prog progress between 0 and 1
     */
    public void updateValueText(boolean enable, float prog) {
        // The cast truncates, so 0.999 shows as 99%.
        if(enable){
            valueText.setText((int)(prog * 100) + "%");
        } else{
            valueText.setText("--%");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The thumb is moved on each draw so it follows progress however that changed.
        updateThumbPosition();

        if (enabled) {
            // Canvas angles start at three o'clock, so -90 starts the arc at the top, and progress
            // 0.5 sweeps 180 degrees clockwise. No arc is drawn while disabled.
            canvas.drawArc(arcBounds, -90, progress * 360, false, arcPaint);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Uses the shorter side so the knob stays round. The arc square is centred along the
        // longer side and inset 35 px: w = 300 and h = 200 give a 50 px side offset and bounds
        // from 85,35 to 215,165.
        diameter = w > h ? h : w;
        // Read here, once the view has been measured; the thumb has no measured width during
        // construction.
        thumbWidth = thumb.getMeasuredWidth();

        //Pega retangulo de desenho proporcional maior (largura / altura da View)
        //para o diâmetro / circulo do knob
            if (w > h) {
                int margem = 35;
                int mDiameter = ((w - h) / 2);
                arcBounds = new RectF(margem+mDiameter, margem, w - margem - mDiameter, h - margem);
            } else {
                int md = ((h - w) / 2);
                int margem = 35;
                arcBounds = new RectF(margem, margem + md, w - margem, h - margem - md);
            }

        // Label text height is 20% of the diameter, so a 200 px knob gets 40 px text.
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, diameter * 0.2f);
        valueText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * Intercepts all touch events so that the child views never receive them.
         */
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (on) {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    // When on, the start point is saved for angleDelta, and the parent is told not
                    // to intercept, so a scrolling container cannot take the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release without a drag counts as a tap. The listener may veto it through
                // onToggleRequested, with no listener meaning allowed, and the toggle only happens
                // while enabled. dragging is then reset for the next gesture.
                if (!dragging && (listener == null || listener.onToggleRequested(this, !on))) {
                    if (enabled) {
                        setOn(!on, true);
                        invalidate();
                    }
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (on) {
                    final float x = event.getX(), y = event.getY();
                    final float gap = diameter / 2;
                    boolean inside = false;
                    // Turning starts only once the finger is more than half the radius from the
                    // centre, that is, distance squared above gap squared over 4; for a 200 px
                    // knob that is 50 px. Once dragging has begun, moves near the centre still
                    // turn the knob.
                    if (dragging || ((x - gap) * (x - gap) + (y - gap) * (y - gap)) > (gap * gap / 4)) {
                        final float delta = angleDelta(x, y);
                        // Degrees become a fraction of a full turn, so a 36 degree step adds 0.1.
                        targetProgress = progress + delta / 360;
                        if (targetProgress < 0) {
                            targetProgress = 0;
                        } else if (targetProgress > 1) {
                            targetProgress = 1;
                        }
                        updateProgress(targetProgress, true);
                        inside = true;
                    }
                    if (inside != false) {
                        dragging = true;
                    }
                    // The last point is updated on each move, even before dragging starts, so each
                    // step is measured from the previous event.
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
        }
        return true;
    }

    public void setCustomPercentageValue(String value) {
        // This text stays until the next updateValueText call replaces it.
        valueText.setText(value + "%");
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        valueText.setTextColor(enabled ? getResources().getColor(R.color.white_android) : disabledColor);
        arcPaint.setColor(this.enabled ? activeColor : disabledColor);
        if (enabled) {
            // Enabling re-applies the current on state without animation, which syncs progress and
            // label with targetProgress and fires onStateChanged. Disabling leaves progress
            // unchanged, and onDraw then hides the arc.
            setOn(on, false);
        }
        invalidate();
    }

    public float getPercentualProgress(){
        return progress;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(final float progress) {
        updateProgress(progress, false);
    }

    public int getValue() {
        // Reads targetProgress, so the chosen value is kept while the knob is off and shows 0.
        return (int) (targetProgress * max);
    }

    public void setValue(final int value) {
        // A max of 0 is skipped, so no division by zero happens. Otherwise the value becomes a
        // clamped fraction, so 150 of 100 becomes 1, and it is shown only while the knob is on.
        if (max != 0) {
            targetProgress = (float) value / (float) max;
            if (targetProgress > 1) {
                targetProgress = 1;
            } else if (targetProgress < 0) {
                targetProgress = 0;
            }

            updateProgress(on ? targetProgress : 0, false);
        }
    }

    public void setMax(final int max) {
        // Stored fractions are not rescaled, so the same position maps to different whole numbers
        // afterwards.
        this.max = max;
    }

    public void setOnKnobChangeListener(final KnobChangeListener listener) {
        this.listener = listener;
    }

    public interface KnobChangeListener {
        /**
         * Returns whether a tap may switch the knob to the given state.
         */
        boolean onToggleRequested(Knob knob, boolean on);

        void onStateChanged(boolean on);

        void onProgressChanged(Knob knob, int progress, boolean fromUser);
    }
}
