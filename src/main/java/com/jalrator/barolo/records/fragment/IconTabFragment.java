/*
 * Shows the built-in icon set in a grid whose column count follows the screen width, followed by
 * the custom icon the picker activity was opened with, if any. Icon names come from a string array
 * resource, and only names that have a matching drawable are added.
 */
package com.jalrator.barolo.records.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import com.jalrator.barolo.R;
import com.jalrator.barolo.records.adapter.icon.IconAdapter;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.Icon;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.SizeHelper;

public class IconTabFragment extends Fragment {

    private static final String TAG = IconTabFragment.class.getSimpleName();
    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    private IconAdapter adapter;
    private Icon selectedIcon = null;

    private RecyclerView recyclerView;

    public enum PhotosSource {
        TEST(1), DEFAULT(2);

        private int value;

        PhotosSource(int value) {
            this.value = value;
        }
    }

    public static IconTabFragment newInstance() {
        return new IconTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.icons_tab_content, container, false);

        // Integer division of the screen width by 80dp in pixels: if 80dp converts to 210px on a
        // 1080px-wide screen, 1080/210 gives 5 columns.
        int colCount = Util.getScreenWidth(getActivity())/SizeHelper.dpToPx(80, getActivity());
        // The adapter gets the same column count as the layout manager.
        adapter = new IconAdapter(getActivity(), colCount);
        recyclerView = (RecyclerView) v.findViewById(R.id.icons_grid);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), colCount, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        FadeInAnimator itemAnimator = new FadeInAnimator();
        itemAnimator.setAddDuration(200);
        itemAnimator.setRemoveDuration(200);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);

        // The initial custom icon is only read when the host is IconPickActivity.
        if (getActivity() instanceof IconPickActivity){
            String selectedIconName = ((IconPickActivity)getActivity()).initialCustomIconName;
            if (selectedIconName != null){
                selectedIcon = new Icon(selectedIconName, true);
            }
        }

        if (PhotosSource.DEFAULT == PhotosSource.DEFAULT) {
            for (String name : getResources().getStringArray(R.array.icons)) {
                // Names without a matching drawable are skipped, so none of them yields an empty
                // cell.
                if (Util.drawableExists(getContext(), name)) {
                    Icon icon = new Icon(name, false);
                    adapter.addIcon(icon);
                }
            }
            // The preselected custom icon is appended after all the built-in ones and is flagged
            // custom.
            if (selectedIcon != null){
                adapter.addIcon(selectedIcon);
            }
        }
        return v;
    }

}
