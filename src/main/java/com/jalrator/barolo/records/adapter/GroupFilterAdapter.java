/*
 * Fills a list or spinner with groups, each row showing a name and an icon. A recycled convertView
 * reuses the GroupViewHolder stored in its tag, and a new one is inflated from layoutResId.
 */
package com.jalrator.barolo.records.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.a.a.g;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.model.Group;

import java.util.List;

public class GroupFilterAdapter extends ArrayAdapter<Group> {

    private Context context;
    private int layoutResId;

    protected GroupFilterAdapter(Context context, int layoutResId, List<Group> groups) {
        super(context, layoutResId, groups);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            // Inflation goes through the Activity, so the context passed in must be an Activity.
            convertView = ((Activity) context).getLayoutInflater().
                    inflate(layoutResId,
                            parent,
                            false);
            holder = new GroupViewHolder();
            holder.iconView = (AppCompatImageView) convertView.findViewById(R.id.group_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.group_title);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Load data onto the holder
        Group group = getItem(position);
        holder.titleView.setText(group.getName());

        // The icon name is lowercased and looked up as a drawable in this app's package, so "Bank"
        // looks for "bank". getIdentifier returns 0 when no such drawable exists, which selects
        // the unassigned icon.
        int resId = context.getResources().getIdentifier(group.getIconName().toLowerCase(), "drawable", context.getPackageName());
        if (resId == 0) {
            resId = R.drawable.unassigned;
        }
        g drawable = g.a(context.getResources(), resId, context.getTheme());
        holder.iconView.setImageDrawable(drawable);

        return convertView;
    }

    static final class GroupViewHolder {
        AppCompatImageView iconView;
        TextView titleView;
    }
}
