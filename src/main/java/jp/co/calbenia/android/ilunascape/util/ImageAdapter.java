package jp.co.calbenia.android.ilunascape.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import jp.co.calbenia.android.ilunascape.R;

/**
 * The icons of the search providers, in ChooseSearchProvider's order: position i is provider i.
 */
public class ImageAdapter extends BaseAdapter {
    private static final int[] ICONS = {
            R.drawable.search_0, R.drawable.search_1, R.drawable.search_2, R.drawable.search_3,
            R.drawable.search_4, R.drawable.search_5, R.drawable.search_6, R.drawable.search_7 };
    private final Context mContext;

    public ImageAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        return ICONS.length;
    }

    public Object getItem(int position) {
        return ICONS[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(mContext);
        imageView.setImageResource(ICONS[position]);
        return imageView;
    }
}
