/*
 * The image view of list rows and avatars; the screens use it as a plain ImageView.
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
