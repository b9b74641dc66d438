/*
 * Small "加载中…" dialog with a spinner, in the given theme; Back closes it. The type argument
 * (1 at its one caller) does not change the look.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int type, int themeResId) {
        super(context, themeResId);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.base_loading);
        content.addView(text);
        setContentView(content);
    }
}
