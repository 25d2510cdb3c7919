/*
 * Renders Group objects through an ArrayAdapter, showing each group's name and a vector icon found
 * by name. getView reuses recycled rows and keeps their child views in a GroupViewHolder stored as
 * the row's tag.
 */
package com.jalrator.barolo.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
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
        GroupViewHolder holder = null;
        if (convertView == null) {
            // The context must be an Activity, because its layout inflater is obtained through a
            // cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new GroupViewHolder();
            holder.icon = convertView.findViewById(R.id.group_icon);
            holder.title = convertView.findViewById(R.id.group_title);
            // The tag lets later calls on a recycled row skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        Group group = getItem(position);
        holder.title.setText(group.getName());

        // The icon name is lowercased and looked up as a drawable in the app package. For example,
        // "Work" looks up drawable work. getIdentifier returns 0 when nothing matches, and that
        // case falls back to R.drawable.unassigned.
        int resId = context.getResources().getIdentifier(group.getIconName().toLowerCase(), "drawable", context.getPackageName());
        resId = (resId != 0) ? resId : R.drawable.unassigned;
        VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
        holder.icon.setImageDrawable(iconDrawable);

        return convertView;
    }

    static final class GroupViewHolder {
        AppCompatImageView icon;
        TextView title;
    }
}
