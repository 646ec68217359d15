/*
 * ViewPager whose swipe paging is off until setPagingEnabled(true). While it is off, both touch
 * hooks return false, so swipes neither change the page nor get consumed by the pager. Turning it
 * on restores ViewPager's normal touch handling.
 */
package com.lorverix.global.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NotScrollViewPager extends ViewPager {

    private boolean pagingEnabled;

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Not intercepting leaves the touch events to the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

}
