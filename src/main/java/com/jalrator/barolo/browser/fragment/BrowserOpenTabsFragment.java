/*
 * Shows the activity's open tabs as a stack of cards in an Overview view, one card per
 * BrowserTabModel in the activity's tab adapter list. Binding fills each card with title, URL,
 * favicon and a screenshot loaded by Picasso after a short delay. Tapping a card removes this
 * fragment, hides the open-tabs holder and returns the tab pager to that position, re-enabling the
 * toolbar controls. Dismissing a card lowers the activity's tab counter. The activity reference is
 * set in onCreateView and cleared in onDetach, and both callbacks use it directly.
 */
package com.jalrator.barolo.browser.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.browser.model.BrowserTabModel;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.wirelesspienetwork.overview.model.OverviewAdapter;
import com.wirelesspienetwork.overview.model.ViewHolder;
import com.wirelesspienetwork.overview.views.Overview;

import java.io.File;
import java.util.List;

public class BrowserOpenTabsFragment extends Fragment implements Overview.RecentsViewCallbacks {

    /**
     * Shared instance created on the first getInstance call; nothing in this class resets it, so
     * later calls return the same fragment object.
     */
    private static BrowserOpenTabsFragment instance = null;
    BrowserActivity activity;
    private Overview overview;

    public BrowserOpenTabsFragment() {
    }

    /**
     * @return single instance of class
     */
    public static BrowserOpenTabsFragment getInstance() {
        if (instance == null) {
            instance = new BrowserOpenTabsFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Keeps the fragment object across configuration changes while its view is still rebuilt,
        // so onCreateView runs again and re-reads the activity.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.browser_tabs_fragment, container, false);

        // The host must be a BrowserActivity, since the cast fails for any other activity.
        activity = (BrowserActivity) getActivity();

        overview = view.findViewById(R.id.history_grid);
        overview.setCallbacks(this);
        // Lays the overview out as if full screen, behind the navigation bar, with a layout that
        // stays stable when system bars show or hide.
        overview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        List<BrowserTabModel> tabs = activity.tabAdapter.tabs;
        // The stack is built from activity.tabAdapter.tabs, so the cards follow the activity's
        // tab list and order.
        OverviewAdapter stack = new OverviewAdapter<ViewHolder<View, BrowserTabModel>, BrowserTabModel>(tabs) {
            @Override
            public ViewHolder<View, BrowserTabModel> onCreateViewHolder() {
                // Inflated without a parent, so the card's layout parameters come from the
                // Overview that adds it.
                final View view = View.inflate(activity, R.layout.browser_tab_item, null);
                return new ViewHolder<>(view, new ViewHolder.OnCardClickListener() {
                    @Override
                    public void onCardClick(int position) {
                        // switch from the open tabs overview back to the selected tab
                        if (position < activity.tabCount) {
                            // Reached only for positions below tabCount, which onCardDismissed
                            // lowers as cards are removed.
                            BrowserTabModel model = activity.tabAdapter.tabs.get(position);
                            // The overview flag is cleared and this fragment removed before the
                            // holders swap, so the pager becomes the visible content again.
                            activity.openTabsShown = false;
                            activity.getSupportFragmentManager().beginTransaction().remove(activity.openTabsFragment).commit();
                            activity.mOpenTabsHolder.setVisibility(View.GONE);
                            activity.mTabHolder.setVisibility(View.VISIBLE);
                            // Passing false jumps straight to the chosen tab without a paging
                            // animation.
                            activity.mTabHolder.setCurrentItem(position, false);
                            activity.updateTabViews();
                            activity.updateToolbar();
                            if (activity.actionButton != null) {
                                activity.actionButton.setEnabled(true);
                                activity.actionButton.setAlpha(1.0F);
                            }
                            activity.updateNavigationButtons();
                            activity.updateMenu();
                            activity.updateAddressBar(null, model.url);
                            // setActiveFragment must run first, because the next line resumes the
                            // web view through currentFragment.
                            activity.setActiveFragment((BrowserTabFragment) activity.tabAdapter.instantiateItem(null, position));
                            activity.currentFragment.resumeWebView();
                            // Restores the menu toggle, address bar and tab counter as visible and
                            // enabled for normal browsing.
                            activity.mMenuToggle.setVisibility(View.VISIBLE);
                            activity.mMenuToggle.setEnabled(true);
                            activity.mAddressBar.setVisibility(View.VISIBLE);
                            activity.mAddressBar.setEnabled(true);
                            activity.mTabCountContainer.setVisibility(View.VISIBLE);
                            activity.mTabCount.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onBindViewHolder(final ViewHolder<View, BrowserTabModel> holder) {

                // The tab bound now is captured so the delayed load can tell whether the holder
                // has since been rebound.
                final BrowserTabModel tab = holder.model;

                final AppCompatImageView favicon = holder.itemView.findViewById(R.id.history_item_fav);
                final AppCompatImageView screenshot = holder.itemView.findViewById(R.id.history_item_sc);
                final CustomAppCompatTextView title = holder.itemView.findViewById(R.id.history_item_text);
                final AppCompatTextView url = holder.itemView.findViewById(R.id.history_item_url);

                // A missing title shows "No title"; the URL is set as stored.
                title.setText(tab.title != null ? tab.title : "No title");
                url.setText(tab.url);

                if (tab.favicon != null) {
                    favicon.setImageBitmap(tab.favicon);
                } else {
                    favicon.setImageResource(R.drawable.def_fav_icon);
                }

                // Cards are reused, so any pending Picasso load for this ImageView is cancelled
                // and the old image cleared, keeping a previous tab's screenshot off this card.
                Picasso.with(activity).cancelRequest(screenshot);
                screenshot.setImageDrawable(null);
                screenshot.setBackgroundResource(android.R.color.white);

                if (tab.screenshotPath != null) {
                    final File file = new File(tab.screenshotPath);
                    if (file.exists()) {
                        // The load runs 100 ms later, and the holder.model check inside skips it
                        // when the card was bound to another tab in the meantime.
                        screenshot.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.model != tab) {
                                    return;
                                }
                                Picasso.with(screenshot.getContext()).load(file).into(screenshot, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        // On a failed load the image stays empty on a white
                                        // background.
                                        screenshot.setBackgroundResource(android.R.color.white);
                                    }
                                });
                            }
                        }, 100);
                    }
                } else {
                    // Without a screenshot path the card keeps the white background and no image.
                    screenshot.setBackgroundResource(android.R.color.white);
                }
            }
        };

        // The Overview uses this adapter to create and bind one card per tab.
        overview.setTaskStack(stack);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment is retained, so the view reference is dropped with the view.
        overview = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity reference is valid only between onCreateView and detach.
        activity = null;
    }

    /**
     * Keeps the tab counter in sync when a card is dismissed.
     */
    @Override
    public void onCardDismissed(int position) {
        // Counts only cards below tabCount; the tab adapter is notified before the counter drops,
        // and a counter above 99 shows ":)" instead of a number, e.g. 101 becomes 100 and shows
        // ":)", while 100 becomes 99 and shows "99".
        if (position < activity.tabCount) {
            activity.tabAdapter.notifyDataSetChanged();
            activity.tabCount--;
            if (activity.tabCount > 99) {
                activity.mTabCount.setText(":)");
                return;
            }
            activity.mTabCount.setText(Integer.toString(activity.tabCount));
        }
    }
}
