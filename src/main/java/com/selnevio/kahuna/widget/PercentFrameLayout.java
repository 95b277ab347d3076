/*
 * Places every child that is not GONE centred inside a sub-rectangle given in percent of this
 * view's own size. setPosition stores the rectangle and requests a new layout, and setFullscreen
 * and setPip pick two preset rectangles. onMeasure takes the parent's sizes as its own and caps
 * each child at the rectangle's size. onLayout then centres each measured child inside the same
 * rectangle, so both methods must read the same four percentages.
 */
package com.selnevio.kahuna.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children centred in a rectangle given in percent of its own size: the whole view
 * (full screen) or a small corner (picture in picture).
 */
public class PercentFrameLayout extends ViewGroup {
    /**
     * The picture-in-picture rectangle starts 72% across and 72% down and is 25% wide and high, so
     * it ends at 97%, leaving a 3% margin to the right and bottom edges.
     */
    private static final int PIP_X = 72;
    private static final int PIP_Y = 72;
    private static final int PIP_SIZE = 25;

    /**
     * The defaults match setFullscreen's rectangle, so a view that is never positioned fills
     * itself.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        // requestLayout makes onMeasure and onLayout run again with the new percentages; without
        // it children keep their old size and place until something else triggers a layout.
        requestLayout();
    }

    public void setFullscreen() {
        setPosition(0, 0, 100, 100);
    }

    public void setPip() {
        setPosition(PIP_X, PIP_Y, PIP_SIZE, PIP_SIZE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // AT_MOST lets a child be smaller than the rectangle but not larger; integer division
        // rounds down, e.g. a width of 1080 at 25% gives 270.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Example for a 1080x1920 view in picture in picture: left 1080*72/100 = 777, top
        // 1920*72/100 = 1382, rectangle 270x480.
        int subLeft = width * xPercent / 100;
        int subTop = height * yPercent / 100;
        int subWidth = width * widthPercent / 100;
        int subHeight = height * heightPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Half the leftover space goes on each side; in the example a child measured
                // 270x152 gets top 1382 + (480-152)/2 = 1546.
                int childLeft = subLeft + (subWidth - child.getMeasuredWidth()) / 2;
                int childTop = subTop + (subHeight - child.getMeasuredHeight()) / 2;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }
}
