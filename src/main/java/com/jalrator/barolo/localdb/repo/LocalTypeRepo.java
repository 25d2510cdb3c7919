/*
 * Keeps a Realm copy of the current Parse user's types, keyed by itemID, and every query here also
 * filters on that user's objectId. Server-side Type objects come in through save, saveAll and
 * storeTypes, which either create a LocalType or hand off to updateType. Reads return detached
 * copies, so callers can use them after the Realm is closed. An objectId of "-1" marks a type as
 * not yet synced: new types without an id get it, markTypesUnsynced sets it on all of them, and
 * getTypesModifiedSince picks such types out.
 */
package com.jalrator.barolo.localdb.repo;

import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Every method is static. Methods that take a Realm use the caller's instance and leave it open,
 * and the writers among them need the caller's write transaction. The other methods open the
 * default instance and close it before returning.
 */
public class LocalTypeRepo implements ILocalTypeRepo {

    /**
     * Inserts or updates one type in its own transaction. The lookup only chooses the branch: an
     * existing row goes through updateType, which may leave it unchanged if the stored copy is
     * newer. Util.updateLocalChangeDates runs before the commit in both branches, so it happens
     * even when updateType skips the row.
     */
    public static void save(Type newType) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LocalType existingType = findTypeCopy(realm, newType.getInt("itemID"));
        if (existingType != null) {
            updateType(realm, newType);
        } else {
            LocalType t = realm.createObject(LocalType.class);
            t.setItemID(newType.getInt("itemID"));
            // The Type must carry a "user" pointer, since it is dereferenced without a check.
            t.setUser(newType.getParseUser("user").getObjectId());
            t.setSingularName(newType.getSingularName());
            t.setPluralName(newType.getPluralName());
            t.setItemState(newType.getItemState());

            // A missing server id is stored as "-1", the marker getTypesModifiedSince uses to find
            // types that still need uploading.
            if (newType.getObjectId() != null)
                t.setObjectId(newType.getObjectId());
            else
                t.setObjectId("-1");

            if (newType.getCreateDate() != null)
                t.setCreateDate(newType.getCreateDate());

            // Both stored modified fields get the same date: getTypesModifiedSince tests
            // modifiedDate for presence and modifiedAt for ordering.
            if (newType.getModifiedDate() != null) {
                t.setModifiedDate(newType.getModifiedDate());
                t.setModifiedAt(newType.getModifiedDate());
            }

            if (newType.getIconName() != null)
                t.setIconName(newType.getIconName());

            try {
                // An empty field list leaves the stored fields untouched. A JSONException while
                // reading the fields is printed and skipped, so the rest of the type is still
                // saved.
                newType.getTypeFields();
                if (newType.getTypeFields().size() > 0) {
                    t.setTypeFields(newType.getTypeFields());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Util.updateLocalChangeDates();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Applies the same per-type logic as save, but the whole list goes into one transaction and
     * one commit. The callback may be null, and it runs only after the commit and close.
     */
    public static void saveAll(List<Type> types, final ILocalTypeRepo.OnSaveAllTypesCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Type newType : types) {
            LocalType existingType = findTypeCopy(realm, newType.getInt("itemID"));
            if (existingType != null) {
                updateType(realm, newType);
            } else {
                LocalType t = realm.createObject(LocalType.class);
                t.setItemID(newType.getInt("itemID"));
                t.setUser(newType.getParseUser("user").getObjectId());
                t.setSingularName(newType.getSingularName());
                t.setPluralName(newType.getPluralName());
                t.setItemState(newType.getItemState());

                if (newType.getObjectId() != null)
                    t.setObjectId(newType.getObjectId());
                else
                    t.setObjectId("-1");

                if (newType.getCreateDate() != null)
                    t.setCreateDate(newType.getCreateDate());

                if (newType.getModifiedDate() != null) {
                    t.setModifiedDate(newType.getModifiedDate());
                    t.setModifiedAt(newType.getModifiedDate());
                }

                if (newType.getIconName() != null)
                    t.setIconName(newType.getIconName());

                try {
                    newType.getTypeFields();
                    if (newType.getTypeFields().size() > 0) {
                        t.setTypeFields(newType.getTypeFields());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Util.updateLocalChangeDates();
        realm.commitTransaction();
        realm.close();

        if (callback != null)
            callback.onAllTypesSaved();
    }

    /**
     * Does the same insert-or-update as saveAll, but on a Realm the caller owns. createObject
     * needs the caller to have a write transaction open. Neither Util.updateLocalChangeDates nor a
     * commit happens here.
     */
    public static void storeTypes(Realm realm, List<Type> types) {
        for (Type newType : types) {
            LocalType existingType = findTypeCopy(realm, newType.getInt("itemID"));
            if (existingType != null) {
                updateType(realm, newType);
            } else {
                LocalType t = realm.createObject(LocalType.class);
                t.setItemID(newType.getInt("itemID"));
                t.setUser(newType.getParseUser("user").getObjectId());
                t.setSingularName(newType.getSingularName());
                t.setPluralName(newType.getPluralName());
                t.setItemState(newType.getItemState());

                if (newType.getObjectId() != null)
                    t.setObjectId(newType.getObjectId());
                else
                    t.setObjectId("-1");

                if (newType.getCreateDate() != null)
                    t.setCreateDate(newType.getCreateDate());

                if (newType.getModifiedDate() != null) {
                    t.setModifiedDate(newType.getModifiedDate());
                    t.setModifiedAt(newType.getModifiedDate());
                }

                if (newType.getIconName() != null)
                    t.setIconName(newType.getIconName());

                try {
                    newType.getTypeFields();
                    if (newType.getTypeFields().size() > 0) {
                        t.setTypeFields(newType.getTypeFields());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refuses while any active LocalRecord of this user still has this typeID. Otherwise it marks
     * the type PERMANENTLY_DELETED instead of removing the row, so the row is stamped modified and
     * stays findable for sync. Each path ends the transaction and closes the Realm before calling
     * the callback exactly once.
     */
    public static void deleteType(final int typeID, final ILocalTypeRepo.OnDeleteTypeCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        long count = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value)
                .equalTo("typeID", typeID).count();

        if (count > 0) {
            realm.cancelTransaction();
            realm.close();
            callback.onTypeDeleteFailed("Some records are using this type");
        } else {
            LocalType t = realm.where(LocalType.class)
                    .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                    .equalTo("itemID", typeID)
                    .findFirst();

            if (t != null) {
                t.setItemState(Constants.ITEM_STATES.PERMANENTLY_DELETED);
                t.setModifiedNow();
                t.markModified();
                Util.updateLocalChangeDates();
                realm.commitTransaction();
                realm.close();
                callback.onTypeDeleted();
            } else {
                realm.cancelTransaction();
                realm.close();
                callback.onTypeDeleteFailed("No type with this id exists");
            }
        }
    }

    /**
     * Removes the rows outright, unlike deleteType, and only for the current user. Nothing is
     * marked modified.
     */
    public static void deleteAllTypes() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(LocalType.class).equalTo("user", ParseUser.getCurrentUser().getObjectId()).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * The callback gets a detached copy and runs before the Realm is closed.
     */
    public static void getTypeById(int typeID, final ILocalTypeRepo.OnGetTypeByIdCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        LocalType t = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", typeID)
                .findFirst();
        if (t != null) {
            callback.onTypeLoaded(realm.copyFromRealm(t));
        } else {
            callback.onTypeLoadFailed("No type with this id exists");
        }

        realm.close();
    }

    /**
     * Reads through the caller's Realm without closing it. It returns an unmanaged copy, so edits
     * to that copy do not reach the database.
     */
    public static LocalType findTypeCopy(Realm realm, int typeID) {
        LocalType t = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", typeID)
                .findFirst();
        return (t == null) ? null : realm.copyFromRealm(t);
    }

    /**
     * Performs the same lookup as findTypeCopy on its own default Realm, which is closed on both
     * the found and the not-found path.
     */
    public static LocalType fetchType(int typeID) {
        Realm realm = Realm.getDefaultInstance();

        LocalType t = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", typeID)
                .findFirst();

        if (t != null) {
            LocalType fetchedType = realm.copyFromRealm(t);
            realm.close();
            return fetchedType;
        }

        realm.close();
        return null;
    }

    /**
     * With active_only false, types in every item state are returned. Results are sorted by
     * singularName in both cases.
     */
    public static List<LocalType> getTypes(boolean active_only) {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<LocalType> tquery = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId());

        if(active_only)
            tquery = tquery.equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value);

        RealmResults<LocalType> types = tquery.findAllSorted("singularName");

        List<LocalType> result = new ArrayList<>(realm.copyFromRealm(types));
        realm.close();
        return result;
    }

    /**
     * Overwrites only when the incoming Type has a modified date that is not older than the stored
     * one. Example: stored 10:05 and incoming 10:00 returns with nothing changed; incoming 10:05
     * or later, or no stored date, applies the update. It edits the managed row, so it must run
     * inside a write transaction.
     */
    private static void updateType(Realm realm, Type newType) {
        LocalType existingType = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", newType.getInt("itemID"))
                .findFirst();

        if (existingType != null) {
            if (newType.getModifiedDate() == null || existingType.parseModifiedDate() != null && existingType.parseModifiedDate().after(newType.getModifiedDate()))
                return;

            existingType.setSingularName(newType.getSingularName());
            existingType.setPluralName(newType.getPluralName());
            existingType.setItemState(newType.getItemState());

            if (newType.getObjectId() != null)
                existingType.setObjectId(newType.getObjectId());
            else
                existingType.setObjectId("-1");

            // With no incoming created date, a missing stored createdAt string is set to the
            // current time in LocalType.DATE_FORMAT.
            if (newType.getCreateDate() != null)
                existingType.setCreateDate(newType.getCreateDate());
            else if (existingType.getCreatedAt() == null)
                existingType.setCreatedAt(LocalType.DATE_FORMAT.format(new Date()));

            if (newType.getModifiedDate() != null) {
                existingType.setModifiedDate(newType.getModifiedDate());
                existingType.setModifiedAt(newType.getModifiedDate());
            } else {
                existingType.setModifiedNow();
                existingType.markModified();
            }

            if (newType.getIconName() != null)
                existingType.setIconName(newType.getIconName());

            try {
                newType.getTypeFields();
                if (newType.getTypeFields().size() > 0) {
                    existingType.setTypeFields(newType.getTypeFields());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites both names with no date check, then merges fields by fieldId while keeping the
     * stored list's order. A stored field whose id appears in the incoming list is replaced by
     * that incoming field. Incoming fields with no stored match are not added. Example: stored ids
     * 1, 2, 3 and incoming 2, 4 give 1, incoming 2, 3. Needs the caller's write transaction.
     */
    public static void updateTypeFields(Realm realm, Type newType) {
        LocalType existingType = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", newType.getInt("itemID"))
                .findFirst();

        if (existingType != null) {
            existingType.setSingularName(newType.getSingularName());
            existingType.setPluralName(newType.getPluralName());

            try {
                newType.getTypeFields();
                if (newType.getTypeFields().size() > 0) {
                    // If the incoming list repeats a fieldId, the later entry wins in the map.
                    Map<Integer, TypeField> lookup = new HashMap<>();
                    for (TypeField field : newType.getTypeFields()) {
                        lookup.put(field.fieldId, field);
                    }

                    List<TypeField> mergedFields = new ArrayList<>();
                    for (TypeField field : existingType.getTypeFields()) {
                        if (lookup.containsKey(field.fieldId))
                            mergedFields.add(lookup.get(field.fieldId));
                        else
                            mergedFields.add(field);
                    }
                    existingType.setTypeFields(mergedFields);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects this user's types that have a modifiedDate and an objectId of "-1" or null. With a
     * date, the or() adds types that have an objectId and a modifiedAt later than that date. The
     * user condition is repeated inside that group so it applies there too. A null date returns
     * only the first set.
     */
    public static List<LocalType> getTypesModifiedSince(Date date) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LocalType> tquery = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .isNotNull("modifiedDate")
                .beginGroup()
                .equalTo("objectId", "-1")
                .or()
                .isNull("objectId")
                .endGroup();
        if(date !=null){
            tquery = tquery.or()
                    .beginGroup()
                    .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                    .isNotNull("objectId")
                    .greaterThan("modifiedAt", date)
                    .endGroup();
        }
        RealmResults<LocalType> types = tquery.findAllSorted("singularName");

        List<LocalType> result = new ArrayList<>(realm.copyFromRealm(types));
        realm.close();
        return result;
    }

    /**
     * Sets objectId to "-1" on every type of this user, so each one that has a modifiedDate will
     * come back from getTypesModifiedSince. It edits managed rows, so the caller must hold a write
     * transaction.
     */
    public static void markTypesUnsynced(final Realm realm) {
        for (LocalType t : realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .findAll()) {
            t.setObjectId("-1");
        }
    }

    /**
     * Returns true if any type of this user that is not PERMANENTLY_DELETED uses exactly this icon
     * name.
     */
    static boolean hasTypeWithIcon(Realm realm, String name) {
        LocalType t = realm.where(LocalType.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .notEqualTo("itemState", Constants.ITEM_STATES.PERMANENTLY_DELETED.value)
                .equalTo("iconName", name)
                .findFirst();
        return t != null;
    }
}
