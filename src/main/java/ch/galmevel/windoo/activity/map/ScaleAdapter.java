package ch.galmevel.windoo.activity.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windoo.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Adapter of the map legend: section headers (wind, temperature) each followed by the rows of
 * their classes, a row being a label beside its marker icon.
 */
public class ScaleAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final Context context;
    private final ArrayList<Data> mData = new ArrayList<Data>();
    private final TreeSet<Integer> sectionHeaders = new TreeSet<Integer>();

    public ScaleAdapter(Context context) {
        this.context = context;
    }

    public void addItem(Data item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(Data item) {
        sectionHeaders.add(mData.size());
        addItem(item);
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Data getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Data data = getItem(position);
        // Recycled views come with the same view type, so only a new row is inflated.
        if (getItemViewType(position) == TYPE_HEADER) {
            if (view == null) {
                view = View.inflate(context, R.layout.scale_header, null);
            }
        } else {
            if (view == null) {
                view = View.inflate(context, R.layout.scale_item, null);
            }
            ((ImageView) view.findViewById(R.id.scale_item_icon)).setImageResource(data.icon);
        }
        ((TextView) view.findViewById(R.id.scale_text)).setText(data.text);
        return view;
    }

    /**
     * A legend line: a header has only its text, a row its text and icon.
     */
    public static class Data {
        final String text;
        final int icon;

        public Data(String text) {
            this(text, 0);
        }

        public Data(String text, int icon) {
            this.text = text;
            this.icon = icon;
        }
    }
}
