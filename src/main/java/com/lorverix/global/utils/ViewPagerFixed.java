/*
 * ViewPager that catches exceptions from its base drawing-order and touch code instead of letting
 * them propagate. The touch handlers treat an IllegalArgumentException or
 * IndexOutOfBoundsException as an unhandled event and return false.
 */
package com.lorverix.global.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.helpers.AppUtils;

public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // On any exception the failure is logged through AppUtils and 0 is returned, so child 0 is
        // drawn in that slot.
        int ret = 0;
        try {
            ret = super.getChildDrawingOrder(childCount, i);
        } catch (Exception e) {
            AppUtils.logError(true, e, null);
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }
}
