/*
 * Shows one tab of records as a list and keeps its empty, progress and collapse state in step with
 * the host MainActivity. Tab 1 asks LocalRecordRepo for recent records and fills a flat
 * RecordAdapter. Other tabs copy the activity's records into a LoadRecordsTask. That task filters
 * them by type, favorites, group and search off the main thread, then groups them into
 * RecordParent sections by name, type, group or date. Its onPostExecute appends the sections, and
 * onLoaded restores each section's collapsed flag from per-tab SharedPreferences before notifying
 * the AllRecordAdapter.
 */
package com.jalrator.barolo.welcome.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.a.a.b_2;
import com.b.a.a.c_2;
import com.g.a.a_2;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.MainActivity;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.adapter.AllRecordAdapter;
import com.jalrator.barolo.records.adapter.RecordAdapter;
import com.jalrator.barolo.records.model.RecordParent;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

import net.hockeyapp.android.c.d_2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    static final String TAG = TabFragment.class.getSimpleName();
    /**
     * Taken from getActivity() in onCreateView; the load, empty-state and collapse paths all
     * report back through it.
     */
    public MainActivity activity;
    public AllRecordAdapter adapter;
    /**
     * Read from the TAB_TYPE argument; value 1 selects the recent-records path, and any other
     * value selects the sectioned path.
     */
    public int tabType;
    /**
     * One preference file per tab, absent for tab 1. A key is a section title and exists only
     * while that section is collapsed, stored as false.
     */
    SharedPreferences viewStatePrefs;
    /**
     * Tab 1 only: created once in loadRecords and reused on later loads.
     */
    RecordAdapter recordAdapter;
    /**
     * Tab 1 only: the records from the last repo callback, after its search filter; search()
     * filters this list in memory.
     */
    List<LocalRecord> allRecords;
    /**
     * Bound to the looper of the thread that constructs the fragment, so showProgressRunnable runs
     * there; hideProgress removes every pending post from it.
     */
    final Handler handler = new Handler();
    // Posted with a delay so the progress view only appears for slow loads
    Runnable showProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Set before showing, so that hideProgress fades the view out instead of only
            // cancelling the pending post.
            TabFragment.this.progressShown = true;
            TabFragment.this.showProgress();
        }
    };
    @Bind(R.id.records_list)
    RecyclerView mRecordsList;
    /**
     * Sections handed to AllRecordAdapter's constructor; clearRecords empties it and onPostExecute
     * appends each load's result.
     */
    List<RecordParent> sections;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemAnimator itemAnimator;
    @Bind(R.id.empty_container)
    LinearLayout emptyContainer;
    @Bind(R.id.empty_icon)
    AppCompatImageView emptyIcon;
    @Bind(R.id.empty_title)
    AppCompatTextView emptyTitle;
    @Bind(R.id.empty_body)
    AppCompatTextView emptyBody;
    @Bind(R.id.record_progress)
    FrameLayout mProgress;
    /**
     * Snapshot of activity.records, taken again at each sectioned load.
     */
    private List<LocalRecord> records;
    private LocalRecordRepo repo;
    private boolean progressShown = false;
    /**
     * Type id to display name, taken from the activity's typeNames; groupByGroup titles its
     * sections from it.
     */
    private Map<Integer, String> groupNames;
    /**
     * The task in flight, or null; loadRecords cancels it before starting another and
     * onPostExecute clears it.
     */
    private LoadRecordsTask loadTask = null;
    /**
     * True from onActivityCreated until onDestroy; onPostExecute does nothing while it is false.
     */
    private boolean attached = false;
    //default values
    public Constants.SORT_ORDER sortOrder = Constants.SORT_ORDER.NAME;
    public int groupId = 0;
    public String searchQuery = null;
    public boolean favoritesOnly = false;
    /**
     * Orders records by decrypted title, trimmed and lowercased. Each comparison decrypts both
     * records, so sorting n records decrypts about n log n times, and it runs on the task's
     * background thread.
     */
    private final Comparator<? super LocalRecord> nameComparator = new Comparator() {
        @Override
        public final int compare(Object o1, Object o2) {
            LocalRecord first = (LocalRecord) o1;
            LocalRecord second = (LocalRecord) o2;
            String firstName = LocalRecord.RecordUtil.getTitle(LocalRecord.RecordUtil.decrypt(first.getEncryptedData(), Util.getHeuristicsPrefix(TabFragment.this.activity))).trim().toLowerCase();
            String secondName = LocalRecord.RecordUtil.getTitle(LocalRecord.RecordUtil.decrypt(second.getEncryptedData(), Util.getHeuristicsPrefix(TabFragment.this.activity))).trim().toLowerCase();
            return firstName.toLowerCase().compareTo(secondName.toLowerCase());
        }
    };
    /**
     * Copied into every section by sortRecords. onPreExecute resets it to true, and
     * syncSectionPrefs then overrides each section from preferences.
     */
    public boolean expandSections = true;

    /**
     * Dispatches on the sort order: GROUP is handled inline, TYPE groups by record type, NAME by
     * first letter, and any other order by date.
     */
    private List sortRecords(Constants.SORT_ORDER order, List recordList) {
        List result;
        if (order == Constants.SORT_ORDER.GROUP) {
            if (recordList == null) {
                result = null;
            } else {
                // Collects the activity's groups that have a positive id. Records are then keyed
                // by their group id, so a record whose group is not among these gets the
                // unassigned title.
                MainActivity groups = activity;
                List groupList = new ArrayList<>();
                if (groups.groupAdapter != null) {
                    for (int i = 0; i < groups.groupAdapter.getCount(); i++) {
                        LocalGroup item = groups.groupAdapter.getItem(i);
                        if ((item != null) && (item.getId() > 0)) {
                            groupList.add(item);
                        }
                    }
                }
                result = new ArrayList<>();
                // With no positive-id group the result stays empty, so under this order no record
                // gets a section.
                if (groupList.size() > 0) {
                    // The TreeMap keys are group ids in ascending order, but the final sort by
                    // title decides the order that is shown.
                    Map recordsByGroup = new TreeMap<>();
                    SparseArray groupsById = new SparseArray<>();
                    Iterator groupIterator = groupList.iterator();
                    while (groupIterator.hasNext()) {
                        LocalGroup group = (LocalGroup) groupIterator.next();
                        if (group.getId() != -1) {
                            groupsById.put(group.getId(), group);
                        }
                    }
                    Iterator recordIterator = recordList.iterator();
                    while (recordIterator.hasNext()) {
                        LocalRecord record = (LocalRecord) recordIterator.next();
                        if (recordsByGroup.containsKey(record.getGroupId())) {
                            ((List) recordsByGroup.get(record.getGroupId())).add(record);
                        } else {
                            List groupRecords = new ArrayList<>();
                            groupRecords.add(record);
                            recordsByGroup.put(record.getGroupId(), groupRecords);
                        }
                    }
                    Iterator entryIterator = recordsByGroup.entrySet().iterator();
                    while (entryIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) entryIterator.next();
                        int recordGroupId = ((Integer) entry.getKey());
                        List values = (List) entry.getValue();
                        Collections.sort(values, this.nameComparator);
                        LocalGroup recordGroup = (LocalGroup) groupsById.get(recordGroupId);
                        // Example: group 3 is named Work and group 5 Home; records in groups 3, 5
                        // and 9 give the sections Work, Home and the unassigned title, and the
                        // sort below puts Home before Work.
                        result.add(new RecordParent(values, recordGroup != null ? recordGroup.getName() : getString(R.string.unassigned_str)));
                    }
                    Collections.sort(result, new Comparator() {
                        @Override
                        public final int compare(Object o1, Object o2) {
                            RecordParent pair1 = (RecordParent) o1;
                            RecordParent pair2 = (RecordParent) o2;
                            return pair1.title.compareTo(pair2.title);
                        }
                    });
                }
            }
        } else if (order == Constants.SORT_ORDER.TYPE) {
            result = groupByGroup(recordList);
        } else if (order == Constants.SORT_ORDER.NAME) {
            result = groupByName(recordList);
        } else {
            result = groupByDate(recordList);
        }
        // Runs after every branch, so each new section starts with the same expanded flag.
        Iterator sectionIterator = result.iterator();
        while (sectionIterator.hasNext()) {
            RecordParent section = (RecordParent) sectionIterator.next();
            section.expanded = this.expandSections;
        }
        return result;
    }

    /**
     * With type -1 the input list itself is returned, not a copy; any other type builds a new list
     * holding only that type.
     */
    private static List filterByType(List list, int type) {
        if (type != -1) {
            List<LocalRecord> filteredList = new ArrayList<>();
            for (LocalRecord record : (List<LocalRecord>) list) {
                if (record.getType() == type) {
                    filteredList.add(record);
                }
            }
            return filteredList;
        } else {
            return list;
        }
    }

    /**
     * A false filter returns the input list itself; true builds a new list of favorites only.
     */
    private static List filterFavorites(List list, boolean filter) {
        if (filter) {
            List<LocalRecord> filteredList = new ArrayList<>();
            for (LocalRecord record : (List<LocalRecord>) list) {
                if (record.isFavorite()) {
                    filteredList.add(record);
                }
            }
            return filteredList;
        } else {
            return list;
        }
    }

    /**
     * Group 0 means no filter and returns the input list itself; any other id keeps only records
     * with exactly that group id.
     */
    private static List filterByGroup(List list, int group) {
        if (group != 0) {
            List<LocalRecord> filteredList = new ArrayList<>();
            for (LocalRecord record : (List<LocalRecord>) list) {
                if (record.getGroupId() == group) {
                    filteredList.add(record);
                }
            }
            return filteredList;
        } else {
            return list;
        }
    }

    // Record type shown by a tab; -1 means every type
    private static int typeIdForTab(int tab) {
        // Only LoadRecordsTask calls this, and loadRecords never starts that task for tab 1.
        switch (tab) {
            case 1:
                return -2;
            case 2:
                return 17;
            case 3:
                return 7;
            case 4:
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Run by showProgressRunnable after the 500 ms delay set in onPreExecute; the listener's a
     * callback makes mProgress VISIBLE (0).
     */
    private void showProgress() {
        c_2.a_2 fadeIn = c_2.a(com.b.a.a.b_2.FadeIn);
        fadeIn.c = 200L;
        fadeIn.a(new a_2.a_3() {
            @Override
            public final void a(a_2 animation) {
                mProgress.setVisibility(0);
            }

            @Override
            public final void b(a_2 animation) {

            }

            @Override
            public final void c(a_2 animation) {

            }
        }).a(mProgress);
    }

    private void hideProgress() {
        // When progress is shown it fades out, and the b callback sets mProgress GONE (8).
        // Otherwise removeCallbacksAndMessages(null) drops every pending post on handler,
        // including showProgressRunnable, so a load that finishes within 500 ms never shows
        // progress.
        if (this.progressShown) {
            c_2.a_2 fadeOut = c_2.a(com.b.a.a.b_2.FadeOut);
            fadeOut.c = 200L;
            fadeOut.a(new a_2.a_3() {
                @Override
                public final void a(a_2 animation) {

                }

                @Override
                public final void b(a_2 animation) {
                    mProgress.setVisibility(8);
                }

                @Override
                public final void c(a_2 animation) {

                }
            }).a(mProgress);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
        // Reset on both paths, so the next load starts from not shown.
        progressShown = false;
    }

    /**
     * Applies stored collapse state to freshly built sections and drops keys whose titles no
     * longer exist. It is called from onLoaded, which tab 1 never reaches, so it never touches tab
     * 1's null viewStatePrefs.
     */
    private void syncSectionPrefs() {
        if ((this.sections != null) && (this.sections.size() != 0)) {
            List sectionTitles = new ArrayList<>();
            Iterator sectionIterator = this.sections.iterator();
            while (sectionIterator.hasNext()) {
                RecordParent section = (RecordParent) sectionIterator.next();
                // A missing key reads as true, so only titles saved as false start collapsed.
                section.expanded = this.viewStatePrefs.getBoolean(section.title, true);
                sectionTitles.add(section.title);
            }
            Iterator prefIterator = this.viewStatePrefs.getAll().entrySet().iterator();
            while (prefIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) prefIterator.next();
                String key = (String) entry.getKey();
                if (!sectionTitles.contains(key)) {
                    // Example: prefs hold A and C and the sections are now A and B, so C is
                    // removed and only A stays collapsed.
                    this.viewStatePrefs.edit().remove(key).apply();
                }
            }
            // Equal counts mean every section is collapsed, and the activity is told so with
            // false.
            if (this.viewStatePrefs.getAll().size() == this.sections.size()) {
                this.activity.updateCollapseTitle(false);
            }
        }
    }

    /**
     * Clears attached so that a task finishing later skips onPostExecute's work, and interrupts a
     * running task with cancel(true); a cancelled AsyncTask gets onCancelled instead of
     * onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        attached = false;
        if ((this.loadTask != null) && (this.loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            this.loadTask.cancel(true);
        }
    }

    /**
     * Stores the tab in the arguments so that onCreateView can read it, including after the
     * fragment is recreated.
     */
    public static TabFragment newInstance(int tabType) {

        Bundle args = new Bundle();
        args.putInt("TAB_TYPE", tabType);
        TabFragment fragment = new TabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps fields such as adapter and sections across configuration
        // changes, and loadRecords reuses them.
        setRetainInstance(true);
        repo = new LocalRecordRepo();
        this.activity = ((MainActivity) getActivity());
        // Filter state is copied from the activity each time the view is created.
        sortOrder = this.activity.sortOrder;
        groupId = this.activity.groupId;
        favoritesOnly = this.activity.favoriteFilter;
        searchQuery = this.activity.query;
        View view = inflater.inflate(R.layout.tab_content_layout, container, false);
        ButterKnife.bind(this, view);
        this.tabType = getArguments().getInt("TAB_TYPE");
        // Registers this fragment in the activity's fragments under its tab number.
        this.activity.fragments.put(this.tabType, this);
        if (this.tabType != 1) {
            // Mode 0 is private; each tab other than 1 gets its own file, named with its tab
            // number.
            this.viewStatePrefs = this.activity.getSharedPreferences("VIEW_STATE_TAB_" + this.tabType, 0);
        }
        // Orientation 1 is vertical, and the layout is not reversed.
        this.layoutManager = new LinearLayoutManager(getActivity(), 1, false);
        this.itemAnimator = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 100L);
        this.mRecordsList.setHasFixedSize(true);
        this.mRecordsList.setItemViewCacheSize(5);
        this.mRecordsList.setDrawingCacheEnabled(true);
        this.mRecordsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.mRecordsList.setItemAnimator(this.itemAnimator);
        this.mRecordsList.setLayoutManager(this.layoutManager);
        this.groupNames = ((MainActivity) getActivity()).typeNames;
        // Set for the first load; loadRecords reads activity.records again on every sectioned
        // load.
        this.records = this.activity.records;
        loadRecords(sortOrder, groupId, favoritesOnly, searchQuery);
        return view;
    }

    public final void reload() {
        // Passes null as the search, so this load ignores any query, while the searchQuery field
        // is left unchanged and still picks the empty-state text.
        loadRecords(this.sortOrder, this.groupId, this.favoritesOnly, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only from here on does onPostExecute apply results.
        this.attached = true;
    }

    private void clearRecords() {
        try {
            if ((this.adapter != null) && (this.sections != null) && (this.sections.size() > 0)) {
                // The count is read before clearing, because clearing first would report zero
                // removed sections to the adapter.
                int count = this.sections.size();
                this.sections.clear();
                this.adapter.notifySectionsRemoved(count);
                AllRecordAdapter localPasswordAdapter = this.adapter;
                if (localPasswordAdapter.typesById != null) {
                    // Also empties the adapter's typesById, so no entry from the removed sections
                    // remains.
                    localPasswordAdapter.typesById.clear();
                }
            }
        } catch (Exception exception) {
            // On any failure the adapter is told its whole data set changed, which forces a full
            // rebind in place of the removed-sections notice.
            exception.getMessage();
            LogUtil.logWarning();
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sorts the given list in place, newest first with null dates ahead of any date, then buckets
     * records by their MM/dd/yyyy text in the app locale. The list sorted is the task's own copy,
     * made in loadRecords.
     */
    private List<RecordParent> groupByDate(List<LocalRecord> records) {
        ArrayList result;
        if (records == null) {
            result = null;
        } else {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", BaroloApplication.getLocale());
            Collections.sort(records, new Comparator() {
                public final int compare(Object o1, Object o2) {
                    LocalRecord first = (LocalRecord) o1;
                    LocalRecord second = (LocalRecord) o2;
                    int order;
                    // The same reference, including both null, counts as equal; otherwise a null
                    // date sorts first and a later date comes before an earlier one.
                    if (first.getDate() == second.getDate()) {
                        order = 0;
                    } else if (first.getDate() == null) {
                        order = -1;
                    } else if (second.getDate() == null) {
                        order = 1;
                    } else {
                        order = second.getDate().compareTo(first.getDate());
                    }
                    return order;
                }
            });
            // Keys are date strings, parsed back so that buckets run from the newest day. A key
            // that fails to parse becomes null and sorts ahead of the parsed dates, and any two
            // unparseable keys compare equal and share one bucket.
            Map recordsByDate = new TreeMap(new Comparator() {
                public final int compare(Object o1, Object o2) {
                    String firstText = (String) o1;
                    String secondText = (String) o2;
                    Date firstDate = null;
                    Date secondDate = null;
                    try {
                        firstDate = dateFormat.parse(firstText);
                    } catch (ParseException ignored) {
                    }
                    try {
                        secondDate = dateFormat.parse(secondText);
                    } catch (ParseException ignored) {
                    }
                    int order;
                    if (firstDate == secondDate) {
                        order = 0;
                    } else if (firstDate == null) {
                        order = -1;
                    } else if (secondDate == null) {
                        order = 1;
                    } else {
                        // Reversed operands, so a later day's key comes before an earlier day's.
                        order = secondDate.compareTo(firstDate);
                    }
                    return order;
                }
            });
            result = new ArrayList<>();
            String currentDate;
            Iterator recordIterator = records.iterator();
            while (recordIterator.hasNext()) {
                LocalRecord record = (LocalRecord) recordIterator.next();
                // Records without a date go under the unassigned title.
                currentDate = record.getDate() == null ? getString(R.string.unassigned_str) : dateFormat.format(record.getDate());
                if (recordsByDate.containsKey(currentDate)) {
                    ((List) recordsByDate.get(currentDate)).add(record);
                } else {
                    List dateRecords = new ArrayList<>();
                    dateRecords.add(record);
                    recordsByDate.put(currentDate, dateRecords);
                }
            }
            Iterator entryIterator = recordsByDate.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                currentDate = (String) entry.getKey();
                List values = (List) entry.getValue();
                Collections.sort(values, new Comparator() {
                    public final int compare(Object o1, Object o2) {
                        int order;
                        LocalRecord first = (LocalRecord) o1;
                        LocalRecord second = (LocalRecord) o2;
                        // Within a day, later times come first; a null date compares equal to
                        // anything.
                        order = ((first.getDate() == null) || (second.getDate() == null)) ? 0 : second.getDate().compareTo(first.getDate());
                        return order;
                    }
                });
                result.add(new RecordParent(values, currentDate));
            }
        }
        return result;
    }

    /**
     * Buckets records by their type, not their group id, and titles each bucket from groupNames or
     * the unassigned string. Sections end up ordered by title, so the TreeMap's numeric order is
     * discarded; for example, types 2 and 5 named Zeta and Alpha come out as Alpha, then Zeta.
     */
    private List<RecordParent> groupByGroup(List<LocalRecord> records) {
        ArrayList result;
        if (records == null) {
            result = null;
        } else {
            Map recordsByType = new TreeMap();
            result = new ArrayList<>();
            Iterator recordIterator = records.iterator();
            while (recordIterator.hasNext()) {
                LocalRecord record = (LocalRecord) recordIterator.next();
                if (recordsByType.containsKey(record.getType())) {
                    ((List) recordsByType.get(record.getType())).add(record);
                } else {
                    List typeRecords = new ArrayList<>();
                    typeRecords.add(record);
                    recordsByType.put(record.getType(), typeRecords);
                }
            }
            Iterator entryIterator = recordsByType.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                int type = (Integer) entry.getKey();
                List values = (List) entry.getValue();
                Collections.sort(values, this.nameComparator);
                String typeName = getString(R.string.unassigned_str);
                if ((this.groupNames != null) && (this.groupNames.containsKey(type))) {
                    typeName = this.groupNames.get(type);
                }
                result.add(new RecordParent(values, typeName));
            }
            Collections.sort(result, new Comparator() {
                public final int compare(Object o1, Object o2) {
                    int order;
                    RecordParent first = (RecordParent) o1;
                    RecordParent second = (RecordParent) o2;
                    order = first.title.compareTo(second.title);
                    return order;
                }
            });
        }
        return result;
    }

    /**
     * Buckets records by the uppercased first character of their decrypted title, and records
     * whose title is null or empty get no section. Example: titles apple, avocado and Banana give
     * section A holding apple and avocado, then section B holding Banana.
     */
    private List<RecordParent> groupByName(List<LocalRecord> recordList) {
        List result;
        if (recordList == null) {
            result = null;
        } else {
            result = new ArrayList<>();
            Map recordsByLetter = new TreeMap<>();
            Iterator recordIterator = recordList.iterator();
            while (recordIterator.hasNext()) {
                LocalRecord record = (LocalRecord) recordIterator.next();
                String name = LocalRecord.RecordUtil.getTitle(LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(this.activity)));
                if ((name != null) && (!name.equals(""))) {
                    // The key is a single char, so letters, digits and symbols each get their own
                    // section, ordered by character code.
                    char firstLetter = name.toUpperCase().charAt(0);
                    if (recordsByLetter.containsKey(firstLetter)) {
                        ((List) recordsByLetter.get(firstLetter)).add(record);
                    } else {
                        List letterRecords = new ArrayList<>();
                        letterRecords.add(record);
                        recordsByLetter.put(firstLetter, letterRecords);
                    }
                }
            }
            Iterator entryIterator = recordsByLetter.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                Character letter = (Character) entry.getKey();
                List values = (List) entry.getValue();
                Collections.sort(values, this.nameComparator);
                result.add(new RecordParent(values, letter.toString()));
            }
            // Single-character titles sort in the same order as the TreeMap keys, so this keeps
            // that order.
            Collections.sort(result, new Comparator() {
                public final int compare(Object o1, Object o2) {
                    int order;
                    RecordParent first = (RecordParent) o1;
                    RecordParent second = (RecordParent) o2;
                    order = first.title.compareTo(second.title);
                    return order;
                }
            });
        }
        return result;
    }

    /**
     * Looks up a string resource by name in the app's package. getIdentifier returns 0 for a
     * missing name and getString then throws, so each empty_title_N and empty_body_N requested by
     * showEmptyState must exist.
     */
    private String getStringByName(String name) {
        String packageName = getActivity().getPackageName();
        return getString(getResources().getIdentifier(name, "string", packageName));
    }

    /**
     * Synchronized on the fragment. Tab 1 queries the repo directly and ignores sortOrder; other
     * tabs start a LoadRecordsTask. These arguments, not the fragment's fields, decide what is
     * loaded.
     */
    public final synchronized void loadRecords(Constants.SORT_ORDER sortOrder, int groupId, boolean favoritesOnly, final String searchQuery) {
        if (this.tabType == 1) {
            if (this.recordAdapter == null) {
                this.recordAdapter = new RecordAdapter(getActivity());
                this.allRecords = new ArrayList<>();
            }
            this.mRecordsList.setAdapter(this.recordAdapter);
            // The search filter is applied to the callback's list in place, so the tab count set
            // at the end is the count after search.
            this.repo.getAllRecentRecords(favoritesOnly, groupId, new ILocalRecordRepo.OnGetAllRecentRecordsCallback() {
                @Override
                public final void onGetAllRecentRecords(List<LocalRecord> result) {
                    if (result.size() > 0) {
                        hideEmptyState();
                        // Removes the records that fail the search from result itself, before they
                        // are copied into the adapter.
                        removeMatchingRecords(result, searchQuery);
                        allRecords.clear();
                        RecordAdapter localRecentPasswordAdapter = recordAdapter;
                        // Old rows are removed with one range notice, then each record is appended
                        // with its own insert notice.
                        int count = localRecentPasswordAdapter.getItemCount();
                        if (count > 0) {
                            localRecentPasswordAdapter.records.clear();
                            localRecentPasswordAdapter.notifyItemRangeRemoved(0, count);
                        }
                        Iterator recordIterator = result.iterator();
                        while (recordIterator.hasNext()) {
                            LocalRecord record = (LocalRecord) recordIterator.next();
                            localRecentPasswordAdapter.records.add(record);
                            localRecentPasswordAdapter.notifyItemInserted(localRecentPasswordAdapter.getItemCount() - 1);
                            allRecords.add(record);
                        }
                        // The search can remove every record, leaving the adapter empty even
                        // though the repo returned some.
                        if (recordAdapter.getItemCount() == 0) {
                            showEmptyState(tabType);
                        }
                    } else {
                        // An empty result clears the rows and allRecords and shows the empty
                        // state.
                        int count = recordAdapter.getItemCount();
                        recordAdapter.records.clear();
                        allRecords.clear();
                        recordAdapter.notifyItemRangeRemoved(0, count);
                        showEmptyState(tabType);
                    }
                    activity.setTabCount(tabType, Integer.toString(result.size()));
                }
            });
            return;
        } else {
            if (this.loadTask != null) {
                // cancel(false) lets a running task finish its background work, but a cancelled
                // task gets onCancelled rather than onPostExecute, so its sections are never
                // appended.
                this.loadTask.cancel(false);
            }
            this.records = this.activity.records;
            // The task filters and sorts this copy, so activity.records keeps its order and
            // contents.
            List recordsCopy = new ArrayList<>(this.records);
            if (this.adapter != null) {
                // Reuses the retained adapter; its old sections are removed before the new ones
                // arrive.
                clearRecords();
                this.mRecordsList.setAdapter(this.adapter);
            } else {
                // First sectioned load: the adapter is built over sections.
                this.sections = new ArrayList<>();
                this.adapter = new AllRecordAdapter(getActivity(), this.sections, this.tabType);
                this.mRecordsList.setAdapter(this.adapter);
            }
            if (recordsCopy.size() > 0) {
                LoadRecordsTask theTask = new LoadRecordsTask(recordsCopy, new OnLoadedListener() {
                    @Override
                    public final void onLoaded() {
                        // Runs after onPostExecute has appended the sections, so their saved
                        // collapse state is set before the adapter is told about them.
                        syncSectionPrefs();
                        if (sections.size() > 0) {
                            hideEmptyState();
                            adapter.notifySectionsInserted(sections.size());
                        } else {
                            showEmptyState(tabType);
                        }
                        // Replaced on every load. The a callback saves the section at position as
                        // expanded and b saves it as collapsed, both by title; a position outside
                        // sections is only logged.
                        adapter.expandCollapseListener = new b_2.a_2() {
                            public final void a(int position) {
                                d_2.a("MainSectionCollapseExpand");
                                try {
                                    RecordParent chapterInfo = (RecordParent) sections.get(position);
                                    setSectionExpanded(chapterInfo.title, true);
                                } catch (Exception exception) {
                                    String tag = TAG;
                                    exception.getMessage();
                                    LogUtil.logWarning();
                                }
                            }

                            public final void b(int position) {
                                d_2.a("MainSectionCollapseExpand");
                                try {
                                    RecordParent chapterInfo = (RecordParent) sections.get(position);
                                    setSectionExpanded(chapterInfo.title, false);
                                } catch (Exception exception) {
                                    String tag = TAG;
                                    exception.getMessage();
                                    LogUtil.logWarning();
                                }
                            }
                        };
                        // Only tab 0 refreshes the activity's collapse controls after a load.
                        if (tabType == 0) {
                            updateExpandState();
                        }
                    }
                });

                // The filters are set on the task after construction and before executeOnExecutor,
                // because loadInBackground reads them.
                theTask.favoritesOnly = favoritesOnly;
                theTask.groupFilter = groupId;
                theTask.sortOrder = sortOrder;
                theTask.searchQuery = searchQuery;
                this.loadTask = theTask;
                // SERIAL_EXECUTOR runs tasks one at a time in the order submitted, so a new load
                // waits until an earlier background run ends.
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                // With nothing to load, no task starts; a cancelled one's sort, group filter and progress are reset here.
                this.activity.enableSortAndGroupFilter();
                hideProgress();
                showEmptyState(this.tabType);
                activity.setTabCount(tabType, "0");
            }
        }
    }

    /**
     * Picks text and icon from the fragment's fields in this priority: favorites, then a non-null
     * searchQuery, then a group filter, then the tab number. Example: with favoritesOnly true and
     * a query set, the favorites message is shown.
     */
    private void showEmptyState(int tab) {
        int noIcon = -1;
        int iconRes;
        String title;
        String body;
        emptyContainer.setVisibility(View.VISIBLE);
        if (favoritesOnly) {
            iconRes = R.drawable.empty_favorites;
            title = getString(R.string.no_items);
            body = getString(R.string.empty_body_favorite);
        } else if (searchQuery != null) {
            iconRes = R.drawable.empty_search;
            title = getString(R.string.no_items);
            body = getString(R.string.empty_body_search);
        } else if (groupId != 0) {
            iconRes = R.drawable.empty_catchall;
            title = getString(R.string.no_items);
            body = getString(R.string.empty_body_catchall);
        } else {
            // Per-tab texts are looked up by name; tab 2, for example, reads empty_title_2 and
            // empty_body_2.
            title = getStringByName("empty_title_" + tab);
            body = getStringByName("empty_body_" + tab);
            // Stays -1 for tabs outside 0 to 4, which leaves the current icon in place.
            iconRes = noIcon;
            switch (tab) {
                default:
                    break;
                case 0:
                    iconRes = R.drawable.empty_all_icon;
                    // Sectioned tabs also drop any sections still in the adapter; tab 1 uses
                    // recordAdapter and is left as it is.
                    clearRecords();
                    break;
                case 1:
                    iconRes = R.drawable.empty_recent_icon;
                    break;
                case 2:
                    iconRes = R.drawable.empty_logins_icon;
                    clearRecords();
                    break;
                case 3:
                    iconRes = R.drawable.empty_cc_icon;
                    clearRecords();
                    break;
                case 4:
                    iconRes = R.drawable.empty_notes_icon;
                    clearRecords();
                    break;
            }
        }

        if (iconRes != -1) {
            emptyIcon.setImageResource(iconRes);
        }
        if (title != null) {
            emptyTitle.setText(title);
        }
        if (body != null) {
            emptyBody.setText(body);
        }
    }

    final void hideEmptyState() {
        this.emptyContainer.setVisibility(View.GONE);
    }

    /**
     * Tab 1 filters allRecords in memory without calling the repo; other tabs store the query and
     * reload through LoadRecordsTask.
     */
    public final void search(String query) {
        List matches;
        if (this.tabType == 1) {
            // A null or empty query restores allRecords unfiltered.
            if ((query != null) && (!query.equals(""))) {
                String key = Util.getHeuristicsPrefix(this.activity);
                query = query.toLowerCase();
                matches = new ArrayList<>();
                if ((this.allRecords != null) && (this.allRecords.size() > 0)) {
                    for (LocalRecord localRecord : this.allRecords) {
                        // Records without search text never match.
                        if (localRecord.getEncryptedSearchText() == null) {
                            continue;
                        }
                        // The encrypted text's bytes are decrypted with the key from
                        // Util.getHeuristicsPrefix. A match is a case-insensitive substring, and a
                        // record whose decrypted text is empty is skipped.
                        String searchText = new String(AES256Native.decrypt(localRecord.getEncryptedSearchText().getBytes(), key));
                        if ((!searchText.equals("")) && (searchText.toLowerCase().contains(query))) {
                            matches.add(localRecord);
                        }
                    }
                }
            } else {
                matches = this.allRecords;
            }
            this.recordAdapter.updateRecords(matches);
            this.activity.setTabCount(this.tabType, "" + matches.size());
            if (matches.size() == 0) {
                showEmptyState(this.tabType);
            } else {
                hideEmptyState();
            }
            // Returns to the top, since the list length has just changed.
            this.mRecordsList.scrollToPosition(0);
        } else {
            // Stored first so that showEmptyState picks the search message if nothing matches.
            this.searchQuery = query;
            loadRecords(sortOrder, groupId, favoritesOnly, searchQuery);
        }
    }

    @Override
    public void onRefresh() {

    }


    /**
     * Keeps viewStatePrefs in step with the expand state, and a null title applies to all
     * sections. Expanding removes the key and collapsing stores false, so the key count is the
     * number of collapsed sections.
     */
    public final void setSectionExpanded(String sectionTitle, boolean setExpanded) {
        SharedPreferences.Editor editor;
        Iterator sectionIterator;
        if (sectionTitle == null) {
            if (setExpanded) {
                // Expanding all clears every key; neither null-title branch reports to the
                // activity.
                this.viewStatePrefs.edit().clear().apply();
            } else {
                // Collapsing all writes false for each current title, with one apply per title.
                sectionIterator = this.sections.iterator();
                while (sectionIterator.hasNext()) {
                    RecordParent localChapterInfo = (RecordParent) sectionIterator.next();
                    editor = this.viewStatePrefs.edit();
                    editor.putBoolean(localChapterInfo.title, false).apply();
                }
            }
        } else if (setExpanded) {
            this.viewStatePrefs.edit().remove(sectionTitle).apply();
            // Example: 3 collapsed sections hold 3 keys; expanding one leaves 2, which differs
            // from 3, so the activity gets true.
            if (this.viewStatePrefs.getAll().size() != this.sections.size()) {
                this.activity.updateCollapseTitle(true);
            }
        } else {
            editor = this.viewStatePrefs.edit();
            editor.putBoolean(sectionTitle, false).apply();
            // Collapsing the last expanded section makes the key count equal the section count,
            // and the activity gets false.
            if (this.viewStatePrefs.getAll().size() == this.sections.size()) {
                this.activity.updateCollapseTitle(false);
            }
        }
    }

    /**
     * Does nothing for tab 1, which has no preferences. With no sections the collapse control is
     * disabled; otherwise it is enabled and given whether the key count differs from the section
     * count.
     */
    public final void updateExpandState() {
        if (this.viewStatePrefs != null) {
            if ((this.sections == null) || (this.sections.size() == 0)) {
                this.activity.setCollapseEnabled(false);
            } else {
                this.activity.setCollapseEnabled(true);
                this.activity.updateCollapseTitle(this.viewStatePrefs.getAll().size() != this.sections.size());
            }
        }
    }

    /**
     * Removes from recordList itself every record whose decrypted search text does not contain the
     * query, case-insensitively, and every record with null or empty search text. A null query
     * leaves the list untouched; an empty query keeps every record that has search text, since any
     * string contains it.
     */
    private void removeMatchingRecords(List<LocalRecord> recordList, String searchQuery) {
        if ((recordList != null) && (searchQuery != null)) {
            String key = Util.getHeuristicsPrefix(this.activity);
            searchQuery = searchQuery.toLowerCase();

            // Matches are collected first and removed afterwards, because removing from the list
            // during this iteration would throw ConcurrentModificationException.
            List toRemove = new ArrayList();
            Iterator recordIterator = recordList.iterator();
            while (recordIterator.hasNext()) {
                LocalRecord record = (LocalRecord) recordIterator.next();

                String searchText = record.getEncryptedSearchText();

                if ((searchText != null) && (!searchText.equals(""))) {
                    searchText = new String(AES256Native.decrypt(record.getEncryptedSearchText().getBytes(), key));
                    if (!searchText.toLowerCase().contains(searchQuery)) {
                        toRemove.add(record);
                    }
                } else {
                    toRemove.add(record);
                }
            }

            recordList.removeAll(toRemove);
        }
    }

    interface OnLoadedListener {
        void onLoaded();
    }

    /**
     * Holds one load. The constructor takes the copied records and the listener, and loadRecords
     * sets the filters. onPreExecute locks the activity's sort and group filter and schedules
     * progress. loadInBackground builds the sections, and onPostExecute applies them on the main
     * thread.
     */
    private final class LoadRecordsTask
            extends AsyncTask {
        TabFragment.OnLoadedListener listener;
        boolean favoritesOnly = false;
        int groupFilter = 0;
        String searchQuery = null;
        Constants.SORT_ORDER sortOrder = Constants.SORT_ORDER.NAME;
        /**
         * Replaced by each filter step, so after the run its size is the number of records left
         * after all filters and the search.
         */
        List<LocalRecord> records;
        /**
         * Null until loadInBackground succeeds, and still null after an exception.
         */
        List loadedSections = null;

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadInBackground();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skipped entirely after onDestroy, or before onActivityCreated.
            if (TabFragment.this.attached) {
                TabFragment.this.activity.enableSortAndGroupFilter();
                if (TabFragment.this.getActivity() != null) {
                    try {
                        if (this.loadedSections != null) {
                            TabFragment.this.sections.addAll(this.loadedSections);
                        }
                        // Counts the filtered records, from the same list the sections were built
                        // from.
                        TabFragment.this.activity.setTabCount(TabFragment.this.tabType, Integer.toString(this.records.size()));
                        if (this.listener != null) {
                            this.listener.onLoaded();
                        }
                        TabFragment.this.hideProgress();
                        // Cleared so that the next loadRecords has no task to cancel.
                        TabFragment.this.loadTask = null;
                    } catch (Exception exception) {
                        TabFragment.this.loadTask = null;
                        String tag = TAG;
                        LogUtil.logError();
                    }
                }
            }
        }

        LoadRecordsTask(List<LocalRecord> recordList, OnLoadedListener listener) {
            this.listener = listener;
            this.records = recordList;
        }

        @Override
        protected final void onPreExecute() {
            TabFragment.this.activity.disableSortAndGroupFilter();
            // Progress appears only if the load outlasts 500 ms; hideProgress cancels the post
            // otherwise.
            TabFragment.this.handler.postDelayed(TabFragment.this.showProgressRunnable, 500L);
            // Every load starts with all sections expanded; the saved collapse state is applied
            // later in onLoaded.
            TabFragment.this.expandSections = true;
        }

        /**
         * Filters in the order type, favorites, group, search, then groups the result. An
         * exception is logged and no sections are added.
         */
        private Void loadInBackground() {
            try {
                // Each step works on the task's own list, and a step that builds a new list passes
                // it to the next step.
                this.records = filterByType(this.records, typeIdForTab(tabType));
                this.records = filterFavorites(this.records, this.favoritesOnly);
                this.records = filterByGroup(this.records, this.groupFilter);
                removeMatchingRecords(this.records, this.searchQuery);
                // Kept here and appended to the list shared with the adapter in onPostExecute, on
                // the main thread. The adapter is notified only there.
                this.loadedSections = sortRecords(this.sortOrder, this.records);
            } catch (Exception exception) {
                String tag = TAG;
                new StringBuilder().append(TabFragment.this.tabType);
                LogUtil.logError();
                tag = TAG;
                exception.getMessage();
                LogUtil.logError();
                exception.printStackTrace();
            }
            return null;
        }
    }
}
