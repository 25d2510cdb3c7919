/*
 * Counts reused, old and weak passwords over the active records and delivers the three numbers to
 * one callback. run keeps only active records, then each counting method decrypts every record
 * whose type is known, matches fixed fields to the type's password fields, and also reads custom
 * fields typed as password. Counts are per password field, not per record, and ignored records are
 * left out of each total. The three counts run in sequence on the calling thread, and
 * countOldPasswords loads the age labels that getPasswordAgeLabel later compares against.
 */
package com.jalrator.barolo.securitycenter;

import android.content.Context;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CountSecurityIssuesRunnable implements Runnable {

    private final static String TAG = "CountSecurityIssuesRunnable";
    /**
     * May be null; run then computes the counts but delivers nothing.
     */
    private final CountRunnableCallback callback;

    private List<LocalRecord> records;
    /**
     * Maps type id to its type; records whose type id is absent are skipped by all three counts.
     */
    private Map<Integer, LocalType> typesById;

    private Context context;

    private int spareCountF = 0;
    private int spareCountG = 0;
    private int spareCountH = 0;

    /**
     * Loaded from string resources at the start of countOldPasswords and used as bucket keys
     * there.
     */
    private String threeMonthLabel;
    private String sixMonthLabel;
    private String nineMonthLabel;
    private String currentLabel;

    /**
     * One estimator per runnable, used by countWeakPasswords; each call there builds its own
     * result cache.
     */
    private final Zxcvbn strengthEstimator;

    public CountSecurityIssuesRunnable(Context context, List<LocalRecord> records, Map<Integer, LocalType> typesById, CountRunnableCallback callback) {
        this.context = context;
        this.records = records;
        this.typesById = typesById;

        strengthEstimator = new Zxcvbn();
        this.callback = callback;
    }

    /**
     * Groups every non-empty password by its exact text, then adds up the non-ignored records in
     * each group with two or more entries.
     */
    private int countReusedPasswords(List<LocalRecord> activeRecords) {

        Map<String, List<LocalRecord>> passwordsDict = new TreeMap<>();
        for (LocalRecord record : activeRecords) {

            LocalType recordType = typesById.get(record.getTypeId());

            if (recordType == null) {
                continue;
            }

            List<TypeField> fieldTypes = recordType.getTypeFields();
            // Each counting method decrypts and parses the record again, so a record is decrypted
            // three times per run.
            String decryptedRecordData = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(context));

            List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(decryptedRecordData);
            List<CustomRecordField> customRecordFields = LocalRecord.RecordUtil.parseCustomFields(decryptedRecordData);

            for (RecordField rField : recordFields) {
                for (TypeField tField : fieldTypes) {
                    // A fixed field counts as a password only when the type declares a field with
                    // the same id and password type; fields without a matching type field are
                    // skipped.
                    if (rField.fieldId == tField.fieldId) {
                        if (tField.type == Constants.FIELD_TYPE.Password.value) {
                            if (rField.value != null && rField.value.length() > 0) {
                                String pass = rField.value;
                                // The TreeMap key is the plain password text, so equality is exact
                                // and case-sensitive.
                                if (passwordsDict.containsKey(pass)) {
                                    List<LocalRecord> recs = passwordsDict.get(pass);
                                    recs.add(record);
                                } else {
                                    List<LocalRecord> recs = new ArrayList<>();
                                    recs.add(record);
                                    passwordsDict.put(pass, recs);
                                }
                            }
                        }
                    }
                }
            }

            // Custom fields carry their own type, so they are checked without the record type's
            // field list.
            for (CustomRecordField cField : customRecordFields) {
                if (cField.type == Constants.FIELD_TYPE.Password.value) {
                    if (cField.value != null && cField.value.length() > 0) {
                        String pass = cField.value;
                        if (passwordsDict.containsKey(pass)) {
                            List<LocalRecord> recs = passwordsDict.get(pass);
                            recs.add(record);
                        } else {
                            List<LocalRecord> recs = new ArrayList<>();
                            recs.add(record);
                            passwordsDict.put(pass, recs);
                        }
                    }
                }
            }
        }

        int reusedCount = 0;

        if (passwordsDict.size() > 0) {
            for (Map.Entry<String, List<LocalRecord>> entry : passwordsDict.entrySet()) {
                List<LocalRecord> recs = entry.getValue();
                List<LocalRecord> records = new ArrayList<>();
                // A group counts once it holds two entries, even if both come from the same record
                // having one password in two fields.
                if (recs.size() > 1) {
                    //first filter ignored
                    for (LocalRecord record : recs) {
                        if (!record.isIgnored()) {
                            records.add(record);
                        }
                    }
                    // Counts every non-ignored entry in the group, including the first use; e.g.
                    // one password in three records, one ignored, adds 2.
                    reusedCount += records.size();
                }
            }
        }

        return reusedCount;

    }

    /**
     * Scores each non-empty password and counts those with a score of 2 or lower, once per weak
     * field, leaving out fields of ignored records.
     */
    private int countWeakPasswords(List<LocalRecord> activeRecords) {

        //group weak passwords by score, ignored records go into a separate entry
        Map<String, Strength> cached = new HashMap<>();
        // Buckets are keyed by score ("0", "1", "2") or "Ignored"; only the bucket sizes are used
        // in the total.
        Map<String, List<LocalRecord>> spareDictionary = new TreeMap<>();
        int ignoredCount = 0;

        for (LocalRecord record : activeRecords) {

            LocalType recordType = typesById.get(record.getTypeId());

            if (recordType == null) {
                continue;
            }

            List<TypeField> fieldTypes = recordType.getTypeFields();
            String decryptedRecordData = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(context));

            List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(decryptedRecordData);
            List<CustomRecordField> customRecordFields = LocalRecord.RecordUtil.parseCustomFields(decryptedRecordData);

            for (RecordField rField : recordFields) {
                for (TypeField tField : fieldTypes) {
                    if (tField.fieldId == rField.fieldId) {
                        if (tField.type == Constants.FIELD_TYPE.Password.value) {
                            if (rField.value != null && rField.value.length() > 0) {
                                Strength estimate;
                                if (cached.containsKey(rField.value)) {
                                    estimate = cached.get(rField.value);
                                } else {
                                    try {
                                        estimate = strengthEstimator.measure(rField.value);
                                        cached.put(rField.value, estimate);
                                    } catch (Exception e) {
                                        LogUtil.logVerbose(e.getMessage());
                                        // If measuring fails, this skips only the current field,
                                        // not the rest of the record, and nothing is cached for
                                        // that text.
                                        continue;
                                    }
                                }
                                int strength = estimate.getScore();
                                // Only scores 0 to 2 count as weak; 3 and 4 are not counted.
                                if (strength <= 2) {

                                    if (record.isIgnored()) {
                                        // Each ignored hit is counted here as well as bucketed, so
                                        // subtracting this count later removes exactly the Ignored
                                        // bucket.
                                        ignoredCount++;
                                        if (spareDictionary.containsKey("Ignored")) {
                                            List<LocalRecord> recs = spareDictionary.get("Ignored");
                                            recs.add(record);
                                        } else {
                                            List<LocalRecord> recs = new ArrayList<>();
                                            recs.add(record);
                                            spareDictionary.put("Ignored", recs);
                                        }
                                    } else {
                                        if (spareDictionary.containsKey(Integer.toString(strength))) {
                                            List<LocalRecord> recs = spareDictionary.get(Integer.toString(strength));
                                            recs.add(record);
                                        } else {
                                            List<LocalRecord> recs = new ArrayList<>();
                                            recs.add(record);
                                            spareDictionary.put(Integer.toString(strength), recs);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (CustomRecordField cField : customRecordFields) {
                if (cField.type == Constants.FIELD_TYPE.Password.value) {
                    if (cField.value != null && cField.value.length() > 0) {
                        Strength estimate;
                        if (cached.containsKey(cField.value)) {
                            estimate = cached.get(cField.value);
                        } else {
                            try {
                                estimate = strengthEstimator.measure(cField.value);
                                cached.put(cField.value, estimate);
                            } catch (Exception e) {
                                LogUtil.logVerbose(e.getMessage());
                                continue;
                            }
                        }

                        int strength = estimate.getScore();
                        if (strength <= 2) {

                            if (record.isIgnored()) {
                                ignoredCount++;
                                if (spareDictionary.containsKey("Ignored")) {
                                    List<LocalRecord> recs = spareDictionary.get("Ignored");
                                    recs.add(record);
                                } else {
                                    List<LocalRecord> recs = new ArrayList<>();
                                    recs.add(record);
                                    spareDictionary.put("Ignored", recs);
                                }
                            } else {
                                if (spareDictionary.containsKey(Integer.toString(strength))) {
                                    List<LocalRecord> recs = spareDictionary.get(Integer.toString(strength));
                                    recs.add(record);
                                } else {
                                    List<LocalRecord> recs = new ArrayList<>();
                                    recs.add(record);
                                    spareDictionary.put(Integer.toString(strength), recs);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The cache is local to this call, so each run measures its passwords again.
        cached.clear();

        int weakCount = 0;

        if (spareDictionary.size() > 0) {
            for (Map.Entry<String, List<LocalRecord>> entry : spareDictionary.entrySet()) {
                List<LocalRecord> recs = entry.getValue();
                weakCount += recs.size();
            }
        }

        // Total of all buckets minus the ignored ones; e.g. buckets "1" with 2 entries and
        // "Ignored" with 1 give 3 - 1 = 2.
        return weakCount - ignoredCount;

    }

    /**
     * Compares whole seconds since the change against thresholds of 90, 180 and 270 thirty-day
     * months, checking the longest first; e.g. 200 days is 17,280,000 seconds, which passes
     * 15,552,000 but not 23,328,000 and gives the six-month label.
     */
    private String getPasswordAgeLabel(Date lastModifiedDate) {
        long lastMod = lastModifiedDate.getTime() / 1000;
        long current = (new Date()).getTime() / 1000;

        long timeSpan = current - lastMod;

        //9 months in seconds
        if (timeSpan > 23328000) {
            return nineMonthLabel;
        }

        //6 months in seconds
        if (timeSpan > 15552000) {
            return sixMonthLabel;
        }

        //3 months in seconds
        if (timeSpan > 7776000) {
            return threeMonthLabel;
        }

        return currentLabel;
    }

    private int countOldPasswords(List<LocalRecord> activeRecords) {

        // These must be loaded before getPasswordAgeLabel runs, since it returns these fields and
        // this method compares against currentLabel.
        threeMonthLabel = context.getString(R.string.THREE_MONTH_LABEL);
        sixMonthLabel = context.getString(R.string.SIX_MONTH_LABEL);
        nineMonthLabel = context.getString(R.string.NINE_MONTH_LABEL);
        currentLabel = context.getString(R.string.CURRENT_LABEL);

        Map<String, List<LocalRecord>> spareDictionary = new TreeMap<>();
        int ignoredCount = 0;

        for (LocalRecord record : activeRecords) {

            // Age is taken from the record's password-change date, so every password field of a
            // record gets the same label; records without a date are skipped.
            Date lastModifiedDate = record.getPasswordChangedDate();

            if (lastModifiedDate == null) {
                continue;
            }

            LocalType recordType = typesById.get(record.getTypeId());

            if (recordType == null) {
                continue;
            }

            List<TypeField> fieldTypes = recordType.getTypeFields();
            String decryptedRecordData = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(context));

            List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(decryptedRecordData);
            List<CustomRecordField> customRecordFields = LocalRecord.RecordUtil.parseCustomFields(decryptedRecordData);

            for (RecordField rField : recordFields) {
                for (TypeField tField : fieldTypes) {
                    if (rField.fieldId == tField.fieldId) {
                        if (tField.type == Constants.FIELD_TYPE.Password.value) {
                            if (rField.value != null && rField.value.length() > 0) {
                                String oldLabel = getPasswordAgeLabel(lastModifiedDate);
                                // Passwords changed within the last 90 days get the current label
                                // and are not counted.
                                if (!oldLabel.equals(currentLabel)) {
                                    if (record.isIgnored()) {
                                        ignoredCount++;
                                        if (spareDictionary.containsKey("Ignored")) {
                                            // This local list shadows the records field inside the
                                            // block.
                                            List<LocalRecord> records = spareDictionary.get("Ignored");
                                            records.add(record);
                                        } else {
                                            List<LocalRecord> records = new ArrayList<>();
                                            records.add(record);
                                            spareDictionary.put("Ignored", records);
                                        }
                                    } else {
                                        if (spareDictionary.containsKey(oldLabel)) {
                                            List<LocalRecord> records = spareDictionary.get(oldLabel);
                                            records.add(record);
                                        } else {
                                            List<LocalRecord> records = new ArrayList<>();
                                            records.add(record);
                                            spareDictionary.put(oldLabel, records);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (CustomRecordField cField : customRecordFields) {
                if (cField.type == Constants.FIELD_TYPE.Password.value) {
                    if (cField.value != null && cField.value.length() > 0) {
                        String oldLabel = getPasswordAgeLabel(lastModifiedDate);
                        if (!oldLabel.equals(currentLabel)) {
                            if (record.isIgnored()) {
                                ignoredCount++;
                                if (spareDictionary.containsKey("Ignored")) {
                                    List<LocalRecord> records = spareDictionary.get("Ignored");
                                    records.add(record);
                                } else {
                                    List<LocalRecord> records = new ArrayList<>();
                                    records.add(record);
                                    spareDictionary.put("Ignored", records);
                                }
                            } else {
                                if (spareDictionary.containsKey(oldLabel)) {
                                    List<LocalRecord> records = spareDictionary.get(oldLabel);
                                    records.add(record);
                                } else {
                                    List<LocalRecord> records = new ArrayList<>();
                                    records.add(record);
                                    spareDictionary.put(oldLabel, records);
                                }
                            }
                        }
                    }
                }
            }
        }

        int oldCount = 0;

        if (spareDictionary.size() > 0) {
            for (Map.Entry<String, List<LocalRecord>> entry : spareDictionary.entrySet()) {
                List<LocalRecord> recs = entry.getValue();
                oldCount += recs.size();
            }
        }

        // Same subtraction as the weak count: the Ignored bucket's size equals ignoredCount.
        return oldCount - ignoredCount;
    }

    @Override
    public void run() {

        try {

            // Inactive records are dropped once here, so none of the three counts sees them.
            List<LocalRecord> activeRecords = new ArrayList<>();

            for (LocalRecord record : records) {
                if (record.isActive()) {
                    activeRecords.add(record);
                }
            }

            // countOldPasswords sets the label fields, so it must stay ahead of any other use of
            // getPasswordAgeLabel.
            int reused = countReusedPasswords(activeRecords);
            int old = countOldPasswords(activeRecords);
            int weak = countWeakPasswords(activeRecords);

            if (callback != null) {
                // The arguments go in weak, reused, old order, which differs from the order they
                // are computed.
                callback.onCountsComputed(weak, reused, old);
            }

        } catch (Exception e) {
            // Any exception in the counting stops the run, and the callback is not called for that
            // run.
            e.printStackTrace();
        }
    }


    /**
     * Called on the thread that runs this runnable, not on the main thread unless run is invoked
     * there.
     */
    public interface CountRunnableCallback {

        void onCountsComputed(int weakCount, int reusedCount, int oldCount);
    }
}
