/*
 * Adapts a list of names for a list view and narrows it with a case-insensitive substring search.
 * The full list is never changed; a separate list of indexes into it decides which rows exist and
 * in what order, and every row lookup goes through that index list. The filter builds a new index
 * list on Android's filter worker thread, and publishResults swaps it in on the UI thread before
 * asking the list to redraw.
 */
package com.draretor.mylocationmap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The cities list. Each row shows a name and keeps, in list_view2, the name's index in the full list,
 * which stays right when the search filter narrows the rows.
 */
public class CityListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<String> names;
    /**
     * Indexes into names of the rows now displayed, in full-list order.
     */
    private List<Integer> shown = new ArrayList<>();

    public CityListAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
        // Starts unfiltered: three names give [0, 1, 2], so every name is a row.
        for (int i = 0; i < names.size(); i++) shown.add(i);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(shown.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the full-list index, not the row position, so after filtering row 0 may report
        // id 5.
        return shown.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one, otherwise inflates a fresh one.
        View row = convertView != null ? convertView : View.inflate(context, R.layout.city_list_item, null);
        ((TextView) row.findViewById(R.id.list_view1)).setText(names.get(shown.get(position)));
        ((TextView) row.findViewById(R.id.list_view2)).setText(String.valueOf(shown.get(position)));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes the empty string, which every name contains, so
                // clearing the search brings back all rows.
                String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                List<Integer> matches = new ArrayList<>();
                for (int i = 0; i < names.size(); i++) {
                    // Both sides are lowercased in the default locale, so typing "PAN" matches
                    // "panama".
                    if (names.get(i).toLowerCase(Locale.getDefault()).contains(typed)) matches.add(i);
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the index list whole, so the adapter never
                // sees a half-built list.
                shown = (List<Integer>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
