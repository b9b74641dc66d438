package loader;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/** The same pager over views as news.NewsLoader, under the name some screens import. */
public class NewsLoader extends news.NewsLoader {

    public NewsLoader(Context context, ArrayList<View> views) {
        super(context, views);
    }
}
