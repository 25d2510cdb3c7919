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
 * Local store of item types. Every query filters on the current Parse user's objectId, so one
 * user's rows are never seen by another.
 */
public class LocalTypeRepo implements ILocalTypeRepo {

    /**
     * Inserts a new type, or hands off to updateType when this user already has one with the same
     * itemID.
     */
    public static void save(Type newType) {
        Realm realm = Realm.l();
        realm.b();
        // The result is used only as an existence check. updateType looks the row up again itself.
        LocalType existingType = findTypeCopy(realm, newType.getInt("itemID"));
        if (existingType != null) {
            updateType(realm, newType);
        } else {
            LocalType t = realm.a(LocalType.class);
            t.setItemID(newType.getInt("itemID"));
            t.setUser(newType.getParseUser("user").getObjectId());
            t.setSingularName(newType.getSingularName());
            t.setPluralName(newType.getPluralName());
            t.setItemState(newType.getItemState());

            // "-1" marks a type not yet on the server. getTypesModifiedSince matches on it and
            // markTypesUnsynced sets it.
            if (newType.getObjectId() != null)
                t.setObjectId(newType.getObjectId());
            else
                t.setObjectId("-1");

            if (newType.getCreatedDate() != null)
                t.setCreatedDate(newType.getCreatedDate());

            if (newType.getModifiedDate() != null) {
                t.setModifiedDate(newType.getModifiedDate());
                t.setModifiedAt(newType.getModifiedDate());
            }

            if (newType.getIconName() != null)
                t.setIconName(newType.getIconName());

            // An empty or unreadable field list leaves the new type without fields. A
            // JSONException is only printed, and the rest of the type is still saved.
            try {
                newType.getFields();
                if (newType.getFields().size() > 0) {
                    t.setFields(newType.getFields());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Util.markDataChanged();
        realm.c();
        realm.close();
    }

    /**
     * Same insert-or-update rules as save, but for every type in one pass. The callback is
     * optional and runs only after close.
     */
    public static void saveAll(List<Type> types, final ILocalTypeRepo.OnSaveAllTypesCallback callback) {
        Realm realm = Realm.l();
        realm.b();
        for (Type newType : types) {
            LocalType existingType = findTypeCopy(realm, newType.getInt("itemID"));
            if (existingType != null) {
                updateType(realm, newType);
            } else {
                LocalType t = realm.a(LocalType.class);
                t.setItemID(newType.getInt("itemID"));
                t.setUser(newType.getParseUser("user").getObjectId());
                t.setSingularName(newType.getSingularName());
                t.setPluralName(newType.getPluralName());
                t.setItemState(newType.getItemState());

                if (newType.getObjectId() != null)
                    t.setObjectId(newType.getObjectId());
                else
                    t.setObjectId("-1");

                if (newType.getCreatedDate() != null)
                    t.setCreatedDate(newType.getCreatedDate());

                if (newType.getModifiedDate() != null) {
                    t.setModifiedDate(newType.getModifiedDate());
                    t.setModifiedAt(newType.getModifiedDate());
                }

                if (newType.getIconName() != null)
                    t.setIconName(newType.getIconName());

                try {
                    newType.getFields();
                    if (newType.getFields().size() > 0) {
                        t.setFields(newType.getFields());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Util.markDataChanged();
        realm.c();
        realm.close();

        if (callback != null)
            callback.onAllTypesSaved();
    }

    /**
     * Same insert-or-update rules as saveAll, but it works in the caller's realm. Opening and
     * closing are left to the caller.
     */
    public static void storeTypes(Realm realm, List<Type> types) {
        for (Type newType : types) {
            LocalType existingType = findTypeCopy(realm, newType.getInt("itemID"));
            if (existingType != null) {
                updateType(realm, newType);
            } else {
                LocalType t = realm.a(LocalType.class);
                t.setItemID(newType.getInt("itemID"));
                t.setUser(newType.getParseUser("user").getObjectId());
                t.setSingularName(newType.getSingularName());
                t.setPluralName(newType.getPluralName());
                t.setItemState(newType.getItemState());

                if (newType.getObjectId() != null)
                    t.setObjectId(newType.getObjectId());
                else
                    t.setObjectId("-1");

                if (newType.getCreatedDate() != null)
                    t.setCreatedDate(newType.getCreatedDate());

                if (newType.getModifiedDate() != null) {
                    t.setModifiedDate(newType.getModifiedDate());
                    t.setModifiedAt(newType.getModifiedDate());
                }

                if (newType.getIconName() != null)
                    t.setIconName(newType.getIconName());

                try {
                    newType.getFields();
                    if (newType.getFields().size() > 0) {
                        t.setFields(newType.getFields());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refuses while any ACTIVE record of this user still has this typeID. Otherwise the type is
     * kept but marked PERMANENTLY_DELETED. callback is required here and is always called after
     * close.
     */
    public static void deleteType(final int typeID, final ILocalTypeRepo.OnDeleteTypeCallback callback) {
        Realm realm = Realm.l();
        realm.b();
        long count = realm.b(LocalRecord.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("itemState", Constants.ITEM_STATES.ACTIVE.value)
                .a("typeID", typeID).d();

        if (count > 0) {
            realm.d();
            realm.close();
            callback.onError("Some records are using this type");
        } else {
            LocalType t = realm.b(LocalType.class)
                    .a("user", ParseUser.getCurrentUser().getObjectId())
                    .a("itemID", typeID)
                    .f();

            if (t != null) {
                t.setItemState(Constants.ITEM_STATES.PERMANENTLY_DELETED);
                // Both modified stamps are refreshed so the state change is newer than the server
                // copy.
                t.refreshModifiedDate();
                t.refreshModifiedAt();
                Util.markDataChanged();
                realm.c();
                realm.close();
                callback.onTypeDeleted();
            } else {
                realm.d();
                realm.close();
                callback.onError("No type with this id exists");
            }
        }
    }

    /**
     * Acts on all of the current user's types, with no check for records that still use them.
     */
    public static void deleteAllTypes() {
        Realm realm = Realm.l();
        realm.b();
        realm.b(LocalType.class).a("user", ParseUser.getCurrentUser().getObjectId()).e().a();
        realm.c();
        realm.close();
    }

    /**
     * The callback runs before close, while realm is still open.
     */
    public static void getTypeById(int typeID, final ILocalTypeRepo.OnGetTypeByIdCallback callback) {
        Realm realm = Realm.l();
        LocalType t = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("itemID", typeID)
                .f();
        if (t != null) {
            callback.onTypeFound(realm.c(t));
        } else {
            callback.onError("No type with this id exists");
        }

        realm.close();
    }

    public static LocalType findTypeCopy(Realm realm, int typeID) {
        LocalType t = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("itemID", typeID)
                .f();
        return (t == null) ? null : realm.c(t);
    }

    public static LocalType fetchType(int typeID) {
        Realm realm = Realm.l();

        LocalType t = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("itemID", typeID)
                .f();

        if (t != null) {
            LocalType fetchedType = realm.c(t);
            realm.close();
            return fetchedType;
        }

        realm.close();
        return null;
    }

    public static List<LocalType> getTypes(boolean active_only) {
        Realm realm = Realm.l();

        RealmQuery<LocalType> tquery = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId());

        if(active_only)
            tquery = tquery.a("itemState", Constants.ITEM_STATES.ACTIVE.value);

        RealmResults<LocalType> types = tquery.d("singularName");

        List<LocalType> result = new ArrayList<>(realm.a(types));
        realm.close();
        return result;
    }

    /**
     * Overwrites the stored type only if the incoming one has a modifiedDate that is not older
     * than the stored one. For example, stored 10:05 and incoming 10:00 is skipped, while equal
     * times overwrite.
     */
    private static void updateType(Realm realm, Type newType) {
        LocalType existingType = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("itemID", newType.getInt("itemID"))
                .f();

        if (existingType != null) {
            if (newType.getModifiedDate() == null || existingType.getModifiedDate() != null && existingType.getModifiedDate().after(newType.getModifiedDate()))
                return;

            existingType.setSingularName(newType.getSingularName());
            existingType.setPluralName(newType.getPluralName());
            existingType.setItemState(newType.getItemState());

            if (newType.getObjectId() != null)
                existingType.setObjectId(newType.getObjectId());
            else
                existingType.setObjectId("-1");

            // With no incoming created date, the stored createdAt string is set to the current
            // time in LocalType.DATE_FORMAT.
            if (newType.getCreatedDate() != null)
                existingType.setCreatedDate(newType.getCreatedDate());
            else
                existingType.setCreatedAt(LocalType.DATE_FORMAT.format(new Date()));

            if (newType.getModifiedDate() != null) {
                existingType.setModifiedDate(newType.getModifiedDate());
                existingType.setModifiedAt(newType.getModifiedDate());
            } else {
                existingType.refreshModifiedDate();
                existingType.refreshModifiedAt();
            }

            if (newType.getIconName() != null)
                existingType.setIconName(newType.getIconName());

            try {
                newType.getFields();
                // An empty incoming list keeps the stored fields rather than clearing them.
                if (newType.getFields().size() > 0) {
                    existingType.setFields(newType.getFields());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the names and merges fields by id, without the modifiedDate check, state change or
     * stamp refresh done in updateType.
     */
    public static void updateTypeFields(Realm realm, Type newType) {
        LocalType existingType = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("itemID", newType.getInt("itemID"))
                .f();

        if (existingType != null) {
            existingType.setSingularName(newType.getSingularName());
            existingType.setPluralName(newType.getPluralName());

            try {
                newType.getFields();
                if (newType.getFields().size() > 0) {
                    // For duplicate ids in newType, the last one wins.
                    Map<Integer, TypeField> lookup = new HashMap<>();
                    for (TypeField field : newType.getFields()) {
                        lookup.put(field.id, field);
                    }

                    // Order and membership follow the stored list, and ids not already stored are
                    // dropped. For example, stored [1,2,3] with incoming [2,4] gives [1, incoming
                    // 2, 3].
                    List<TypeField> mergedFields = new ArrayList<>();
                    for (TypeField field : existingType.getFields()) {
                        if (lookup.containsKey(field.id))
                            mergedFields.add(lookup.get(field.id));
                        else
                            mergedFields.add(field);
                    }
                    existingType.setFields(mergedFields);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The base query covers this user's types and includes the "-1" unsynced marker. With a null
     * date no further condition is added. Otherwise a condition on objectId and modifiedAt since
     * date is chained on.
     */
    public static List<LocalType> getTypesModifiedSince(Date date) {
        Realm realm = Realm.l();
        RealmQuery<LocalType> tquery = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .b("modifiedDate")
                .a()
                .a("objectId", "-1")
                .c()
                .a("objectId")
                .b();
        if(date !=null){
            tquery = tquery.c()
                    .a()
                    .b("objectId")
                    .a("modifiedAt", date)
                    .b();
        }
        RealmResults<LocalType> types = tquery.d("singularName");

        List<LocalType> result = new ArrayList<>(realm.a(types));
        realm.close();
        return result;
    }

    /**
     * Marks every type of this user with "-1" so the next sync treats all of them as not yet
     * uploaded. Uses the caller's realm.
     */
    public static void markTypesUnsynced(final Realm realm) {
        for (LocalType t : realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .e()) {
            t.setObjectId("-1");
        }
    }

    /**
     * Looks for any type of this user with the given iconName. The condition on itemState names
     * PERMANENTLY_DELETED.
     */
    static boolean hasTypeWithIcon(Realm realm, String name) {
        LocalType t = realm.b(LocalType.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .b("itemState", Constants.ITEM_STATES.PERMANENTLY_DELETED.value)
                .a("iconName", name)
                .f();
        return t != null;
    }
}
