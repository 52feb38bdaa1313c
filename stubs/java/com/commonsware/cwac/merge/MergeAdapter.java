// Stand-in for the MergeAdapter library, which no registry serves: a ListAdapter that shows the
// added adapters one after another, each row handled by the adapter that holds it.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> adapters = new ArrayList<ListAdapter>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /** The adapter holding a row; position[0] is turned into the row's position within it. */
    private ListAdapter adapterFor(int[] position) {
        for (ListAdapter adapter : adapters) {
            if (position[0] < adapter.getCount())
                return adapter;
            position[0] -= adapter.getCount();
        }
        // A row at or past the total count throws here, so getItem, getItemId, getView and
        // isEnabled throw for it in this stub, unlike the library's MergeAdapter, whose getItem
        // returns null for such a row.
        throw new IndexOutOfBoundsException("No row " + position[0]);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : adapters)
            count += adapter.getCount();
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] row = {position};
        return adapterFor(row).getItem(row[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] row = {position};
        return adapterFor(row).getItemId(row[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] row = {position};
        return adapterFor(row).getView(row[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter adapter : adapters)
            count += adapter.getViewTypeCount();
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] row = {position};
        int offset = 0;
        for (ListAdapter adapter : adapters) {
            if (row[0] < adapter.getCount()) {
                int type = adapter.getItemViewType(row[0]);
                return type < 0 ? type : offset + type;
            }
            row[0] -= adapter.getCount();
            offset += adapter.getViewTypeCount();
        }
        throw new IndexOutOfBoundsException("No row " + position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] row = {position};
        return adapterFor(row).isEnabled(row[0]);
    }
}
