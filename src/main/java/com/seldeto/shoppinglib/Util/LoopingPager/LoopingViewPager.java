package com.seldeto.shoppinglib.Util.LoopingPager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The dashboard's banner pager (a ViewPager; the dashboard has no banners to show in it). */
public class LoopingViewPager extends ViewPager {
    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
