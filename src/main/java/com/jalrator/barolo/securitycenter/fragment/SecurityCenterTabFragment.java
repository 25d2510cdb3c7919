/*
 * Shows one tab of a security center that lists the records whose passwords are weak, shared, or
 * old, depending on the tab type passed in the arguments. loadRecords runs when the fragment
 * resumes, when the sync broadcast arrives, and when request 135 returns OK. It starts a progress
 * bar that fills in halving steps, then builds a calculator and a renderer for the current tab and
 * hands both, with the activity's records, to a SecurityAdapterRunnable started on a new thread.
 * Each calculator decrypts the records, picks out their password fields, and groups the records in
 * a TreeMap, with ignored records gathered in an "Ignored" group; it then turns the groups into
 * sorted RecordParent lists with counts. Each renderer moves to the UI thread to install a new
 * adapter, report the count to the activity, show or hide the empty message, and stop the progress
 * bar.
 */
package com.jalrator.barolo.securitycenter.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.model.RecordParent;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.securitycenter.SecurityAdapterRunnable;
import com.jalrator.barolo.securitycenter.SecurityCenterActivity;
import com.jalrator.barolo.securitycenter.adapter.SecurityMessageAdapter;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One tab of the security center. Create it through newInstance, because onCreateView reads
 * TAB_TYPE and ISSUE_COUNT from getArguments() without a null check. The host activity must be a
 * SecurityCenterActivity, since onCreateView casts getActivity() to that type.
 */
public class SecurityCenterTabFragment extends Fragment {
    /**
     * Activity
     */
    SecurityCenterActivity securityActivity;
    /**
     * Tab type.
     */
    int tabType;
    final String logTag = SecurityCenterTabFragment.class.getSimpleName();
    /**
     * Replaced by a new adapter on every render. showEmptyMessage clears the parent list of
     * whichever adapter is current.
     */
    SecurityMessageAdapter messageAdapter;
    /**
     * The four views below are bound by ButterKnife in onCreateView and stay null until then.
     */
    @BindView(R.id.empty_container)
    LinearLayout emptyContainer;
    @BindView(R.id.empty_body)
    AppCompatTextView emptyBody;
    @BindView(R.id.security_tab_records)
    RecyclerView mRecordsView;
    @BindView(R.id.process_loading)
    ProgressBar mProgress;

    /**
     * Created in onCreateView. The calculators use it to fetch each record's type definition,
     * which tells them which typed fields hold passwords.
     */
    LocalTypeRepo localTypeRepo;

    /**
     * Count taken from the arguments and reported to the activity before any calculation, so the
     * tab shows a number while the real count is computed.
     */
    private int issueCount = 0;

