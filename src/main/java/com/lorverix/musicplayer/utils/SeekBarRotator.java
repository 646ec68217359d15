/*
 * Hosts one child view and, unless set horizontal, turns it a quarter turn counterclockwise so a
 * normally horizontal control runs vertically. onMeasure hands the child swapped width and height
 * specs in vertical mode. onLayout then lays the child out in those swapped dimensions and rotates
 * it about its top-left corner so that it lands inside the parent's bounds.
 */
package com.lorverix.musicplayer.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorverix.musicplayer.R;

public class SeekBarRotator extends ViewGroup {
    private boolean horizontal = false;
    private int endPadding = 0;

    public SeekBarRotator(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarRotator, 0, 0);
        try {
            // Attributes are read by index: 0 is the horizontal flag and 1 is the end padding in
            // pixels, defaulting to off and 0.
            this.horizontal = a.getBoolean(0, false);
            this.endPadding = a.getDimensionPixelSize(1, 0);
        } catch (Exception e) {
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View ch = getChildAt(0);
        if (ch.getVisibility() == GONE) {
            return;
        }

        ch.setPivotX(0);
        ch.setPivotY(0);

        if (horizontal) {
            ch.setRotation(0);
            // Horizontal mode keeps the child unrotated and shortens it by endPadding on the
            // right; vertical mode ignores endPadding.
            ch.layout(0, 0, r - l - endPadding, b - t);
        } else {
            // Rotated around the top-left corner, so the child is shifted down by its new width
            ch.setRotation(-90);
            // Example: a 40x200 parent lays out the child 200 wide and 40 tall with its top at
            // y=200, and turning it -90 degrees about that corner makes it cover x 0..40 and y
            // 0..200.
            ch.layout(0, b - t, b - t, r - l + (b - t));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View ch = getChildAt(0);
        if (ch.getVisibility() == GONE) {
            setMeasuredDimension(resolveSizeAndState(0, widthMeasureSpec, 0), resolveSizeAndState(0, heightMeasureSpec, 0));
            return;
        }

        if (horizontal) {
            measureChild(ch, widthMeasureSpec, heightMeasureSpec);
            // Size comes from the specs. An EXACTLY spec gives its size, while AT_MOST and
            // UNSPECIFIED fall back to the child's measured size.
            setMeasuredDimension(resolveSizeAndState(ch.getMeasuredWidth(), widthMeasureSpec, ch.getMeasuredState()),
                    resolveSizeAndState(ch.getMeasuredHeight(), heightMeasureSpec, ch.getMeasuredState() << MEASURED_HEIGHT_STATE_SHIFT));
        } else {
            measureChild(ch, heightMeasureSpec, widthMeasureSpec);
            // The child's measured height becomes this view's width and its width becomes this
            // view's height, which matches the layout in onLayout.
            setMeasuredDimension(ch.getMeasuredHeightAndState(), ch.getMeasuredWidthAndState());
        }
    }
}
