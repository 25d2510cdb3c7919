/*
 * ViewPager whose swiping can be turned off. While paging is disabled, both touch hooks return
 * false, so the pager neither takes touches from its children nor handles them itself. Page
 * changes made in code through setCurrentItem still work.
 */
package com.jalrator.barolo.records.icon;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IconPickViewPager extends ViewPager {

    /**
     * Starts enabled, so the pager behaves as a normal ViewPager until setPagingEnabled(false) is
     * called.
     */
    private boolean pagingEnabled = true;

    public IconPickViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconPickViewPager(Context context) {
        super(context);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!pagingEnabled) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pagingEnabled) {
            return false;
        }

        return super.onTouchEvent(event);
    }
}
