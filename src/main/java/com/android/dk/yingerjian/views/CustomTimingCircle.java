/*
 * Draws a ProgressBar as a thin full circle with a thicker arc over it. The arc starts at 12
 * o'clock and its sweep follows getProgress on a 0–100 scale. The radius is fixed at 30
 * density-independent pixels, computed once in the constructor. onMeasure sizes the view from that
 * radius, the stroke and the horizontal padding, and ignores the parent's constraints.
 */
package com.android.dk.yingerjian.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.android.dk.yingerjian.R;

import com.android.dk.yingerjian.DKApplication;

import util.UiUtil;

/**
 * 自定义计时圈
 */

@SuppressLint("DrawAllocation")
public class CustomTimingCircle extends ProgressBar {

    private int radius;
    private int strokeWidth;
    private Paint paint;

    public CustomTimingCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTimingCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 30 dp in pixels at the screen density, e.g. 90 px at density 3.0.
        radius = (int) (UiUtil.getDensity(DKApplication.getAppContext()) * 30);
        strokeWidth = 1;
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //底部圆环
        paint.setColor(getResources().getColor(
                R.color.main_color));
        paint.setAntiAlias(true);//防锯齿
        paint.setStyle(Paint.Style.STROKE);//空心
        paint.setStrokeWidth(strokeWidth);//设置空心的宽度，即圆环的宽度
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
        //根据进度绘制的圆弧
        paint.setColor(getResources().getColor(
                R.color.timing_circle_progress));
        paint.setStrokeWidth(strokeWidth + 2);
        paint.setAntiAlias(true);//防锯齿
        // Measured against 100 rather than getMax: progress 25 gives 0.25 and a 90-degree arc.
        float percent = this.getProgress() / 100.0F;
        float angle = percent * 360;
        RectF oval = new RectF(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius);
        // Starting at -90 puts the arc's start at the top, and it sweeps clockwise.
        canvas.drawArc(oval, -90, angle, false, paint);// 根据进度画圆弧
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // Both dimensions use the same sum, so the view is square: the diameter plus the arc's
        // stroke width; radius 90, stroke 1 and no padding give 183 by 183.
        int width = 2 * radius + strokeWidth + 2 + getPaddingLeft() + getPaddingRight();
        int height = 2 * radius + strokeWidth + 2 + getPaddingLeft() + getPaddingRight();
        //初始化宽高
        setMeasuredDimension(width, height);
    }
}
