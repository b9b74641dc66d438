/*
 * Pages over a fixed list of prebuilt views, one per page. Each page's key object is the view
 * itself, added to the container when the pager instantiates it and removed when it destroys it.
 */
package news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/** Pages over a list of views (a banner); the screens only build it. */
public class NewsLoader extends PagerAdapter {
    private Context context;
    private ArrayList<View> views;

    public NewsLoader(Context context, ArrayList<View> views) {
        this.context = context;
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check works here because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view must not already have a parent, or addView throws.
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
