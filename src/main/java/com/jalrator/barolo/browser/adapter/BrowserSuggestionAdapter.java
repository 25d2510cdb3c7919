/*
 * Backs the browser address bar's drop-down with suggestions taken from visited URL entries. The
 * adapter keeps its own entries list and overrides count, item access, add and clear on that list
 * rather than on ArrayAdapter's storage. getFilter sorts entries newest visit first and creates a
 * UrlFilter once, which copies the list at that moment. publishResults ranks prefix matches ahead
 * of substring matches, replaces the entries with at most five of them and refreshes the list.
 * getView renders each row and wires its icon to copy the URL into the activity's address bar.
 */
package com.jalrator.barolo.browser.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.UserUrlEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrowserSuggestionAdapter extends ArrayAdapter implements Filterable {

    private static final String TAG = "BrowserSuggestionAdapter";

    private Context context;
    private int layoutId;
    private List<UserUrlEntry> entries;

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public void add(Object object) {
        addEntry((UserUrlEntry) object);
    }

    /**
     * The list passed in is kept by reference, so clear and addEntry change the caller's list too.
     */
    public BrowserSuggestionAdapter(Context context, List<UserUrlEntry> entries) {
        super(context, R.layout.suggestion_item);

        this.context = context;
        this.layoutId = R.layout.suggestion_item;
        this.entries = entries;
    }

    public final void addEntry(UserUrlEntry entry) {
        entries.add(entry);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    private UserUrlEntry getEntry(int position) {
        return entries.get(position);
    }

    private Filter filter;

    /**
     * Rows are recycled. A new row is inflated and its views are cached in a SuggestionViewHolder
     * tag; a reused row reads that holder back.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View row = v;
        SuggestionViewHolder holder;

        if (row == null) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);

            holder = new SuggestionViewHolder();
            holder.text = (TextView) row.findViewById(R.id.suggestion_text);
            holder.url = (TextView) row.findViewById(R.id.suggestion_url);
            holder.useIcon = (AppCompatImageView) row.findViewById(R.id.suggestion_use);
            holder.container = (FrameLayout) row.findViewById(R.id.suggestion_container);

            row.setTag(holder);
        } else {
            holder = (SuggestionViewHolder) row.getTag();
        }

        // Only the first row gets the pad12 top padding and every other row is reset to zero. The
        // reset matters because a recycled row may earlier have been at position 0.
        if (position == 0)
            holder.container.setPadding(
                    holder.container.getPaddingLeft(),
                    (int) context.getResources().getDimension(R.dimen.pad12),
                    holder.container.getPaddingRight(),
                    holder.container.getPaddingBottom());
        else holder.container.setPadding(holder.container.getPaddingLeft(),
                0,
                holder.container.getPaddingRight(),
                holder.container.getPaddingBottom());

        final UserUrlEntry entry = getEntry(position);

        if (entry != null) {
            // The upper line shows getFaviconUrl() when it is non-null and non-empty, otherwise
            // the URL.
            String text = entry.getFaviconUrl() != null && !entry.getFaviconUrl().equals("") ?
                    entry.getFaviconUrl() : entry.getUrl();

            holder.text.setText(text);
            holder.url.setText(entry.getUrl());

            holder.useIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserActivity activity = (BrowserActivity) context;
                    String url = entry.getUrl();
                    // A null or empty URL does nothing. Otherwise the address bar gets the URL,
                    // the caret moves to its end, and the drop-down closes.
                    if (url != null && url.length() > 0) {
                        activity.mAddressBar.setText(url);
                        activity.mAddressBar.setSelection(url.length());
                        activity.mAddressBar.dismissDropDown();
                    }
                }
            });
        }
        return row;
    }

    @Override
    public Filter getFilter() {

        // Sorts descending by getVisitedAt so the most recent visits come first. Every entry needs
        // a non-null visit time for this comparison.
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                UserUrlEntry e1 = (UserUrlEntry) o1;
                UserUrlEntry e2 = (UserUrlEntry) o2;

                return e2.getVisitedAt().compareTo(e1.getVisitedAt());
            }
        });

        if (filter == null) filter = new UrlFilter<>(entries);
        return filter;
    }

    private final class UrlFilter<T> extends Filter {

        private ArrayList<T> items = new ArrayList<T>();

        // Note: use constructor to pass list of items that belong to the filter
        UrlFilter(List<T> objects) {
            synchronized (this) {
                items.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            final int CAP = 5;

            if (constraint != null) {
                String filter = constraint.toString().trim().toLowerCase().replace("www.", "")
                        .replace("https://", "").replace("http://", "");

                ArrayList<UserUrlEntry> filtered = new ArrayList<UserUrlEntry>();

                // Preference is to have the url begin with the filter string
                for (T t : items) {
                    String url = t.toString().toLowerCase().replace("www.", "")
                            .replace("https://", "").replace("http://", "");

                    if (url.startsWith(filter)) filtered.add((UserUrlEntry) t);
                }

                // Then have the url contain the filter string
                if (filtered.size() < CAP) {
                    // The substring pass runs only when fewer than CAP prefix matches were found,
                    // and it skips entries already taken. With 3 prefix matches and 4 further
                    // substring matches, filtered holds 7.
                    for (T t : items) {
                        String url = t.toString().toLowerCase().replace("www.", "")
                                .replace("https://", "").replace("http://", "");

                        if (!filtered.contains(t) && url.contains(filter)) filtered.add((UserUrlEntry) t);
                    }
                }
                results.count = filtered.size();
                results.values = filtered;
            }

            // With no matches, or a null constraint, the current suggestions stay as they are.
            if (results.count > 0 && results.values != null) {
                ArrayList<UserUrlEntry> matches = (ArrayList<UserUrlEntry>) results.values;
                BrowserSuggestionAdapter.this.clear();

                // Keeps the first CAP in ranking order, so in the example above the 3 prefix
                // matches and the first 2 substring matches are shown.
                int limit = matches.size() > CAP ? CAP : matches.size();
                for (int i = 0; i < limit; i++) {
                    BrowserSuggestionAdapter.this.addEntry(matches.get(i));
                }
                notifyDataSetChanged();
            }
        }
    }

    private final class SuggestionViewHolder {

        TextView text;
        TextView url;
        AppCompatImageView useIcon;
        FrameLayout container;
    }
}
