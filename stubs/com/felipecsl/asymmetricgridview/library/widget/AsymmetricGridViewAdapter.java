/*
 * Stand-in for the AsymmetricGridView library's adapter: an ArrayAdapter over the items, whose
 * cells come from getActualView.
 */
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AsymmetricGridViewAdapter<T> extends ArrayAdapter<T> {
    protected final List<T> items;

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, List<T> items) {
        this(context, new ArrayList<>(items));
    }

    private AsymmetricGridViewAdapter(Context context, ArrayList<T> items) {
        super(context, 0, items);
        this.items = items;
    }

    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position -1 asks for a cell without an item, for the grid's measure.
        boolean measuring = parent instanceof AsymmetricGridView && ((AsymmetricGridView) parent).isMeasuring();
        return getActualView(measuring ? -1 : position, convertView, parent);
    }

    public List<T> copyOfObjects() {
        return new ArrayList<>(items);
    }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }
}
