/*
 * Runs a domain-name search against a cloud table and lets the user pick a result from a
 * five-column grid. Submitting a query fades in a progress bar, empties the grid and starts a
 * background query. The query's callback turns each record into an Icon whose subtitle holds the
 * image URL and appends it to the shared icons list. IconAdapter2 reads that same list for its
 * count and its cells, so every change to the list is followed by a notify call. Tapping a cell
 * writes the chosen name, URL and type into the hosting IconPickActivity and loads the image into
 * its preview.
 */
package com.jalrator.barolo.records.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;
import com.jalrator.barolo.R;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.Icon;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.wasabeef.recyclerview.animators.BaseItemAnimator;

/**
 * Searches the FavIcon cloud table and shows the matching icons in a grid.
 */
public class CloudIconTabFragment extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG = IconTabFragment.class.getSimpleName();
    @BindView(R.id.icons_grid)
    RecyclerView mIconView;
    @BindView(R.id.search)
    SearchView mSearchView;
    @BindView(R.id.search_progress)
    ProgressBar mSearchProgress;
    @BindView(R.id.empty_container)
    AppCompatTextView mEmptyContainer;
    /**
     * Set in onCreateView. The host must be an IconPickActivity, or that cast throws.
     */
    IconPickActivity pickActivity;
    /**
     * This list is the adapter's only data source. Because the instance is retained, it outlives
     * each view.
     */
    ArrayList<Icon> icons;
    private IconAdapter2 adapter;

    public CloudIconTabFragment() {
    }

    public static CloudIconTabFragment newInstance() {
        return new CloudIconTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Retaining the instance keeps icons and adapter when the view is recreated. The null
        // checks below then reuse them, so the last results stay visible.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.icons_cloud_tab_content, container, false);
        ButterKnife.bind(this, view);

        pickActivity = (IconPickActivity) getActivity();
        if (icons == null) {
            icons = new ArrayList<>();
        }

        mSearchView.setOnQueryTextListener(this);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 5, GridLayoutManager.VERTICAL, false);
        mIconView.setLayoutManager(mLayoutManager);
        BaseItemAnimator animator = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200);
        mIconView.setItemAnimator(animator);
        if (adapter == null) {
            adapter = new IconAdapter2();
        }
        mIconView.setAdapter(adapter);
        // The empty message is visible only while no icons are held, for example on first open or
        // after a search with no results.
        mEmptyContainer.setVisibility(icons.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the retained adapter from the RecyclerView being destroyed. The next
        // onCreateView attaches it to the new one.
        mIconView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {

        YoYo.AnimationComposer fadeIn = YoYo.with(Techniques.FadeIn);
        fadeIn.duration(200L);
        fadeIn.interpolate(new OvershootInterpolator());
        // The bar is made visible when the 200 ms fade-in starts, because the previous search's
        // fade-out left it GONE.
        fadeIn.withListener(new AnimatorListenerAdapter() {
            // shows the progress bar as soon as the fade-in starts
            @Override
            public void onAnimationStart(Animator animator) {
                mSearchProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        }).playOn(mSearchProgress);

        // An empty query starts no search. Returning true tells the SearchView the submit was
        // handled.
        if (query.equals("")) {
            return true;
        }

        final String domainName = query.toLowerCase();
        // Snapshot of the current results, so that a failed query can put them back.
        final ArrayList<Icon> previous = new ArrayList<>(icons);
        // Clearing first makes the new results replace the old ones instead of being appended to
        // them.
        if (adapter.getItemCount() > 0) {
            icons.clear();
            adapter.notifyDataSetChanged();
        }
        ParseQuery<ParseObject> favicon_search = ParseQuery.getQuery("FavIcon");
        // Pattern.quote makes the text match literally. For example, "a.b" matches only a real
        // dot, not any character.
        favicon_search.whereMatches("domainName", Pattern.quote(domainName));
        favicon_search.whereEqualTo("hasIcon", true);
        // At most 50 records come back, and only those flagged as having an icon.
        favicon_search.setLimit(50);

        favicon_search.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {

                    // On success with records, each one that toIcon accepts is appended. A success
                    // with no records shows the no-result message instead.
                    if (results.size() > 0) {
                        mEmptyContainer.setVisibility(View.GONE);
                        Icon icon = null;
                        for (ParseObject parseObject : results) {
                            icon = toIcon(parseObject);
                            if (icon != null) {
                                icons.add(icon);
                                // Each insert is announced on its own, so the item animator plays
                                // for every new cell.
                                adapter.notifyItemInserted(icons.size() - 1);
                            }
                        }

                    } else {
                        mEmptyContainer.setText(R.string.cloud_icon_search_no_result);
                        mEmptyContainer.setVisibility(View.VISIBLE);
                    }
                } else if (icons.isEmpty() && !previous.isEmpty()) {
                    icons.addAll(previous);
                    adapter.notifyDataSetChanged();
                }
                // Runs after every outcome. The bar waits 1000 ms, fades out over 200 ms, and is
                // set GONE when that ends.
                YoYo.AnimationComposer fadeOut = YoYo.with(Techniques.FadeOut);
                fadeOut.interpolate(new OvershootInterpolator());
                fadeOut.duration(200L);
                fadeOut.delay(1000L);
                fadeOut.withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    // hides the progress bar once the fade-out has finished
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mSearchProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                }).playOn(mSearchProgress);
            }
        });
        return true;
    }

    /**
     * Returns null, which the caller skips, when the record has no icon file or when either the
     * URL or the domain name is null or empty. The exception from a missing file is caught here.
     */
    private static Icon toIcon(ParseObject parseObject) {
        try {
            String iconPath = parseObject.getParseFile("iconFile").getUrl();
            String domainName = parseObject.getString("domainName");
            if (iconPath != null && domainName != null &&
                    !iconPath.equals("") && !domainName.equals("")) {
                Icon icon = new Icon(domainName, false);
                icon.subtitle = iconPath;
                return icon;
            } else return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false keeps the SearchView's default handling of typed text. Searches run only
        // on submit.
        return false;
    }

    final class IconAdapter2 extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_layout, parent, false);
            IconViewHolder holder = new IconViewHolder(view, new IMyViewHolderClicks() {
                @Override
                public void onItemClick(View view, int position) {
                    // NO_POSITION arrives when the cell is no longer tied to a list item, for
                    // example during a data change, so there is nothing to pick.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Icon icon = icons.get(position);
                    IconPickActivity activity = pickActivity;
                    String topic = icon.name;
                    String url = icon.subtitle;
                    // The pick is recorded in the host's custom icon fields. The preview is loaded
                    // from the same URL the cell shows.
                    activity.customIconType = Constants.CUSTOM_ICON_TYPES.FAVICON;
                    activity.customIconName = topic;
                    activity.customIconPath = url;
                    Picasso.with(activity).load(url).into(activity.selectedIconView, null);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            IconViewHolder iconHolder = (IconViewHolder) holder;
            Icon icon = icons.get(position);

            // Each cell loads its image from the URL kept in subtitle.
            Picasso.with(getContext()).load(icon.subtitle).into(iconHolder.iconView, null);
        }

        @Override
        public int getItemCount() {
            return icons.size();
        }

        final class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            AppCompatImageView iconView;
            IMyViewHolderClicks clickListener;

            IconViewHolder(View itemView, IMyViewHolderClicks listener) {
                super(itemView);
                clickListener = listener;

                iconView = (AppCompatImageView) itemView.findViewById(R.id.icon_view);
                // Only taps on the image itself are reported, using the holder's current adapter
                // position.
                iconView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
