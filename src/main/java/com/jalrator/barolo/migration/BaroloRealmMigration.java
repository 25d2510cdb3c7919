/*
 * Upgrades the stored Realm schema one version at a time, starting from oldVersion, with each step
 * adding indexes or fields and filling new fields from existing rows. Every step is a separate if
 * that ends by increasing oldVersion, so one call walks version 0 up through 4 in order. Steps 0
 * to 3 change the schema only when heuristics is non-null but still advance the version. The
 * transforms decrypt each record's data with heuristics, parse its title and fields, and derive a
 * search index and several type flags, looking up type fields through fieldsCache or the LocalType
 * table.
 */
package com.jalrator.barolo.migration;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaroloRealmMigration implements RealmMigration {
    private static final String TAG = BaroloRealmMigration.class.getSimpleName();
    /**
     * Parses stored dates written with dots between hour, minute and second and a numeric zone
     * offset such as +0000; strings in another shape throw ParseException.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    @Override
    public final void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {

        LogUtil.logDebug("oldVersion:" + oldVersion + "newVersion:" + newVersion);

        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();
        // Maps a type id to its parsed type fields; the three step 1 transforms share it by
        // capture and read it before they query LocalType.
        Map<Integer, List<TypeField>> fieldsCache = new HashMap<>();


        // Passed as the second argument to every decrypt call below; when it is null, steps 0 to 3
        // leave the schema as it is but still bump the version.
        String heuristics = Util.getHeuristicsPrefix(BaroloApplication.getInstance());

        // Step 0 to 1 indexes the lookup columns of records, types and groups, then adds
        // searchTerms and fills it for each existing record.
        if (oldVersion == 0) {
            if (heuristics != null) {
                RealmObjectSchema recordSchema = schema.get("LocalRecord");
                recordSchema.addIndex("itemID");
                recordSchema.addIndex("itemState");
                recordSchema.addIndex("groupID");
                recordSchema.addIndex("typeID");
                recordSchema.addIndex("user");
                recordSchema.addIndex("objectId");
                recordSchema.addIndex("favorite");
                RealmObjectSchema typeSchema = schema.get("LocalType");
                typeSchema.addIndex("itemID");
                typeSchema.addIndex("itemState");
                typeSchema.addIndex("user");
                typeSchema.addIndex("objectId");
                RealmObjectSchema groupSchema = schema.get("LocalGroup");
                groupSchema.addIndex("itemID");
                groupSchema.addIndex("itemState");
                groupSchema.addIndex("user");
                groupSchema.addIndex("objectId");
                // transform calls apply once for each existing LocalRecord, so every row gets
                // searchTerms from its data as it stands at this moment.
                recordSchema.addField("searchTerms", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public final void apply(DynamicRealmObject obj) {
                                String notePlain;
                                String recordDataPlain;
                                List<RecordField> recordFields = null;
                                List<CustomRecordField> customRecordFields = null;
                                String recordTitlePlain = null;
                                // A missing or unreadable noteData column leaves notePlain null,
                                // so the note is left out of the index.
                                try {
                                    if (obj.hasField("noteData")) {
                                        notePlain = obj.getString("noteData");
                                    } else {
                                        notePlain = null;
                                    }

                                } catch (Exception e) {
                                    notePlain = null;
                                }
                                if (notePlain != null) {
                                    try {
                                        // getBytes and new String both use the platform default
                                        // charset, so the round trip depends on it matching the
                                        // one used when the note was stored.
                                        byte[] bytes = AES256Native.decrypt(notePlain.getBytes(), heuristics);
                                        notePlain = new String(bytes);
                                    } catch (Exception e) {
                                        // keep the stored note text when it cannot be decrypted
                                    }
                                }
                                // The outer try covers reading and decrypting; the inner one
                                // covers parsing, so a parse error keeps what was set before it,
                                // such as a title with null field lists.
                                try {
                                    if (obj.hasField("data")) {
                                        String recordData = obj.getString("data");
                                        recordDataPlain = LocalRecord.RecordUtil.decrypt(recordData, heuristics);
                                        try {
                                            recordTitlePlain =
                                                    LocalRecord.RecordUtil.extractTitle(recordDataPlain);
                                            recordFields =
                                                    LocalRecord.RecordUtil.parseRecordFields(recordDataPlain);
                                            customRecordFields =
                                                    LocalRecord.RecordUtil.parseCustomFields(recordDataPlain);
                                        } catch (Exception e) {
                                            // fields that could not be parsed stay unset
                                        }
                                    }
                                } catch (Exception e) {
                                    // record data could not be read
                                }

                                // Any of the title, note or field lists may be null here when
                                // reading or parsing failed.
                                String searchTermsPlain =
                                        Util.buildSearchIndex(
                                                recordTitlePlain,
                                                notePlain,
                                                recordFields,
                                                customRecordFields,
                                                heuristics);

                                obj.setString("searchTerms", searchTermsPlain);
                            }
                        });
            }
            // Advancing here lets the next if run in the same call, taking version 0 on to 1.
            oldVersion++;
        }

        // Step 1 to 2 adds three boolean flags, each computed per record from its type's fields
        // and its own custom fields.
        if (oldVersion == 1) {
            if (heuristics != null) {
                RealmObjectSchema recordSchema = schema.get("LocalRecord");
                recordSchema
                        .addField("isLogin", boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public final void apply(DynamicRealmObject obj) {
                                // typeId
                                int typeId = -1;
                                if (obj.hasField("typeID")) {
                                    // The long column is narrowed to int; -1 stands for a record
                                    // without typeID, and then no type lookup is done.
                                    typeId = (int) obj.getLong("typeID");
                                }
                                // recordFields
                                // customRecordFields
                                List<TypeField> typeFields = null;
                                List<RecordField> recordFields = null;
                                List<CustomRecordField> customRecordFields = null;
                                if (typeId != -1) {
                                    if (fieldsCache.containsKey(typeId)) {
                                        typeFields = fieldsCache.get(typeId);
                                    } else {
                                        // findFirst yields null when no LocalType has this itemID,
                                        // and that null goes straight to parseTypeFields.
                                        DynamicRealmObject typeObject = realm.where("LocalType")
                                                .equalTo("itemID", typeId)
                                                .findFirst();
                                        typeFields = Util.parseTypeFields(typeObject);
                                    }
                                }
                                try {
                                    if (obj.hasField("data")) {
                                        String recordData = obj.getString("data");
                                        String recordDataPlain =
                                                LocalRecord.RecordUtil.decrypt(recordData, heuristics);
                                        recordFields =
                                                LocalRecord.RecordUtil.parseRecordFields(recordDataPlain);
                                        customRecordFields =
                                                LocalRecord.RecordUtil.parseCustomFields(recordDataPlain);
                                    }
                                } catch (Exception e) {
                                    // record data could not be read
                                }

                                boolean hasURL = false;
                                boolean hasPassword = false;
                                boolean hasUsername = false;
                                boolean isLogin;
                                // A record field counts only through a type field with the same
                                // fieldId, and that type field's type decides the flag; the
                                // else-if chain sets at most one flag per pair.
                                if (typeFields != null && recordFields != null) {
                                    for (RecordField recordField : recordFields) {
                                        for (TypeField typeField : typeFields) {
                                            if ((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.URL.value) {
                                                hasURL = true;
                                            } else if ((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.Password.value) {
                                                hasPassword = true;
                                            } else if ((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.Username.value) {
                                                hasUsername = true;
                                            }
                                        }
                                    }
                                }

                                // Custom fields carry their own type, so they set the flags with
                                // no type lookup and even when typeFields is null.
                                if (customRecordFields != null) {
                                    for (CustomRecordField customField : customRecordFields) {
                                        if (customField.type == Constants.FIELD_TYPE.URL.value) {
                                            hasURL = true;
                                        } else if (customField.type == Constants.FIELD_TYPE.Password.value) {
                                            hasPassword = true;
                                        } else if (customField.type == Constants.FIELD_TYPE.Username.value) {
                                            hasUsername = true;
                                        }
                                    }
                                }

                                // All three are needed: a record with URL and Password fields but
                                // no Username field gets false.
                                isLogin = hasPassword & hasURL & hasUsername;

                                obj.setBoolean("isLogin", isLogin);
                            }
                        });
                // isCreditCard follows the same lookup and parse pattern but looks for CreditCard,
                // YearMonth and SensitiveNumber fields.
                recordSchema
                        .addField("isCreditCard", boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public final void apply(DynamicRealmObject obj) {
                                // typeId
                                int typeId = -1;
                                if (obj.hasField("typeID")) {
                                    typeId = (int) obj.getLong("typeID");
                                }
                                // recordFields
                                // customRecordFields
                                List<TypeField> typeFields = null;
                                List<RecordField> recordFields = null;
                                List<CustomRecordField> customRecordFields = null;
                                if (typeId != -1) {
                                    if (fieldsCache.containsKey(typeId)) {
                                        typeFields = fieldsCache.get(typeId);
                                    } else {
                                        DynamicRealmObject typeObject = realm.where("LocalType")
                                                .equalTo("itemID", typeId).findFirst();
                                        typeFields = Util.parseTypeFields(typeObject);
                                    }
                                }
                                try {
                                    if (obj.hasField("data")) {
                                        String recordData = obj.getString("data");
                                        String recordDataPlain =
                                                LocalRecord.RecordUtil.decrypt(recordData, heuristics);
                                        recordFields =
                                                LocalRecord.RecordUtil.parseRecordFields(recordDataPlain);
                                        customRecordFields =
                                                LocalRecord.RecordUtil.parseCustomFields(recordDataPlain);
                                    }
                                } catch (Exception e) {
                                    // record data could not be read
                                }

                                boolean hasCreditCard = false;
                                boolean hasYear = false;
                                boolean hasNumber = false;
                                boolean isCreditCard;
                                if (typeFields != null && recordFields != null) {
                                    for (RecordField recordField : recordFields) {
                                        for (TypeField typeField : typeFields) {
                                            if ((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.CreditCard.value) {
                                                hasCreditCard = true;
                                            } else if ((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.YearMonth.value) {
                                                hasYear = true;
                                            } else if ((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.SensitiveNumber.value) {
                                                hasNumber = true;
                                            }
                                        }
                                    }
                                }

                                if (customRecordFields != null) {
                                    for (CustomRecordField customField : customRecordFields) {
                                        if (customField.type == Constants.FIELD_TYPE.CreditCard.value) {
                                            hasCreditCard = true;
                                        } else if (customField.type == Constants.FIELD_TYPE.YearMonth.value) {
                                            hasYear = true;
                                        } else if (customField.type == Constants.FIELD_TYPE.SensitiveNumber.value) {
                                            hasNumber = true;
                                        }
                                    }
                                }

                                // For example, a CreditCard and a YearMonth field without a
                                // SensitiveNumber field yields false.
                                isCreditCard = hasCreditCard & hasYear & hasNumber;

                                obj.setBoolean("isCreditCard", isCreditCard);
                            }
                        });
                // The third flag needs a password field together with a URL found through the type
                // fields.
                recordSchema
                        .addField("hasPassword", boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public final void apply(DynamicRealmObject obj) {
                                // typeId
                                int typeId = -1;
                                if (obj.hasField("typeID")) {
                                    typeId = (int) obj.getLong("typeID");
                                }
                                // recordFields
                                // customRecordFields
                                List<TypeField> typeFields = null;
                                List<RecordField> recordFields = null;
                                List<CustomRecordField> customRecordFields = null;
                                if (typeId != -1) {
                                    if (fieldsCache.containsKey(typeId)) {
                                        typeFields = fieldsCache.get(typeId);
                                    } else {
                                        DynamicRealmObject typeObject = realm.where("LocalType")
                                                .equalTo("itemID", typeId)
                                                .findFirst();
                                        typeFields = Util.parseTypeFields(typeObject);
                                    }
                                }
                                try {
                                    if (obj.hasField("data")) {
                                        String recordData = obj.getString("data");
                                        String recordDataPlain =
                                                LocalRecord.RecordUtil.decrypt(recordData, heuristics);
                                        recordFields =
                                                LocalRecord.RecordUtil.parseRecordFields(recordDataPlain);
                                        customRecordFields =
                                                LocalRecord.RecordUtil.parseCustomFields(recordDataPlain);
                                    }
                                } catch (Exception e) {
                                    // record data could not be read
                                }

                                boolean hasPassword = false;
                                boolean hasURL = false;
                                boolean hasPasswordField;
                                if (typeFields != null && recordFields != null) {
                                    for (RecordField recordField : recordFields) {
                                        for (TypeField typeField : typeFields) {
                                            // The 5000 check does not depend on recordField, so
                                            // any type field with that id sets hasURL whenever
                                            // recordFields has at least one entry.
                                            if ((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.Password.value) {
                                                hasPassword = true;
                                            } else if (((typeField.fieldId == recordField.fieldId) &&
                                                    typeField.type == Constants.FIELD_TYPE.URL.value) || typeField.fieldId == 5000) {
                                                // a type field with id 5000 also counts as a URL
                                                hasURL = true;
                                            }
                                        }
                                    }
                                }

                                // Custom fields add only to hasPassword here; hasURL comes from
                                // the type fields alone.
                                if (customRecordFields != null) {
                                    for (CustomRecordField customField : customRecordFields) {
                                        if (customField.type == Constants.FIELD_TYPE.Password.value) {
                                            hasPassword = true;
                                        }
                                    }
                                }

                                // For example, a custom Password field plus a matching type URL
                                // field gives true, while a Password field alone gives false.
                                hasPasswordField = hasPassword & hasURL;

                                obj.setBoolean("hasPassword", hasPasswordField);
                            }
                        });
            }
            // Moves version 1 on to 2 whether or not the fields were added.
            oldVersion++;
        }

        // Each step is its own if, so one call can run several of these steps in a row.
        if (oldVersion == 2) {
            if (heuristics != null) {
                RealmObjectSchema recordSchema = schema.get("LocalRecord");
                // Skipping when titleName already exists keeps this step from adding the column
                // twice or rewriting existing titles.
                if (!recordSchema.hasField("titleName")) {
                    recordSchema
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public final void apply(DynamicRealmObject obj) {
                                    // Copies modifiedDate into modifiedAt as a Date; a string that
                                    // DATE_FORMAT cannot parse leaves modifiedAt unchanged and
                                    // only prints the stack trace.
                                    if (obj.hasField("modifiedDate")) {
                                        String date = obj.getString("modifiedDate");
                                        try {
                                            obj.setDate("modifiedAt", DATE_FORMAT.parse(date));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    recordSchema
                            .addField("titleName", String.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public final void apply(DynamicRealmObject obj) {
                                    // Any failure to read, decrypt or extract leaves the title
                                    // null, and the check below replaces it.
                                    String recordTitlePlain = null;
                                    try {
                                        if (obj.hasField("data")) {
                                            String recordData = obj.getString("data");
                                            String recordDataPlain =
                                                    LocalRecord.RecordUtil.decrypt(recordData, heuristics);
                                            recordTitlePlain =
                                                    LocalRecord.RecordUtil.extractTitle(recordDataPlain);
                                        }
                                    } catch (Exception e) {
                                        LogUtil.logDebug(e.getMessage());
                                    }

                                    // Both null and empty titles become "NoTitle", so every record
                                    // gets a non-empty titleName.
                                    if (recordTitlePlain == null || recordTitlePlain.equals("")) {
                                        recordTitlePlain = "NoTitle";
                                    }

                                    obj.setString("titleName", recordTitlePlain);
                                }
                            });
                }
            }
            // Moves version 2 on to 3, even when titleName was already present.
            oldVersion++;
        }

        if (oldVersion == 3) {
            if (heuristics != null) {
                RealmObjectSchema attachmentSchema = schema.get("LocalAttachment");
                // Checked first so the column is added only once.
                if (!attachmentSchema.hasField("originalFileName")) {
                    attachmentSchema.addField("originalFileName", String.class);
                }
            }
            // Moves version 3 on to 4 so the last step runs in the same call.
            oldVersion++;
        }

        // Step 4 runs whether or not heuristics is set, dropping the old attachment name column if
        // it exists and normalizing each type's stored field list.
        if (oldVersion == 4) {
            RealmObjectSchema attachmentSchema = schema.get("LocalAttachment");
            if (attachmentSchema.hasField("originalName")) {
                attachmentSchema.removeField("originalName");
            }

            RealmObjectSchema typeSchema = schema.get("LocalType");
            typeSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public final void apply(DynamicRealmObject obj) {
                    String typeFields = obj.getString("typeFields");
                    boolean isEmpty = true;
                    ArrayList<TypeField> typeFieldsArray = new ArrayList<>();
                    // Entries for which fromJson returns null are skipped, so they are gone from
                    // the list written back.
                    try {
                        JSONArray fieldsJson = new JSONArray(typeFields);
                        for (int i = 0; i < fieldsJson.length(); i++) {
                            TypeField tf = TypeField.fromJson(fieldsJson.getJSONObject(i));
                            if (tf != null) {
                                typeFieldsArray.add(tf);
                                if (tf.show) {
                                    isEmpty = false;
                                }
                            }
                        }

                        // When no parsed field is shown, the first one is made visible; for
                        // example, three fields all with show false leave only the first showing,
                        // and an empty list stays empty.
                        if (isEmpty && typeFieldsArray.size() > 0) {
                            typeFieldsArray.get(0).show = true;
                        }

                        JSONArray destArray = new JSONArray();
                        int index = 0;
                        for (TypeField field : typeFieldsArray) {
                            // Each field's toString output is parsed back as JSON, so that output
                            // must be a valid JSON object or the whole type is left unchanged.
                            destArray.put(index, new JSONObject(field.toString()));
                            index++;
                        }
                        // The new string is written only when the whole conversion succeeded; any
                        // exception keeps the stored typeFields as it was and logs the message.
                        obj.setString("typeFields", destArray.toString());
                    } catch (Exception e) {
                        LogUtil.logVerbose("5 - Migration error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }

    }

}
