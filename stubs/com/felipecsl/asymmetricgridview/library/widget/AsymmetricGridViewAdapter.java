/*
 * Stand-in for the AsymmetricGridView library's adapter: an ArrayAdapter over the items whose
 * getCount and getView give the grid's rows, each a horizontal LinearLayout of cells from
 * getActualView (a Space where the last row has no item).
 */
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.ArrayList;
import java.util.List;

public abstract class AsymmetricGridViewAdapter<T> extends ArrayAdapter<T> {
    protected final List<T> items;
    private final AsymmetricGridView mListView;

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, List<T> items) {
        this(context, listView, new ArrayList<>(items));
    }

    private AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, ArrayList<T> items) {
        super(context, 0, items);
        this.items = items;
        mListView = listView;
    }

    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int columns = mListView.getNumColumns();
        return (items.size() + columns - 1) / columns;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list hands back only rows that this method made.
        LinearLayout row = convertView != null ? (LinearLayout) convertView : new LinearLayout(getContext());
        int columns = mListView.getNumColumns();
        for (int column = 0; column < columns; column++) {
            int index = position * columns + column;
            View old = row.getChildAt(column);
            View cell;
            if (index < items.size()) {
                cell = getActualView(index, old instanceof Space ? null : old, row);
            } else {
                cell = old instanceof Space ? old : new Space(getContext());
            }
            if (cell != old) {
                if (old != null) {
                    row.removeViewAt(column);
                }
                row.addView(cell, column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        return row;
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
