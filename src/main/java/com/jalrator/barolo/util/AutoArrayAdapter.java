/*
 * Backs a dropdown of LocalGroup items that narrows to the groups whose name contains the typed
 * text. Added groups go into the base adapter and into two lists: allGroups keeps every group, and
 * filteredGroups holds the current matches. getCount and getItem read only filteredGroups.
 * Matching is done in publishResults rather than in performFiltering.
 */
package com.jalrator.barolo.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.jalrator.barolo.localdb.model.LocalGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AutoArrayAdapter extends ArrayAdapter {

	List<LocalGroup> allGroups = new ArrayList<>();
	List<LocalGroup> filteredGroups = new ArrayList<>();


	@Override
	public void addAll(Object[] groups) {
		// The cast needs a real LocalGroup[] array; an Object[] that merely holds groups throws
		// ClassCastException.
		LocalGroup[] localGroups = (LocalGroup[]) groups;
		super.addAll(localGroups);
		allGroups.addAll(Arrays.asList(localGroups));
		filteredGroups.addAll(Arrays.asList(localGroups));
	}


	public AutoArrayAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line);
	}

	@Override
	public int getCount() {
		return filteredGroups.size();
	}

	@Override
	public void addAll(Collection groups) {
		super.addAll(groups);
		allGroups.addAll(groups);
		filteredGroups.addAll(groups);
	}

	@Override
	public Filter getFilter() {

		return new Filter() {
			@Override
			protected final FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				return results;
			}

			@Override
			protected final void publishResults(CharSequence contraint, FilterResults filterResults) {
				// A null constraint leaves the previous matches in place. Matching is a
				// case-sensitive substring test, so typing "Bank" matches "My Bank" but not
				// "bank".
				if ( contraint != null ) {

					filteredGroups.clear();
					for ( LocalGroup group : allGroups ) {
						if ( group.getName().contains(contraint) ) {
							filteredGroups.add(group);
						}
					}

					notifyDataSetChanged();
				}
			}
		};
	}



	@Override
	public Object getItem(int position) {
		return filteredGroups.get(position);
	}

}
