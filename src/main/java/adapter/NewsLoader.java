/*
 * A pager adapter over a list of views (the banner pages); the screens only create it.
 */
package adapter;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class NewsLoader extends PagerAdapter {
    private final ArrayList<View> views;

    public NewsLoader(Context context, ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
