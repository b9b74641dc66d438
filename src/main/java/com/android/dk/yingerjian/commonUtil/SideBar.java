/*
 * Draws a vertical strip of 27 labels (A to Z, then "#") and turns touches on it into label
 * choices. onDraw splits the view's height into equal cells, one per label, and paints the chosen
 * one red. dispatchTouchEvent maps the touch's y to a cell, reports each newly entered label to
 * the listener and shows it in the hint view, then clears the choice on lift. The listener and the
 * hint view are both optional.
 */
package com.android.dk.yingerjian.commonUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** The A-Z index bar beside the list: touching a letter reports it and shows it in the hint view. */
public class SideBar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnLetterChangedListener listener;
    private TextView hintView;
    /**
     * -1 means no label is chosen, so every label draws grey.
     */
    private int chosen = -1;
    private Paint paint = new Paint();

    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        // Text size is in pixels.
        paint.setTextSize(30);
    }

    public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView hintView) {
        this.hintView = hintView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.RED : Color.GRAY);
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            // Each baseline sits at the bottom of its cell: with a height of 540, cells are 20
            // tall, "A" sits at y 20 and "#" at y 540.
            canvas.drawText(LETTERS[i], x, cell * i + cell, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // For example, y 250 of 540 gives 250 / 540 × 27 = 12.5, truncated to 12, which is "M".
        // Touches above or below the strip fall out of range and are ignored.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            chosen = -1;
            if (hintView != null) {
                hintView.setVisibility(View.INVISIBLE);
            }
        } else if (index != chosen && index >= 0 && index < LETTERS.length) {
            chosen = index;
            if (listener != null) {
                listener.onLetterChanged(LETTERS[index]);
            }
            if (hintView != null) {
                hintView.setText(LETTERS[index]);
                hintView.setVisibility(View.VISIBLE);
            }
        }
        invalidate();
        // Consumes every event so the view keeps receiving the moves and the final lift.
        return true;
    }
}
