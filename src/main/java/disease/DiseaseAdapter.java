/*
 * Feeds DiseaseItem rows to a ListView, recycling convertView and filling each row's letter and
 * name in getView. A row shows its letter only when getPositionForSection finds that row first for
 * the letter, so items must already be sorted with equal letters together, as PinyinComparator
 * orders them, for each letter to head one group. updateData swaps in a new list and redraws.
 */
package disease;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import java.util.List;

/** The letter-indexed list: the first row of each letter shows the letter above the name. */
public class DiseaseAdapter extends BaseAdapter {
    private Context context;
    private List<DiseaseItem> items;

    public DiseaseAdapter(Context context, List<DiseaseItem> items) {
        this.context = context;
        this.items = items;
    }

    public void updateData(List<DiseaseItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // The first row whose letter starts with the given one, or -1.
    public int getPositionForSection(char letter) {
        for (int i = 0; i < items.size(); i++) {
            // Compares only the first character; each call scans from the top.
            if (items.get(i).getLetter().charAt(0) == letter) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.disease_item, parent, false);
        }
        DiseaseItem item = items.get(position);
        TextView letterView = convertView.findViewById(R.id.catalog);
        letterView.setText(item.getLetter());
        // Rows A, A, B: the first A is at 0, so row 1 hides its letter.
        letterView.setVisibility(position == getPositionForSection(item.getLetter().charAt(0)) ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getName());
        return convertView;
    }
}
