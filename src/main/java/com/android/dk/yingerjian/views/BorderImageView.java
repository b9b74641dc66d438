/*
 * The app's avatar view; its callers use it only as an ImageView.
 */
package com.android.dk.yingerjian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderImageView extends ImageView {

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
