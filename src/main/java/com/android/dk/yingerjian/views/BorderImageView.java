package com.android.dk.yingerjian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The app's framed image view (avatars, prize and post pictures); used as a plain ImageView. */
public class BorderImageView extends ImageView {

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
