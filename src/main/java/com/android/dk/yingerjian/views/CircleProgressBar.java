/*
 * Draws a round progress indicator: a white disc, a pale full ring, a gradient arc that starts at
 * the bottom and sweeps with the progress, and a dot at the arc's end. setProgress sets the
 * progress at once, and setAnimProgress counts up from 0 over three seconds. Both only update
 * sweepAngle and invalidate. onDraw works out every size from the current width on each pass.
 */
package com.android.dk.yingerjian.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.android.dk.yingerjian.R;

import app.util.DebugLogger;

/**
 * 带渐变圆弧和小圆点的圆形进度条
 */
public class CircleProgressBar extends View {

    private int progress = 0; //显示百分比
    /**
     * Shared by all instances; progress is scaled so that this value maps to 360 degrees.
     */
    private static int maxProgress = 100;
    private Paint paint; //画笔
    private int sweepAngle; //扇形的角度
    private String text; //显示的文字
    private Context context; //环境
    private int trackColor;
    private int strokeWidth; //环的宽度
    private ValueAnimator animator;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttributes(attrs); //配置背景属性
    }

    /**
     * Called from the constructor after context is assigned, which it needs. Reads colors and the
     * filled flag by styleable index, with color resources as defaults.
     */
    public void initAttributes(AttributeSet attrs) {
        paint = new Paint();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        arcColor = typedArray.getColor(3, getResources().getColor(R.color.circle_arc));
        trackColor = typedArray.getColor(0, getResources().getColor(R.color.circle_track));
        thumbColor = typedArray.getColor(4, getResources().getColor(R.color.circle_thumb));
        filled = typedArray.getBoolean(5, false);
        typedArray.recycle();
    }

    public int getmProgress() {
        return progress;
    }

    public String getmText() {
        return text;
    }

    private int arcColor;
    private int thumbColor;
    private boolean filled;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ring thickness is a tenth of the width; only the width is used, so the view is drawn as
        // if square.
        strokeWidth = getWidth() / 10;//这里设置圆环的粗细
        paint.setStyle(Paint.Style.FILL); //先画内部的填充颜色
        int center = getWidth() / 2; //创建圆形首先都要知道圆心
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawCircle(center, center, center, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFF9F8FF);//画一个浅灰色圆环
        paint.setStrokeWidth(strokeWidth);
        // Integer division happens first: width 200 gives strokeWidth 20, center 100, and radius
        // 100 - 10 * 3 = 70.
        int radius = center - strokeWidth / 2 * 3; //半径
        DebugLogger.log(getWidth() + "  vvvvvvv " + center + "   " + radius + "   " + strokeWidth);
        // The gradient arc and the dot both use this radius, so the dot sits on the arc.
        final RectF oval = new RectF(center - radius, center - radius, center
                + radius, center + radius);

        canvas.drawArc(oval, 0, 360, false, paint);

        //画圆弧
        paint.setStrokeCap(Paint.Cap.ROUND); //设置画笔的形状类型为圆形
        Shader mShader = new SweepGradient(center, center, 0xFF3D6EFF, 0xFFD637FF);
        Matrix mMatrix = new Matrix();
        mMatrix.setRotate(82, center, center);
        mShader.setLocalMatrix(mMatrix);
        paint.setShader(mShader);
        // Angles run clockwise from 3 o'clock, so 90 starts at the bottom; the round cap set above
        // pushes both ends slightly past the sweep.
        canvas.drawArc(oval, 90, sweepAngle, false, paint); //从底部开始

        //画小圆点
        canvas.save();
        // The shader must be cleared, or the dot would be painted with the gradient instead of its
        // own colors.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        canvas.translate(center, center);
        // Rotating by 90 + sweepAngle and then moving out by radius puts the origin at the arc's
        // end: at 50% the sweep is 180, so the dot sits at the top.
        canvas.rotate(90 + sweepAngle);
        canvas.translate(radius, 0);
        paint.setColor(Color.WHITE);
        // The outer disc's radius is 0.7 of the stroke width and the inner one's is 0.4, with a
        // 1-pixel outline just outside.
        canvas.drawCircle(0, 0, (int) (strokeWidth * 0.7), paint);
        paint.setColor(0xFFCC3AFF);
        canvas.drawCircle(0, 0, (int) (strokeWidth * 0.4), paint);
        paint.setStrokeWidth(1);
        paint.setColor(0x30000000);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(0, 0, (int) (strokeWidth * 0.7 + 1), paint);
        canvas.restore();
    }

    /**
     * 设置进度，带过度动画
     */
    public void setAnimProgress(int progress) {
        if (progress > maxProgress) {
            this.progress = maxProgress;
        } else {
            this.progress = progress;
        }
        // Each call starts a new animator from 0, so the arc always regrows from empty rather than
        // from its current value.
        if (animator != null) {
            animator.cancel();
        }
        ValueAnimator va = new ValueAnimator();
        va = ValueAnimator.ofInt(0, this.progress);
        animator = va;
        va.setInterpolator(new DecelerateInterpolator()); //设置动画效果，先快后慢
        va.setDuration(3000);//动画时间
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int current = (int) animation.getAnimatedValue();
                Log.e("fwc", "current" + current);
                // Integer math: 37 gives 37 * 360 / 100 = 133 degrees.
                sweepAngle = current * 360 / maxProgress;
                text = current + "%";
                invalidate(); //重新绘图
            }
        });
        va.start();
    }

    /**
     * 设置进度，即时刷新
     */
    public void setProgress(int progress) {
        if (progress > maxProgress) {
            this.progress = maxProgress;
            // Values above the maximum draw a full circle.
            sweepAngle = 360;
        } else {
            this.progress = progress;
            sweepAngle = progress * 360 / maxProgress;
        }

        invalidate();
    }

    /**
     * 设置需要显示的文字
     */
    public void setmText(String text) {
        this.text = text;
    }
}
