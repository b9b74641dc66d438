/*
 * Pages of the guide: one page per view of the given list, the same pager as news.NewsLoader.
 */
package adapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class GuidePagerAdapter extends news.NewsLoader {

    public GuidePagerAdapter(Context context, ArrayList<View> pages) {
        super(context, pages);
    }
}
