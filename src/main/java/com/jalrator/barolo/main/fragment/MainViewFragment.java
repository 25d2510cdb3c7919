/*
 * Shows one tab of stored records in a RecyclerView with a fast scroller, filtering and sorting
 * them and grouping them under section header rows. newInstance stores the tab type in the
 * arguments. onCreateView copies the sort order, group filter, favorites flag and query from
 * MainActivity and calls loadRecords, which reloadRecords reaches again later. Tab type 0 filters
 * its records on the main thread and lists them without headers. Every other tab hands its records
 * to RecordProcessTask, which filters and groups them in the background and returns rows through
 * RecordsCallback; when nothing remains, showEmptyView picks an icon and texts from the current
 * filter state.
 */
package com.jalrator.barolo.main.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.main.adapter.FastScrollRecordAdapter;
import com.jalrator.barolo.main.model.LocalRecordOrSection;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.fastscroller.FastScroller;
import com.jalrator.barolo.util.helper.widget.fastscroller.callback.LinearScrollCalculator;
import com.jalrator.barolo.util.helper.widget.fastscroller.callback.SpannableCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainViewFragment extends Fragment {
    private static final String TAG = "MainViewFragment";
    MainActivity activity;
    @BindView(R.id.records_list) RecyclerView mRecordsList;
    @BindView(R.id.empty_container) LinearLayout emptyContainer;
    @BindView(R.id.empty_icon) AppCompatImageView emptyIcon;
    @BindView(R.id.empty_title) AppCompatTextView emptyTitle;
    @BindView(R.id.empty_body) AppCompatTextView emptyBody;
    FastScrollRecordAdapter adapter;
    /**
     * Read from the "TAB_TYPE" argument in onCreateView; 0 selects the synchronous, ungrouped path
     * in loadRecords, and any other value is passed to filterRecords as the category to match.
     */
    private int tabType;
    private SpannableCallback spannableCallback;

    private FastScroller fastScroller;
    /**
     * Source list for non-zero tabs, re-read from activity.records on every loadRecords call.
     */
    private List<LocalRecord> tabRecords;
    /**
     * Source list for tab 0, fetched through activity.getRecords with the favorites and group
     * filters.
     */
    private List<LocalRecord> allRecords;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemAnimator itemAnimator;
    /**
     * Locale and date format are fixed when the fragment is constructed; with
     * setRetainInstance(true) the same instance, and these values, survive activity recreation.
     */
    private final Locale locale;
    private final DateFormat dateFormat;
    /**
     * True only between onActivityCreated and onDestroy; onPostExecute checks it so that a late
     * task result does not touch views or the activity after teardown.
     */
    private boolean activityCreated;

    /**
     * The four fields below mirror the last arguments given to loadRecords, and showEmptyView
     * reads them to choose which empty message to show.
     */
    private Constants.SORT_ORDER sortOrder;
    private int filterType;
    private String searchQuery;
    private boolean favoritesOnly;

    public MainViewFragment() {
        locale = AppSettingModel.getLocale();
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,locale);
        activityCreated = false;
        sortOrder = Constants.SORT_ORDER.NAME;
        filterType = 0;
        searchQuery = null;
        favoritesOnly = false;
    }

    /**
     * Id-to-name maps taken from MainActivity; groupByType and the GROUP branch of processRecords
     * use the names as sort keys and header titles.
     */
    private Map<Integer,String> typeNames;
    Map<Integer,String> groupNames;

    /**
     * The tab type travels in the arguments Bundle rather than a constructor, so it is still
     * available after the system recreates the fragment; onCreateView reads it back and needs
     * these arguments to be present.
     */
    public static MainViewFragment newInstance(int tabType)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("TAB_TYPE",tabType);
        MainViewFragment newFragment = new MainViewFragment();
        newFragment.setArguments(bundle);
        return newFragment;
    }

    private void setupFastScroller()
    {
        // Supplies the bubble text for the fast scroller; every sort order except DATE and RECENT
        // reads the row with adapter.getItem, and a header row returns its own title while a
        // record row derives the label the same way its header was built.
        spannableCallback = new SpannableCallback() {
            @Override
            public boolean hasSections() {
                return true;
            }

            @Override
            public String getSectionText(int position) {
                // Switches on the adapter's sort order rather than this fragment's field, because
                // loadRecords writes the new order into the adapter before refilling it.
                switch (adapter.sortOrder)
                {
                    case NAME:
                    default:
                    {
                        LocalRecordOrSection item = adapter.getItem(position);
                        if (item.title != null)
                            return item.title.toUpperCase().substring(0, 1);
                        return item.record.getTitleName().toUpperCase().substring(0, 1);
                    }
                    case DATE:
                    {
                        // DATE and RECENT both delegate to the adapter, differing only in the
                        // boolean flag passed.
                        return adapter.getSectionHeader(position,false);
                    }
                    case RECENT:
                    {
                        return adapter.getSectionHeader(position,true);
                    }
                    case TYPE:
                    {
                        LocalRecordOrSection item = adapter.getItem(position);
                        if (item.title != null)
                            return item.title;
                        String typeName = adapter.typeMap.get(item.record.getTypeId()).getPluralName();
                        if (typeName == null)
                            return adapter.context.getString(R.string.unassigned_str);
                        else
                            return typeName;
                    }
                    case GROUP:
                    {
                        LocalRecordOrSection item = adapter.getItem(position);
                        if (item.title != null)
                            return item.title;
                        String groupName = adapter.groupMap.get(item.record.getGroupId()).getName();
                        if (groupName == null)
                            return adapter.context.getString(R.string.unassigned_str);
                        else
                            return groupName;
                    }
                }
            }


        };



        // Section headers and records have different row heights
        spannableCallback.setScrollCalculator(new LinearScrollCalculator(mRecordsList) {
            @Override
            public int getItemHeight(int position) {
                // A row with a null title is a record and gets largeIconSize; header rows get
                // smallIconSize, so the scroll calculator can turn pixel offsets into positions
                // across mixed row heights.
                if (adapter.getItem(position).title == null)
                    return adapter.largeIconSize;
                return adapter.smallIconSize;
            }
        });


        fastScroller = new FastScroller(spannableCallback);
        fastScroller.attachToRecyclerView(mRecordsList);

        FastScroller.FastScrollerListener scrollListener = new FastScroller.FastScrollerListener() {
            @Override
            public void onScrollProgress(float fraction) {
                super.onScrollProgress(fraction);

                // Past 80% of the list the floating action button is animated out, and any smaller
                // fraction brings it back; for example, 0.85 hides it and 0.5 shows it.
                if (fraction > 0.8)
                    activity.animateFabOut();
                else
                    activity.animateFabIn();
            }

            @Override
            public void onScrollStateChanged(int state) {
                super.onScrollStateChanged(state);
                // Once the scroller reports state 0, the button is shown again whatever the last
                // fraction was.
                if (state == 0)
                    activity.animateFabIn();
            }
        };

        fastScroller.addFastScrollerListener(scrollListener);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activityCreated = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Retains this instance across configuration changes, so the fields set in the constructor
        // and the loaded state are kept.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.tab_content_layout, container, false);
        ButterKnife.bind(this,view);
        // The host must be MainActivity; its public fields supply the initial filter state and the
        // record lists.
        activity = (MainActivity) getActivity();
        tabType = getArguments().getInt("TAB_TYPE");
        sortOrder = activity.sortOrder;
        filterType = activity.groupId;
        favoritesOnly = activity.favoriteFilter;
        searchQuery = activity.query;

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        itemAnimator = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_DOWN, 150);

        mRecordsList.setHasFixedSize(true);
        mRecordsList.setItemViewCacheSize(5);
        mRecordsList.setDrawingCacheEnabled(true);
        mRecordsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mRecordsList.setItemAnimator(itemAnimator);
        mRecordsList.setLayoutManager(layoutManager);
        // Clearing the adapter here makes loadRecords build a new adapter and attach the fast
        // scroller for this freshly inflated view.
        adapter = null;
        if (tabType != 0)
            tabRecords = activity.records;
        else
            allRecords = activity.getRecords(favoritesOnly,filterType);

        typeNames = ((MainActivity) getActivity()).typeNames;
        groupNames = ((MainActivity) getActivity()).groupNames;

        // The first load uses the state just copied from the activity; later loads come through
        // reloadRecords.
        loadRecords(sortOrder,filterType,favoritesOnly,searchQuery);

        return view;
    }

    /**
     * Holds the task started by the most recent loadRecords call; onPostExecute sets it back to
     * null when the task finishes.
     */
    private RecordProcessTask loadTask = null;
    @Override
    public void onDestroy() {
        super.onDestroy();
        activityCreated = false;

        // Only a task still running is cancelled; a cancelled AsyncTask does not call
        // onPostExecute, so no callback reaches the destroyed views.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
    }

    private void loadRecords(Constants.SORT_ORDER sort_order, int filterType, boolean favoriteFilter, String query)
    {
        // Stores the request first so that showEmptyView, which may run synchronously below, sees
        // the new filter state.
        sortOrder = sort_order;
        this.filterType = filterType;
        this.favoritesOnly = favoriteFilter;
        searchQuery = query;

        // Non-zero tabs filter and group off the main thread.
        if (tabType != 0) {
            tabRecords = activity.records;
            if (adapter == null) {
                adapter = new FastScrollRecordAdapter(getActivity(), mRecordsList, sort_order);
                mRecordsList.setAdapter(adapter);
                setupFastScroller();
            }
            else
            {
                // Reusing the adapter: its rows are cleared and its sort order updated before new
                // rows arrive, and any type and group maps it holds are reloaded so section text
                // reflects renamed or added entries.
                adapter.clearItems();
                adapter.sortOrder = sort_order;
                if (adapter.typeMap != null) {
                    adapter.typeMap.clear();
                    adapter.loadTypes();
                }
                if (adapter.groupMap != null) {
                    adapter.groupMap.clear();
                    adapter.loadGroups();
                }
            }
            if (tabRecords != null) {
                RecordProcessTask processTask = new RecordProcessTask(tabRecords, new RecordsCallback() {
                    @Override
                    public void onRecordsReady(List<LocalRecordOrSection> records) {
                        // A null list (from an exception in processRecords) and an empty list both
                        // end in the empty view.
                        if (records != null && records.size() > 0) {
                            hideEmptyView();
                            adapter.updateItems(records);
                        } else
                            showEmptyView();

                        // Navigation counts are refreshed after every completed load of a non-zero
                        // tab, whether or not rows were found.
                        activity.updateNavCounts();

                    }
                });

                // The tab type becomes the category passed to filterRecords, so only records of
                // this tab's type, plus the special cases in filterRecords, are kept.
                processTask.categoryId = tabType;
                processTask.favoritesOnly = favoriteFilter;
                processTask.filterType = filterType;
                processTask.sortOrder = sort_order;
                processTask.query = query;
                loadTask = processTask;
                // SERIAL_EXECUTOR runs tasks one at a time in submission order, so when reloads
                // come quickly, the result of the latest load is delivered last. A new load does
                // not cancel the previous task.
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else
                showEmptyView();
        }
        else {
            // Tab 0 fetches its list afresh from the activity on each load, already narrowed by
            // the favorites and group arguments.
            allRecords = activity.getRecords(favoritesOnly,filterType);
            if (adapter == null) {
                adapter = new FastScrollRecordAdapter(getActivity(), mRecordsList, sort_order);
                mRecordsList.setAdapter(adapter);
                setupFastScroller();
            }
            else
            {
                adapter.clearItems();
                adapter.sortOrder = sort_order;
            }

            if (allRecords.size() > 0) {
                hideEmptyView();

                // Category -1 disables type matching; when the group filter is 0, favorites are
                // off and the query is null, filterRecords returns this same list unchanged.
                List<LocalRecord> filteredRecords = filterRecords(allRecords, -1, filterType, favoriteFilter, query);

                // Tab 0 rows are wrapped without header rows and kept in the order filterRecords
                // returns.
                List<LocalRecordOrSection> records = new ArrayList<LocalRecordOrSection>();
                for (LocalRecord lr : filteredRecords) {
                    LocalRecordOrSection los = new LocalRecordOrSection();
                    los.record = lr;
                    records.add(los);
                }

                if (records != null && records.size() > 0) {
                    hideEmptyView();
                    adapter.updateItems(records);
                } else
                    showEmptyView();
            } else
                showEmptyView();
        }
    }

    /**
     * Public entry for the activity to apply a new sort, group filter, favorites flag or search
     * query to this tab.
     */
    public void reloadRecords(Constants.SORT_ORDER sort_order, int filterType, boolean favoriteFilter, String query)
    {
        loadRecords(sort_order, filterType,favoriteFilter,query);
    }

    /**
     * Receives the finished rows on the main thread from RecordProcessTask.onPostExecute.
     */
    interface RecordsCallback
    {
        void onRecordsReady(List<LocalRecordOrSection> records);
    }

    /**
     * Sorts the list in place and returns rows with a header before each run of records that share
     * a formatted date.
     */
    private List<LocalRecordOrSection> groupByDate(List<LocalRecord> records)
    {
        if (records == null)
            return null;

        Collections.sort(records, new Comparator<LocalRecord>() {
            @Override
            public int compare(LocalRecord a, LocalRecord b)
            {
                // Records without a modified date come first and are ordered by name among
                // themselves; the rest are newest first, with equal timestamps ordered by name.
                if (a.getModifiedDate() == null && b.getModifiedDate() == null)
                    return nameComparator.compare(a, b);
                else if (a.getModifiedDate() == null)
                    return -1;
                else if (b.getModifiedDate() == null)
                    return 1;
                else {
                    int delta = b.getModifiedDate().compareTo(a.getModifiedDate());
                    if (delta == 0)
                        return nameComparator.compare(a, b);
                    else
                        return delta;
                }
            }
        });
        List<LocalRecordOrSection> recordList = new ArrayList<LocalRecordOrSection>();
        String currentDate = null, lastDate = null;
        for(LocalRecord lr : records)
        {
            LocalRecordOrSection los = new LocalRecordOrSection();
            los.record = lr;
            // The header text is the MEDIUM-style date in the fragment's locale, so two records
            // modified at different times on the same day produce one header over both. Undated
            // records fall under the unassigned label.
            currentDate = lr.getModifiedDate() == null ? getString(R.string.unassigned_str) : dateFormat.format(lr.getModifiedDate());
            // A header is added only when the label changes; because the list is sorted, each
            // label appears once.
            if (lastDate == null || ! currentDate.equals(lastDate))
            {
                LocalRecordOrSection lost = new LocalRecordOrSection();
                lost.title = currentDate;
                recordList.add(lost);
                lastDate = currentDate;
            }
            recordList.add(los);
        }
        return recordList;
    }

    /**
     * Sorts in place by case-insensitive title and inserts a header whenever the upper-cased first
     * character changes. For example, "apple", "Avocado" and "banana" give A, apple, Avocado, B,
     * banana.
     */
    private List<LocalRecordOrSection> groupByName(List<LocalRecord> records)
    {
        if (records == null)
            return null;

        Collections.sort(records, nameComparator);

        List<LocalRecordOrSection> recordList = new ArrayList<LocalRecordOrSection>();
        String currentDate = null, lastDate = null;
        for(LocalRecord lr : records)
        {
            LocalRecordOrSection los = new LocalRecordOrSection();
            los.record = lr;
            currentDate = lr.getTitleName().toUpperCase().substring(0, 1);
            if (lastDate == null || ! currentDate.equals(lastDate))
            {
                LocalRecordOrSection lost = new LocalRecordOrSection();
                lost.title = currentDate;
                recordList.add(lost);
                lastDate = currentDate;
            }
            recordList.add(los);
        }
        return recordList;
    }

    private List<LocalRecordOrSection> groupByType(List<LocalRecord> records)
    {
        if (records == null)
            return null;

        // Falls back to the activity's map if this fragment had none; with no map at all, an empty
        // list is returned and the caller shows the empty view.
        typeNames = (typeNames == null ? activity.typeNames : typeNames);

        if (typeNames == null)
            return new ArrayList<>();

        final String unassignedStr = getString(R.string.unassigned_str);

        // Sorts by the type name string, with records of unknown type id keyed by the unassigned
        // label, so that label sorts alphabetically among the real names; ties are broken by
        // title.
        Collections.sort(records, new Comparator<LocalRecord>() {
            @Override
            public int compare(LocalRecord a, LocalRecord b)
            {
                String aType = unassignedStr;
                if (typeNames.containsKey(a.getTypeId()))
                    aType = typeNames.get(a.getTypeId());
                String bType = unassignedStr;
                if (typeNames.containsKey(b.getTypeId()))
                    bType = typeNames.get(b.getTypeId());

                int result = aType.compareTo(bType);
                if (result == 0)
                    return nameComparator.compare(a, b);
                else
                    return result;
            }
        });
        List<LocalRecordOrSection> recordList = new ArrayList<LocalRecordOrSection>();
        String lastType = null;
        String tmpType;
        for(LocalRecord lr : records)
        {
            LocalRecordOrSection los = new LocalRecordOrSection();
            los.record = lr;
            // The header label must be derived exactly as in the comparator so that equal keys
            // stay adjacent and get a single header.
            if (typeNames.containsKey(lr.getTypeId()))
                tmpType = typeNames.get(lr.getTypeId());
            else
                tmpType = unassignedStr;
            if (lastType == null || ! tmpType.equals(lastType))
            {
                LocalRecordOrSection lost = new LocalRecordOrSection();
                lost.title = tmpType;
                recordList.add(lost);
                lastType = tmpType;
            }
            recordList.add(los);
        }
        return recordList;
    }

    /**
     * Compares lower-cased titles, so "apple" and "Apple" compare equal, and the sort keeps them
     * in their existing order.
     */
    final Comparator<? super LocalRecord> nameComparator = new Comparator<LocalRecord>() {
        public int compare(final LocalRecord record1, final LocalRecord record2) {
            final String s1 = record1.getTitleName();
            final String s2 = record2.getTitleName();
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    };

    /**
     * Keeps records that pass every active filter: group id equal to filterType unless it is 0,
     * favorite if onlyFavorites is set, type equal to categoryId unless it is -1, and the search
     * query.
     */
    private List<LocalRecord> filterRecords(List<LocalRecord> records, int categoryId, int filterType, boolean onlyFavorites, String query)
    {
        if (categoryId == -1 && filterType == 0 && ! onlyFavorites && query == null)
            return records;

        List<LocalRecord> recordList = new ArrayList<LocalRecord>();
        String data;
        // The prefix is looked up once per call and passed to AES256Native.decrypt for each
        // record's encrypted data.
        String heuristicsPrefix = Util.getHeuristicsPrefix(activity);
        String strippedCandidate = null;
        for (LocalRecord lr : records)
        {
            if (tabType == 1)
                LogUtil.logDebug(lr.toJson());
            // When searching, each record's encrypted data is decrypted and lower-cased to form
            // the text the query is matched against; a record with null or empty data gets a null
            // candidate.
            if (query != null)
            {
                data = lr.getEncryptedData();
                if (data == null || data.equals(""))
                    strippedCandidate = null;
                else
                    strippedCandidate = new String(AES256Native.decrypt(lr.getEncryptedData().getBytes(), heuristicsPrefix)).toLowerCase();
                // The query is lower-cased too, so matching is case-insensitive.
                query = query.toLowerCase();
            }

            if (((filterType == 0)
                    || (filterType != 0 && lr.getGroupId() == filterType)) &&
                    (!onlyFavorites || lr.isFavorite()) &&
                    (categoryId == -1 || ((categoryId == lr.getTypeId() ||
                            (categoryId == 17 && lr.isLoginLike())
                            || (categoryId == 7 && lr.isCardLike()))))
                        && (strippedCandidate == null || (query != null && matchesSearch(strippedCandidate, query)))
                        )
                recordList.add(lr);
        }

        return recordList;
    }

    /**
     * Returns true if the candidate contains any whitespace-separated word of the query or the
     * whole query. For example, the query "bank  card" yields "bank", "card" and "bank  card", so
     * a candidate containing only "card" matches. A blank candidate or query never matches.
     */
    private static boolean matchesSearch(String candidate, String query)
    {
        if (candidate == null || candidate.trim().equals("") || query == null || query.trim().equals(""))
            return false;

        List<String> tokens = new ArrayList<String>(Arrays.asList(query.trim().split("\\s+")));
        // Also tries the full query, whitespace included, beyond the split words.
        tokens.add(query);

        for (String token : tokens)
        {
            if (candidate.contains(token))
                return true;
        }

        return false;
    }

    /**
     * Runs filtering and grouping in doInBackground and reports the rows on the main thread. Its
     * fields are set by loadRecords before execution and keep the defaults shown if not set.
     */
    private final class RecordProcessTask extends AsyncTask
    {
        List<LocalRecord> records;
        RecordsCallback callback;
        boolean favoritesOnly = false;
        int filterType = 0;
        int categoryId = -1;
        String query = null;
        Constants.SORT_ORDER sortOrder = Constants.SORT_ORDER.NAME;

        RecordProcessTask(List<LocalRecord> records, RecordsCallback callback) {
            this.callback = callback;
            this.records = records;
        }

        @Override
        protected void onPreExecute() {
            // While the task runs, the progress bar is shown and the sort and group spinners are
            // disabled; onPostExecute reverses this.
            if (activity != null) {
                activity.startProgressBar();
                activity.disableSortSpinner();
                activity.disableGroupSpinner();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return processRecords();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skipped when the fragment is destroyed or detached, leaving loadTask set.
            if (activityCreated && getActivity() != null) {
                activity.enableSortSpinner();
                activity.enableGroupSpinner();
                // An exception thrown by the callback is logged; loadTask is still cleared and the
                // progress bar still stopped.
                try {
                    if (callback != null)
                        callback.onRecordsReady((List<LocalRecordOrSection>)result);
                    loadTask = null;
                } catch (Exception e) {
                    loadTask = null;
                    LogUtil.logDebug("RecordProcessTask Died!");
                }
                activity.stopProgressBar();
            }
        }

        private List<LocalRecordOrSection> processRecords()
        {
            List<LocalRecordOrSection> recordList = null;

            try {
                // Replaces the task's list with a new filtered list, so the sorts below never
                // reorder the activity's list.
                records = filterRecords(records, categoryId, filterType, favoritesOnly, query);
                // The GROUP order is grouped inline like groupByType, keyed by group name instead
                // of type name.
                if (sortOrder == Constants.SORT_ORDER.GROUP) {
                    if (records == null)
                        return null;

                    // Falls back to the activity's group map; with none, an empty list is returned
                    // and the callback shows the empty view.
                    groupNames = (groupNames == null ? activity.groupNames : groupNames);

                    if (groupNames == null)
                        return new ArrayList<>();

                    final String unassignedStr = getString(R.string.unassigned_str);

                    Collections.sort(records, new Comparator<LocalRecord>() {
                        @Override
                        public int compare(LocalRecord a, LocalRecord b) {
                            String aGroup = unassignedStr;
                            if (groupNames.containsKey((a.getGroupId())))
                                aGroup = groupNames.get(a.getGroupId());
                            String bGroup = unassignedStr;
                            if (groupNames.containsKey(b.getGroupId()))
                                bGroup = groupNames.get(b.getGroupId());

                            int result = aGroup.compareTo(bGroup);
                            if (result == 0)
                                return nameComparator.compare(a, b);
                            else
                                return result;
                        }
                    });
                    recordList = new ArrayList<LocalRecordOrSection>();
                    String lastGroup = null;
                    String tmpGroup;
                    for (LocalRecord lr : records) {
                        LocalRecordOrSection los = new LocalRecordOrSection();
                        los.record = lr;
                        if (groupNames.containsKey(lr.getGroupId()))
                            tmpGroup = groupNames.get(lr.getGroupId());
                        else
                            tmpGroup = unassignedStr;
                        if (lastGroup == null || !tmpGroup.equals(lastGroup)) {
                            LocalRecordOrSection lost = new LocalRecordOrSection();
                            lost.title = tmpGroup;
                            recordList.add(lost);
                            lastGroup = tmpGroup;
                        }
                        recordList.add(los);
                    }
                }
                else
                {
                    // Only DATE, TYPE and NAME are mapped here; any other order leaves recordList
                    // null, which the callback treats as empty.
                    if (sortOrder == Constants.SORT_ORDER.DATE)
                        recordList = groupByDate(records);
                    else if (sortOrder == Constants.SORT_ORDER.TYPE)
                        recordList = groupByType(records);
                    else if (sortOrder == Constants.SORT_ORDER.NAME)
                        recordList = groupByName(records);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
            return recordList;
        }
    }

    /**
     * Resolves a string resource by its name at runtime, so the empty-state texts can be chosen
     * from an index such as "empty_title_2".
     */
    private String getStringByName(String candidate)
    {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(candidate, "string", packageName);
        return getString(resId);
    }

    /**
     * Clears the adapter's rows if it exists; showEmptyView calls it so that stale rows do not
     * remain behind the empty view.
     */
    private void resetAdapter()
    {
        if (adapter != null)
            adapter.clearItems();
    }

    void hideEmptyView()
    {
        emptyContainer.setVisibility(View.GONE);
    }



    /**
     * Message priority is favorites filter first, then an active search, then a group filter, and
     * only then the per-tab texts and icon.
     */
    void showEmptyView()
    {
        emptyContainer.setVisibility(View.VISIBLE);
        // Maps the tab type to the index used in resource names; for example, tab type 17 gives
        // index 2, so the texts are "empty_title_2" and "empty_body_2".
        int tab = getEmptyStateIndex(tabType);


        int imageId = -1;
        String title;
        String body;

        if (favoritesOnly)
        {
            imageId = R.drawable.empty_favorites;

            title = getString(R.string.no_items);
            body = getString(R.string.empty_body_favorite);
        }
        else if (searchQuery != null)
        {
            imageId = R.drawable.empty_search;

            title = getString(R.string.no_items);
            body = getString(R.string.empty_body_search);
        }
        else if (filterType != 0)
        {
            //Empty because of a group filter
            imageId = R.drawable.empty_catchall;

            title = getString(R.string.no_items);
            body = getString(R.string.empty_body_catchall);
        }
        else {
            title = getStringByName("empty_title_" + tab);
            body = getStringByName("empty_body_" + tab);

            // Index 1 (tab type 0) is the only case that keeps its adapter rows; every other index
            // clears them.
            switch (tab) {
                case 0:
                    imageId = R.drawable.empty_all_icon;
                    resetAdapter();
                    break;
                case 1:
                    imageId = R.drawable.empty_recent_icon;
                    break;
                case 2:
                    imageId = R.drawable.empty_logins_icon;
                    resetAdapter();
                    break;
                case 3:
                    imageId = R.drawable.empty_cc_icon;
                    resetAdapter();
                    break;
                case 4:
                    imageId = R.drawable.empty_notes_icon;
                    resetAdapter();
                    break;
            }
        }

        // imageId stays -1 only when the index matches no case above, and then the current icon is
        // left as it is.
        if (imageId != -1)
            this.emptyIcon.setImageResource(imageId);

        if (title != null)
            emptyTitle.setText(title);

        if (body != null)
            emptyBody.setText(body);
    }

    /**
     * Returns 2, 3 and 4 for tab types 17, 7 and 12, returns 1 for tab type 0, and returns 0 for
     * every other type.
     */
    public static int getEmptyStateIndex(int tabType)
    {
        int tab;
        switch (tabType) {
            case 17:
                tab = 2;
                break;
            case 7:
                tab = 3;
                break;
            case 12:
                tab = 4;
                break;
            case 0:
                tab = 1;
                break;
            default:
                tab = 0;
                break;
        }
        return tab;
    }

    /**
     * Maps indexes back to tab types, the reverse of getEmptyStateIndex for indexes 1 to 4:
     * toFilterType(3) gives 7 and getEmptyStateIndex(7) gives 3. Index 0 and any other value
     * return -1.
     */
    public static int toFilterType(int tab)
    {
        switch(tab)
        {
            case 1:
                return 0;
            case 2:
                return 17;
            case 3:
                return 7;
            case 4:
                return 12;
        }

        return -1;
    }


}
