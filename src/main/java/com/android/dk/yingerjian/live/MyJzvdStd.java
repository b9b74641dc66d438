/*
 * The live room's player: cn.jzvd.JzvdStd with a bullet-comment line over the picture. The
 * obfuscated build's names (I = setUp, O = startVideo, d0 = posterImageView, danmu = danmaku) call
 * the same members. The layout that holds the player adds its own views (the viewer count) inside it.
 */
package com.android.dk.yingerjian.live;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jzvd.JzvdStd;
import config.AppFlags;

public class MyJzvdStd extends JzvdStd {
    public Danmaku danmaku;

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
        danmaku = new Danmaku(context);
        addView(danmaku, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    // the 3-D scenes ask to play as soon as the live room shows, before the room has sent its
    // stream (setUp): it starts only once there is one
    public void startVideoIfSetUp() {
        if (jzDataSource != null) {
            startVideo();
        }
    }

    // the dialog calls it once after finding the player; its library member is not known
    // (LiveActivity has no such call), so it does nothing
    public void g0() {
    }

    @Override
    public void setScreenFullscreen() {
        super.setScreenFullscreen();
        AppFlags.isFullscreen = true;
    }

    @Override
    public void setScreenNormal() {
        super.setScreenNormal();
        AppFlags.isFullscreen = false;
    }

    /** Shows the latest chat line over the picture; the user's own in yellow. */
    public static class Danmaku extends TextView {

        public Danmaku(Context context) {
            super(context);
            setSingleLine(true);
        }

        public void addMessage(String message, boolean mine) {
            setTextColor(mine ? Color.YELLOW : Color.WHITE);
            setText(message);
        }
    }
}