    //region Progress
    public final void stopProgress() {
        // Removing the pending callback ends the ticker, which would otherwise repost itself every
        // 500 ms for as long as the view exists.
        mProgress.removeCallbacks(progressTicker);
        mProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the bar in halving steps. The step number is kept in the bar's tag, starting at 1, and
     * each tick adds max / 2^step. With a max of 100 the ticks add 50, 25, 12, 6, 3 and 1 (each
     * cast down to an int) and then 0, so the bar stops near 97 and never reaches the end until
     * stopProgress hides it.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            // The cast needs the Integer tag that loadRecords sets, so the ticker must not be
            // posted before setTag has run.
            final int step = (Integer)mProgress.getTag();
            final int increment = (int)(mProgress.getMax() / Math.pow(2, step));
            mProgress.setProgress(mProgress.getProgress() + increment);

            // The tag is advanced after the progress is applied, so the next tick adds half of
            // this tick's amount.
            mProgress.setTag(step + 1);
            // check again in 1/2 second
            mProgress.postDelayed(progressTicker, 500);
        }
    };
    //endregion

    String[] strengthTitles;
    /**
     * zxcvbn meter, shared by every weak-password calculation. Its scores run from 0 to 4.
     */
    final Zxcvbn strengthMeter = new Zxcvbn();

    /**
     * Registered with the activity in onCreateView and unregistered in onDestroyView, so it only
     * recalculates while this fragment has a view.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalrator.barolo.action.SECURITY_CENTER_SYNC")) {
                loadRecords();
            }
        }
    };
    /**
     * These four labels are loaded from resources in onCreateView. getAgeLabel returns one of
     * them, and the old-password calculator uses the label text itself as a group key.
     */
    String threeMonthLabel;
    String sixMonthLabel;
    String nineMonthLabel;
    String currentLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance is kept across configuration changes, but the view is still
        // rebuilt each time. That is why binding, receiver registration and the label lookups all
        // happen here and not in onCreate.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.security_center_content, container, false);
        ButterKnife.bind(this, v);
        localTypeRepo = new LocalTypeRepo();
        Bundle bundle = getArguments();
        // 0 selects weak passwords, 1 duplicates, and 2 old passwords. loadRecords starts no
        // calculation for any other value.
        tabType = bundle.getInt("TAB_TYPE");
        issueCount = bundle.getInt("ISSUE_COUNT");

        securityActivity = (SecurityCenterActivity)getActivity();
        // false is passed for the third argument because no ignored records are known until a
        // calculation finishes.
        securityActivity.updateCategoryCount(tabType, issueCount, false);
        // This registration pairs with the unregister in onDestroyView. Because both follow the
        // view lifecycle, a rebuilt view registers again only after the old registration was
        // removed.
        securityActivity.registerReceiver(syncReceiver, new IntentFilter("com.jalrator.barolo.action.SECURITY_CENTER_SYNC"));

        // Indexed by zxcvbn score when weak groups are titled. Only scores 0 to 2 are used, so the
        // array needs at least three entries.
        strengthTitles = getResources().getStringArray(R.array.password_strength_titles);
        threeMonthLabel = getString(R.string.THREE_MONTH_LABEL);
        sixMonthLabel = getString(R.string.SIX_MONTH_LABEL);
        nineMonthLabel = getString(R.string.NINE_MONTH_LABEL);
        currentLabel = getString(R.string.CURRENT_LABEL);

        // Vertical list, not reversed.
        LinearLayoutManager    recordLayoutManager = new LinearLayoutManager(securityActivity, LinearLayoutManager.VERTICAL, false);
        // Items scale in from below over 200 ms when the adapter adds them.
        RecyclerView.ItemAnimator securityAnim = Util.createAnimator(Constants.ANIMATOR_TYPES.SCALE_IN_UP, 200L);

        mRecordsView.setItemAnimator(securityAnim);
        mRecordsView.setLayoutManager(recordLayoutManager);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a full recalculation every time the tab comes back to the foreground.
        loadRecords();
    }

    @Override
    public void onDestroyView() {
        if (syncReceiver != null) {
            // Unregisters from the same activity that securityActivity refers to, since both come
            // from getActivity().
            getActivity().unregisterReceiver(syncReceiver);
        }
        super.onDestroyView();
    }

    final void hideEmptyContainer()
    {
        emptyContainer.setVisibility(View.GONE);
    }

    private void loadRecords() {
        SecurityAdapterRunnable securityAdapterRunnable, securityAdapterRunnable2;

        // Start up the progress drawable
        mProgress.setTag(1);
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
        mProgress.postDelayed(progressTicker, 500);

        // Each branch pairs a calculator, which groups records and counts issues, with a renderer
        // that shows the result. The pair is run through a SecurityAdapterRunnable on a freshly
        // started thread.
        switch (tabType) {
            case 0:
                // weak passwords: a zxcvbn score of 2 or less
                SecurityAdapterRunnable.SecurityCalculator weakCalculator = new SecurityAdapterRunnable.SecurityCalculator() {
                    // Groups the records by the zxcvbn score of each password field with a score
                    // of 2 or less. Ignored records go to one "Ignored" group whatever their
                    // score. weakCount and ignoredCount go up once per weak field, not once per
                    // record, so a record with two weak passwords counts 2 but appears once in its
                    // group.
                    @Override
                    public final SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult calculate(List<LocalRecord> unsortedRecords) {
                        // Keyed by the password text, so a password reused across records is
                        // measured only once per calculation. The cache is cleared at the end.
                        Map<String, Strength> strengthCache = new HashMap<>();
                        // Keys are the scores as strings ("0", "1", "2") plus "Ignored". The final
                        // order comes from sortParents, not from this map.
                        TreeMap<String, List<LocalRecord>> sortedRecords = new TreeMap<>();
                        boolean weakIgnored = false;

                        int weakCount = 0;
                        int ignoredCount = 0;

                        for (LocalRecord record: unsortedRecords) {
                            //get password fields of the record type
                            LocalType type = localTypeRepo.fetchType(record.getTypeId());

                            // A record whose type can't be found is skipped entirely, including
                            // its custom fields.
                            if (type != null) {
                                List<TypeField> typeFields = type.getTypeFields();

                                // Each record is decrypted once, and both its typed fields and its
                                // custom fields are parsed from the same decrypted text.
                                String decrypted = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),
                                        Util.getHeuristicsPrefix(securityActivity));

                                List<RecordField> fields = LocalRecord.RecordUtil.parseRecordFields(decrypted);
                                List<CustomRecordField> customFields = LocalRecord.RecordUtil.parseCustomFields(decrypted);

                                for (RecordField field : fields) {
                                    for (TypeField tf : typeFields) {
                                        // A typed field counts as a password when the type field
                                        // with the same fieldId is of the Password type and the
                                        // field holds a non-empty value.
                                        if (tf.fieldId == field.fieldId && tf.type == Constants.FIELD_TYPE.Password.value
                                                && field.value != null && field.value.length() > 0) {

                                            Strength strength;

                                            if (strengthCache.containsKey(field.value)) {
                                                strength = strengthCache.get(field.value);
                                            } else {
                                                // If measuring fails, the error is logged and
                                                // continue moves on to the next type field, so that
                                                // password is simply not counted.
                                                try {
                                                    strength = strengthMeter.measure(field.value);
                                                    strengthCache.put(field.value, strength);
                                                } catch (Exception e) {
                                                    LogUtil.logVerbose(e.getMessage());
                                                    continue;
                                                }
                                            }

                                            int score = strength.getScore();
                                            // Scores 3 and 4 are treated as strong and are not
                                            // listed. For example, a password scoring 1 lands in
                                            // group "1", which is later titled strengthTitles[1].
                                            if (score <= 2) {
                                                weakCount++;

                                                // An ignored record still adds to weakCount, and it
                                                // is counted again in ignoredCount, which the
                                                // renderer later subtracts.
                                                if (record.isIgnored()){
                                                    ignoredCount++;
                                                    weakIgnored = true;

                                                    if (sortedRecords.containsKey("Ignored")) {
                                                        List<LocalRecord> ignored = sortedRecords.get("Ignored");
                                                        // The contains check keeps a record from being
                                                        // listed twice when it has more than one weak
                                                        // password field.
                                                        if (!ignored.contains(record)) {
                                                            ignored.add(record);
                                                        }
                                                    } else {
                                                        List<LocalRecord> ignored = new ArrayList<>();
                                                        ignored.add(record);
                                                        sortedRecords.put("Ignored", ignored);
                                                    }
                                                } else if (sortedRecords.containsKey(Integer.toString(score))) {
                                                    List<LocalRecord> group = sortedRecords.get(Integer.toString(score));
                                                    if (!group.contains(record)) {
                                                        group.add(record);
                                                    }
                                                } else {
                                                    List<LocalRecord> group = new ArrayList<>();
                                                    group.add(record);
                                                    sortedRecords.put(Integer.toString(score), group);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Custom fields carry their own type, so no type definition is
                                // consulted for them. A failed measurement here skips to the next
                                // custom field.
                                for (CustomRecordField field : customFields) {
                                    if (field.type == Constants.FIELD_TYPE.Password.value
                                            && field.value != null && field.value.length() > 0) {

                                        Strength strength;

                                        if (strengthCache.containsKey(field.value)) {
                                            strength = strengthCache.get(field.value);
                                        } else {
                                            try {
                                                strength = strengthMeter.measure(field.value);
                                                strengthCache.put(field.value, strength);
                                            } catch (Exception e) {
                                                LogUtil.logVerbose(e.getMessage());
                                                continue;
                                            }
                                        }

                                        int score = strength.getScore();
                                        if (score <= 2) {
                                            weakCount++;

                                            if (record.isIgnored()){
                                                ignoredCount++;
                                                weakIgnored = true;

                                                if (sortedRecords.containsKey("Ignored")) {
                                                    List<LocalRecord> ignored = sortedRecords.get("Ignored");
                                                    if (!ignored.contains(record)) {
                                                        ignored.add(record);
                                                    }
                                                } else {
                                                    List<LocalRecord> ignored = new ArrayList<>();
                                                    ignored.add(record);
                                                    sortedRecords.put("Ignored", ignored);
                                                }
                                            } else if (sortedRecords.containsKey(Integer.toString(score))) {
                                                List<LocalRecord> group = sortedRecords.get(Integer.toString(score));
                                                if (!group.contains(record)) {
                                                    group.add(record);
                                                }
                                            } else {
                                                List<LocalRecord> group = new ArrayList<>();
                                                group.add(record);
                                                sortedRecords.put(Integer.toString(score), group);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        strengthCache.clear();
                        // When no weak password is found, the result stays empty: a count of 0, no
                        // items, and no Ignored group, so the renderer shows the empty message.
                        SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult result = createEmptyResult();
                        if (sortedRecords.size() > 0) {
                            List<RecordParent> parents = new ArrayList<>();
                            for (Map.Entry<String, List<LocalRecord>> entry : sortedRecords.entrySet()) {
                                String key = entry.getKey();
                                // The Ignored group keeps Integer.MAX_VALUE as its sortOrder. A
                                // score group takes its score, which sortParents reaches through
                                // RecordParent.compareWith.
                                int order = Integer.MAX_VALUE;
                                // score keys are shown with their strength title
                                if (!key.equals("Ignored")) {
                                    // Turns the key back into the score and swaps it for its
                                    // title. For example, key "2" with three records becomes
                                    // strengthTitles[2] followed by " (3)".
                                    order = Integer.parseInt(key);
                                    key = strengthTitles[order];
                                }
                                List<LocalRecord> value = entry.getValue();
                                sortRecords(value);
                                RecordParent parent = new RecordParent(value, key + " (" + value.size() + ")");
                                parent.sortOrder = order;
                                if (key.equals("Ignored")) {
                                    parent.ignoredGroup = true;
                                }
                                parents.add(parent);
                            }
                            // When no weak record is ignored, an empty Ignored group is still
                            // added. Its title has no count.
                            if (!weakIgnored) {
                                RecordParent parent = new RecordParent(new ArrayList<>(), "Ignored");
                                parent.sortOrder = Integer.MAX_VALUE;
                                parent.ignoredGroup = true;
                                parents.add(parent);
                            }
                            sortParents(parents);
                            result.ignoredCount = ignoredCount;
                            result.hasIgnored = weakIgnored;
                            result.items = parents;
                            // issueCount here includes the ignored fields. The renderer subtracts
                            // ignoredCount before reporting.
                            result.issueCount = weakCount;
                        }
                        return result;
                    }
                };
                SecurityAdapterRunnable.SecurityItemsRender weakRenderer = new SecurityAdapterRunnable.SecurityItemsRender() {
                    @Override
                    public final void render(final SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult result) {
                        // render may be called off the main thread, and Android views may only be
                        // changed on the main thread, so all view work is posted there.
                        securityActivity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                messageAdapter = new SecurityMessageAdapter(securityActivity, SecurityCenterTabFragment.this,
                                        mRecordsView, result.items);
                                mRecordsView.setAdapter(messageAdapter);
                                messageAdapter.notifyDataSetChanged();
                                // Reports only the non-ignored weak fields. For example, 5 weak
                                // fields with 2 of them ignored shows 3.
                                securityActivity.updateCategoryCount(0, result.issueCount - result.ignoredCount, result.hasIgnored);
                                // The empty message depends on the count that still includes
                                // ignored fields, so a tab whose only weak passwords are ignored
                                // still shows its list.
                                if (result.issueCount == 0) {
                                    showEmptyMessage();
                                } else {
                                    hideEmptyContainer();
                                }
                                stopProgress();
                            }
                        });
                    }
                };

                securityAdapterRunnable = new SecurityAdapterRunnable(securityActivity.records,
                        weakCalculator, weakRenderer);

                // A new thread is started on every load. A load that overlaps an earlier one will
                // also render its own result.
                new Thread(securityAdapterRunnable).start();
                break;
            case 1:
                // duplicate passwords: records grouped by the shared password
                SecurityAdapterRunnable.SecurityCalculator duplicateCalculator = new SecurityAdapterRunnable.SecurityCalculator() {
                    @Override
                    public final SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult calculate(List<LocalRecord> unsortedRecords) {
                        // Keyed by the plain password text, so records that share a password,
                        // whether in a typed field or a custom field, end up in the same group.
                        TreeMap<String, List<LocalRecord>> sortedRecords = new TreeMap<>();

                        int ignoredCount = 0;
                        int duplicateCount = 0;

                        for (LocalRecord record: unsortedRecords) {
                            LocalType type = localTypeRepo.fetchType(record.getTypeId());

                            // Records whose type can't be fetched are left out of the duplicate
                            // check altogether.
                            if (type != null) {
                                List<TypeField> typeFields = type.getTypeFields();

                                String decrypted = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),
                                        Util.getHeuristicsPrefix(securityActivity));

                                List<RecordField> fields = LocalRecord.RecordUtil.parseRecordFields(decrypted);
                                List<CustomRecordField> customFields = LocalRecord.RecordUtil.parseCustomFields(decrypted);

                                for (RecordField field : fields) {
                                    for (TypeField tf : typeFields) {
                                        if (field.fieldId == tf.fieldId && tf.type == Constants.FIELD_TYPE.Password.value
                                                && field.value != null && field.value.length() > 0) {
                                            String password = field.value;
                                            if (sortedRecords.containsKey(password)) {
                                                List<LocalRecord> group = sortedRecords.get(password);
                                                if (!group.contains(record)) {
                                                    group.add(record);
                                                    // Counts every record that joins after the first;
                                                    // a second password field in the same record adds
                                                    // nothing.
                                                    duplicateCount++;
                                                }
                                            } else {
                                                // The first record seen with a password starts its
                                                // group and is not counted until the grouping step
                                                // below.
                                                List<LocalRecord> group = new ArrayList<>();
                                                group.add(record);
                                                sortedRecords.put(password, group);
                                            }
                                        }
                                    }
                                }

                                // Custom password fields feed the same map as typed fields, so a
                                // custom password equal to another record's typed password counts
                                // as a duplicate.
                                for (CustomRecordField field : customFields) {
                                    if (field.type == Constants.FIELD_TYPE.Password.value
                                            && field.value != null && field.value.length() > 0) {
                                        String password = field.value;
                                        if (sortedRecords.containsKey(password)) {
                                            List<LocalRecord> group = sortedRecords.get(password);
                                            if (!group.contains(record)) {
                                                group.add(record);
                                                duplicateCount++;
                                            }
                                        } else {
                                            List<LocalRecord> group = new ArrayList<>();
                                            group.add(record);
                                            sortedRecords.put(password, group);
                                        }
                                    }
                                }
                            }
                        }

                        SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult result = createEmptyResult();
                        if (sortedRecords.size() > 0) {
                            // Unlike the other tabs, ignored records are pulled out only after
                            // grouping, and only from groups that really hold duplicates. The
                            // Ignored group is created the first time one is found.
                            RecordParent ignoredParent = null;
                            List<RecordParent> parents = new ArrayList<>();
                            boolean duplicateIgnored = false;
                            for (Map.Entry<String, List<LocalRecord>> entry : sortedRecords.entrySet()) {
                                String key = entry.getKey();
                                List<LocalRecord> value = entry.getValue();
                                List<LocalRecord> visibleRecords = new ArrayList<>();
                                // A group holding a single record has nothing in common with any
                                // other record and is dropped without a parent.
                                if (value.size() > 1) {
                                    // The scan above added one for every further record holding a
                                    // password it had already seen, so this extra one counts the first
                                    // occurrence. For example, one password held by three records
                                    // adds 2 during the scan and 1 here, giving 3.
                                    duplicateCount++;
                                    for (LocalRecord record : value) {
                                        if (!record.isIgnored()) {
                                            visibleRecords.add(record);
                                            continue;
                                        }
                                        // an ignored record no longer counts toward this group
                                        duplicateCount--;
                                        // The group gets Integer.MAX_VALUE as its sortOrder and
                                        // the ignoredGroup flag, matching the empty Ignored group
                                        // built below.
                                        if (ignoredParent == null) {
                                            ignoredParent = new RecordParent(new ArrayList<>(), "Ignored");
                                            ignoredParent.sortOrder = Integer.MAX_VALUE;
                                            ignoredParent.ignoredGroup = true;
                                        }
                                        // A record ignored in two password groups is listed and
                                        // counted only once here. duplicateCount, however, was
                                        // reduced once for each group it was in.
                                        if (!ignoredParent.records.contains(record)) {
                                            ignoredParent.records.add(record);
                                            ignoredCount++;
                                        }
                                        duplicateIgnored = true;
                                    }
                                    sortRecords(visibleRecords);
                                    // The parent is titled with the shared password and its count
                                    // of non-ignored records. It is still added when every record
                                    // in the group is ignored, with a count of 0.
                                    parents.add(new RecordParent(visibleRecords, key + " (" + visibleRecords.size() + ")"));
                                }
                            }
                            if (ignoredParent != null) {
                                // The title is set only after all groups have been scanned, when
                                // the final size is known.
                                ignoredParent.title = "Ignored (" + ignoredParent.records.size() + ")";
                                parents.add(ignoredParent);
                            } else {
                                RecordParent emptyIgnored = new RecordParent(new ArrayList<>(), "Ignored");
                                emptyIgnored.sortOrder = Integer.MAX_VALUE;
                                emptyIgnored.ignoredGroup = true;
                                parents.add(emptyIgnored);
                            }
                            sortParents(parents);
                            result.ignoredCount = ignoredCount;
                            result.hasIgnored = duplicateIgnored;
                            result.items = parents;
                            // duplicateCount already excludes ignored records. For example, one
                            // password held by three records, one of them ignored, gives 2 + 1 − 1
                            // = 2, with two records in the visible group and one in Ignored.
                            result.issueCount = duplicateCount;
                        }
                        return result;
                    }
                };
                SecurityAdapterRunnable.SecurityItemsRender duplicateRenderer = new SecurityAdapterRunnable.SecurityItemsRender() {
                    @Override
                    public final void render(final SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult result) {
                        securityActivity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                messageAdapter = new SecurityMessageAdapter(securityActivity, SecurityCenterTabFragment.this,
                                        mRecordsView, result.items);
                                mRecordsView.setAdapter(messageAdapter);
                                messageAdapter.notifyDataSetChanged();
                                // Unlike the other tabs, issueCount is passed without subtracting,
                                // because ignored records were already taken off during the
                                // calculation.
                                securityActivity.updateCategoryCount(1, result.issueCount, result.hasIgnored);
                                // The empty message also checks ignoredCount, because here
                                // issueCount can be 0 while ignored duplicates still need to be
                                // listed.
                                if (result.issueCount == 0 && result.ignoredCount == 0) {
                                    showEmptyMessage();
                                } else {
                                    hideEmptyContainer();
                                }
                                stopProgress();
                            }
                        });
                    }
                };
                securityAdapterRunnable2 = new SecurityAdapterRunnable(securityActivity.records,
                        duplicateCalculator, duplicateRenderer);
                new Thread(securityAdapterRunnable2).start();
                break;
            case 2:
                // old passwords: records grouped by the age of the password
                SecurityAdapterRunnable.SecurityCalculator oldCalculator = new SecurityAdapterRunnable.SecurityCalculator() {
                    @Override
                    public final SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult calculate(List<LocalRecord> unsortedRecords) {
                        // Keys are the age labels plus "Ignored". A password changed within 90
                        // days gets currentLabel and is not stored.
                        TreeMap<String, List<LocalRecord>> sortedRecords = new TreeMap<>();
                        boolean oldIgnored = false;

                        int ignoredCount = 0;
                        int oldCount = 0;

                        for (LocalRecord record: unsortedRecords) {
                            // A record without a password-changed date is never decrypted and
                            // never counts as old.
                            Date date = record.getPasswordChangedDate();
                            if (date != null) {
                                LocalType type = localTypeRepo.fetchType(record.getTypeId());

                                if (type != null) {
                                    List<TypeField> typeFields = type.getTypeFields();

                                    String decrypted = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),
                                            Util.getHeuristicsPrefix(securityActivity));

                                    List<RecordField> fields = LocalRecord.RecordUtil.parseRecordFields(decrypted);
                                    List<CustomRecordField> customFields = LocalRecord.RecordUtil.parseCustomFields(decrypted);

                                    for (RecordField field : fields) {
                                        for (TypeField tf : typeFields) {
                                            if (field.fieldId == tf.fieldId && tf.type == Constants.FIELD_TYPE.Password.value
                                                    && field.value != null && field.value.length() > 0) {
                                                // Every password field in a record gets the same
                                                // label, because the age comes from the record's
                                                // single date and not from the field.
                                                String ageLabel = getAgeLabel(date);
                                                if (!ageLabel.equals(currentLabel)) {
                                                    // Like the weak tab, this counts once per old
                                                    // password field, and ignored fields are counted
                                                    // again in ignoredCount.
                                                    oldCount++;
                                                    if (record.isIgnored()) {
                                                        ignoredCount++;
                                                        if (sortedRecords.containsKey("Ignored")) {
                                                            List<LocalRecord> ignored = sortedRecords.get("Ignored");
                                                            if (!ignored.contains(record)) {
                                                                ignored.add(record);
                                                            }
                                                        } else {
                                                            List<LocalRecord> ignored = new ArrayList<>();
                                                            ignored.add(record);
                                                            sortedRecords.put("Ignored", ignored);
                                                        }
                                                        oldIgnored = true;
                                                    } else if (sortedRecords.containsKey(ageLabel)) {
                                                        List<LocalRecord> group = sortedRecords.get(ageLabel);
                                                        if (!group.contains(record)) {
                                                            group.add(record);
                                                        }
                                                    } else {
                                                        List<LocalRecord> group = new ArrayList<>();
                                                        group.add(record);
                                                        sortedRecords.put(ageLabel, group);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Custom password fields use the same record date, so a record
                                    // with one typed and one custom password adds 2 to oldCount.
                                    for (CustomRecordField field : customFields) {
                                        if (field.type == Constants.FIELD_TYPE.Password.value
                                                && field.value != null && field.value.length() > 0) {
                                            String ageLabel = getAgeLabel(date);
                                            if (!ageLabel.equals(currentLabel)) {
                                                oldCount++;
                                                if (record.isIgnored()) {
                                                    ignoredCount++;
                                                    if (sortedRecords.containsKey("Ignored")) {
                                                        List<LocalRecord> ignored = sortedRecords.get("Ignored");
                                                        if (!ignored.contains(record)) {
                                                            ignored.add(record);
                                                        }
                                                    } else {
                                                        List<LocalRecord> ignored = new ArrayList<>();
                                                        ignored.add(record);
                                                        sortedRecords.put("Ignored", ignored);
                                                    }
                                                    oldIgnored = true;
                                                } else if (sortedRecords.containsKey(ageLabel)) {
                                                    List<LocalRecord> group = sortedRecords.get(ageLabel);
                                                    if (!group.contains(record)) {
                                                        group.add(record);
                                                    }
                                                } else {
                                                    List<LocalRecord> group = new ArrayList<>();
                                                    group.add(record);
                                                    sortedRecords.put(ageLabel, group);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult result = createEmptyResult();
                        if (sortedRecords.size() > 0) {
                            List<RecordParent> parents = new ArrayList<>();
                            for (Map.Entry<String, List<LocalRecord>> entry : sortedRecords.entrySet()) {
                                String key = entry.getKey();
                                List<LocalRecord> value = entry.getValue();
                                sortRecords(value);
                                RecordParent parent = new RecordParent(value, key + " (" + value.size() + ")");
                                // Only the Ignored group gets a sortOrder and the ignoredGroup
                                // flag here. The age groups keep whatever RecordParent starts
                                // with.
                                if (key.equals("Ignored")) {
                                    parent.sortOrder = Integer.MAX_VALUE;
                                    parent.ignoredGroup = true;
                                }
                                parents.add(parent);
                            }
                            // Adds an empty, countless Ignored group when no old record is
                            // ignored, the same as the weak tab.
                            if (!oldIgnored) {
                                RecordParent parent = new RecordParent(new ArrayList<>(), "Ignored");
                                parent.sortOrder = Integer.MAX_VALUE;
                                parent.ignoredGroup = true;
                                parents.add(parent);
                            }
                            sortParents(parents);
                            result.ignoredCount = ignoredCount;
                            result.hasIgnored = oldIgnored;
                            result.items = parents;
                            result.issueCount = oldCount;
                        }
                        return result;
                    }
                };
                SecurityAdapterRunnable.SecurityItemsRender oldRenderer = new SecurityAdapterRunnable.SecurityItemsRender() {
                    @Override
                    public final void render(final SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult result) {
                        securityActivity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                messageAdapter = new SecurityMessageAdapter(securityActivity, SecurityCenterTabFragment.this,
                                        mRecordsView, result.items);
                                mRecordsView.setAdapter(messageAdapter);
                                messageAdapter.notifyDataSetChanged();
                                // Reports old fields minus ignored ones. The empty check below
                                // uses the total that includes ignored fields.
                                securityActivity.updateCategoryCount(2, result.issueCount - result.ignoredCount, result.hasIgnored);
                                if (result.issueCount == 0) {
                                    showEmptyMessage();
                                } else {
                                    hideEmptyContainer();
                                }
                                stopProgress();
                            }
                        });
                    }
                };
                securityAdapterRunnable2 = new SecurityAdapterRunnable(securityActivity.records,
                        oldCalculator, oldRenderer);
                // case 2 has no break and falls through to default, which does nothing but break.
                new Thread(securityAdapterRunnable2).start();
            default:
                break;

        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 135 with RESULT_OK recomputes the tab. Any other result is passed to the
        // superclass.
        if (requestCode == 135 && resultCode == Activity.RESULT_OK) {
            loadRecords();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both values are read back in onCreateView. type chooses the calculation, and issueCount is
     * shown until the first result arrives.
     */
    public static SecurityCenterTabFragment newInstance(int type, int issueCount){
        Bundle args = new Bundle();
        args.putInt("TAB_TYPE", type);
        args.putInt("ISSUE_COUNT", issueCount);
        SecurityCenterTabFragment fragment = new SecurityCenterTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // label for the age of a password: over 270, 180 or 90 days, else current
    private String getAgeLabel(Date date) {
        // Both times are cut to whole seconds before subtracting. The thresholds are 270, 180 and
        // 90 days of 86,400 seconds each.
        long changedSeconds = date.getTime() / 1000L;
        long ageSeconds = new Date().getTime() / 1000L - changedSeconds;
        // The comparisons are strict and checked from oldest to newest. For example, 100 days is
        // 8,640,000 seconds: that is not over 23,328,000 or 15,552,000 but is over 7,776,000, so
        // it gives the three-month label. Exactly 90 days, or a date in the future, gives
        // currentLabel.
        if (ageSeconds > 23328000L) {
            return nineMonthLabel;
        }
        if (ageSeconds > 15552000L) {
            return sixMonthLabel;
        }
        if (ageSeconds > 7776000L) {
            return threeMonthLabel;
        }
        return currentLabel;
    }

    /**
     * Starts every calculation with zero counts and a non-null empty list. This lets the renderers
     * hand items straight to the adapter even when nothing was found.
     */
    private static SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult createEmptyResult() {
        SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult result = new SecurityAdapterRunnable.SecurityAdapterRunnableProcessLogicResult();
        result.issueCount = 0;
        result.hasIgnored = false;
        result.ignoredCount = 0;
        result.items = new ArrayList<>();
        return result;
    }

    /**
     * Sorts in place by title name, using String.compareTo, which is case-sensitive. Empty lists
     * are left untouched.
     */
    private void sortRecords(List<LocalRecord> records) {
        if (records.size() != 0) {
            Collections.sort(records, new Comparator<LocalRecord>() {
                @Override
                public final int compare(LocalRecord first, LocalRecord second) {
                    return first.getTitleName().compareTo(second.getTitleName());
                }
            });
        }
    }

    /**
     * Sorts in place using RecordParent.compareWith, which is where the sortOrder values set by
     * the calculators are used.
     */
    private void sortParents(List<RecordParent> parents) {
        if (parents.size() != 0) {
            Collections.sort(parents, new Comparator<RecordParent>() {
                @Override
                public final int compare(RecordParent first, RecordParent second) {
                    return first.compareWith(second);
                }
            });
        }
    }

    private void showEmptyMessage() {
        // The resource is a format string, and the tab's word fills its placeholder. For an
        // unknown tab type it is shown unformatted.
        String message = getString(R.string.sec_center_good_desc);
        switch (tabType) {
            case 0:
                message = String.format(message, getString(R.string.weak_str));
                break;
            case 1:
                message = String.format(message, getString(R.string.duplicate_str));
                break;
            case 2:
                message = String.format(message, getString(R.string.old_str));
                break;
            default:
                break;
        }
        emptyBody.setText(message);
        emptyContainer.setVisibility(View.VISIBLE);
        if (messageAdapter != null) {
            SecurityMessageAdapter adapter = messageAdapter;
            // The size is taken before clear(), because afterwards it would be 0 and the removal
            // notice would remove nothing.
            int size = adapter.getParentItemList().size();
            adapter.getParentItemList().clear();
            adapter.notifyParentItemRangeRemoved(0, size);
        }
        // The message is hidden again straight away while a sync is pending or running, since the
        // result may still change.
        if (securityActivity.pendingSyncCount > 0 || securityActivity.isSyncing) {
            // This also hides the message while the list has just been cleared above, so during a
            // sync the tab can show neither the list nor the message.
            hideEmptyContainer();
        }
    }
}
