package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

/**
 * Drives the title bar that a layout includes (layout/title_bar): back button on the left, title
 * in the middle, a text and an icon on the right. The back button shows only when a left
 * listener is given; the right listener serves both right-hand views.
 */
public class TitleBar {
    private final View bar;
    private final ImageView leftView;
    private final TextView titleView;
    private final TextView rightTextView;
    private final ImageView rightImageView;

    public TitleBar(Activity activity, View.OnClickListener left, View.OnClickListener right) {
        this(activity.getWindow().getDecorView(), left, right);
    }

    public TitleBar(View root, View.OnClickListener left, View.OnClickListener right) {
        this(root, left, right, false);
    }

    /** showRight: the right-hand text and icon are shown from the start. */
    public TitleBar(View root, View.OnClickListener left, View.OnClickListener right, boolean showRight) {
        leftView = root.findViewById(R.id.actionleft);
        titleView = root.findViewById(R.id.actiontitle);
        rightTextView = root.findViewById(R.id.actionright);
        rightImageView = root.findViewById(R.id.actionbar_right);
        bar = (View) titleView.getParent();
        leftView.setOnClickListener(left);
        leftView.setVisibility(left != null ? View.VISIBLE : View.GONE);
        rightTextView.setOnClickListener(right);
        rightImageView.setOnClickListener(right);
        if (showRight) {
            rightTextView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public void setTitle(int titleRes, Context context) {
        setTitle(context.getString(titleRes));
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setTitleText(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleRes(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleForActivity(int titleRes, Context context) {
        setTitle(titleRes, context);
    }

    /** Shows the right text textRes; a context that is a click listener gets its clicks. */
    public void setRightButton(int textRes, Context context) {
        setRightText(context.getString(textRes));
        if (context instanceof View.OnClickListener) {
            rightTextView.setOnClickListener((View.OnClickListener) context);
        }
    }

    public void setMenu(int textRes, Context context) {
        setRightButton(textRes, context);
    }

    public void setRightText(String text) {
        rightTextView.setText(text);
        rightTextView.setVisibility(View.VISIBLE);
    }

    public void setRightIcon(int drawableRes) {
        rightImageView.setImageResource(drawableRes);
        rightImageView.setVisibility(View.VISIBLE);
    }

    public void setRightImage(int drawableRes) {
        setRightIcon(drawableRes);
    }

    public void setLeftIcon(int drawableRes) {
        leftView.setImageResource(drawableRes);
    }

    public void setLeftImage(int drawableRes) {
        setLeftIcon(drawableRes);
    }

    public void setBackIcon(int drawableRes) {
        setLeftIcon(drawableRes);
    }

    public void setBackVisible(boolean visible) {
        leftView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Background of the whole bar (a colour or drawable resource). */
    public void setBackground(int colorOrDrawableRes) {
        bar.setBackgroundResource(colorOrDrawableRes);
    }

    /** Background of the back button. */
    public void setButtonBackground(int drawableRes) {
        leftView.setBackgroundResource(drawableRes);
    }
}
