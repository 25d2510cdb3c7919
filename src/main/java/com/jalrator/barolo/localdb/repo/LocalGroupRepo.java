/*
 * Stores Parse Group objects as LocalGroup rows in the default Realm and reads them back, with
 * queries filtered on the current Parse user's object ID. The save paths look a group up by its
 * itemID, insert a new row when none exists and otherwise hand off to updateExistingGroup, which
 * keeps the newer copy by modified date. Methods that open their own Realm begin, commit and close
 * it themselves; the ones taking a Realm parameter expect the caller's open write transaction. The
 * public reads return detached copies that outlive the closed Realm, and "-1" in objectId marks a
 * row with no Parse object ID.
 */
package com.jalrator.barolo.localdb.repo;

import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalGroupRepo implements ILocalGroupRepo {
    /**
     * Upserts one group in a single write transaction. findGroup serves only as an existence test.
     * A new row copies the itemID, name and state, the object ID or "-1", and whichever create,
     * modified and icon values are non-null; the modified date also seeds the sync date. The user
     * column comes from the group's own "user" pointer, not from the current user.
     */
    public static void saveGroup(Group group) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LocalGroup existing = findGroup(realm, group.getInt("itemID"));

        if (existing != null) {
            updateExistingGroup(realm, group);
        } else {
            LocalGroup newGroup = realm.createObject(LocalGroup.class);
            newGroup.setItemId(group.getInt("itemID"));
            newGroup.setName(group.getName());
            newGroup.setItemState(group.getItemState());

            if (group.getObjectId() != null) {
                newGroup.setObjectId(group.getObjectId());
            } else {
                newGroup.setObjectId("-1");
            }

            if (group.getCreateDate() != null) {
                newGroup.setCreateDate(group.getCreateDate());
            }

            if (group.getModifiedDate() != null) {
                newGroup.setModifiedDate(group.getModifiedDate());
                newGroup.setSyncDate(group.getModifiedDate());
            }

            if (group.getIconName() != null) {
                newGroup.setIconName(group.getIconName());
            }

            newGroup.setUserId(group.getParseUser("user").getObjectId());
        }

        Util.updateLocalChangeDates();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Renames the current user's row with the same itemID and changes nothing else, doing nothing
     * when no row matches; the caller must hold a write transaction on realm because the managed
     * row is edited in place.
     */
    public static void updateGroup(Realm realm, Group group) {
        LocalGroup existing = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("itemID", group.getInt("itemID")).findFirst();

        if (existing != null) {
            existing.setName(group.getName());
        }
    }

    /**
     * Re-queries the managed row because findGroup hands back an unmanaged copy, and edits to that
     * copy would not reach Realm.
     */
    private static void updateExistingGroup(Realm realm, Group group) {
        LocalGroup existing = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("itemID", group.getInt("itemID")).findFirst();

        if (existing != null) {
            // Last-writer-wins check: the incoming group is applied only when it carries a
            // modified date and the stored date is missing or not later. Example: stored 10:05 and
            // incoming 10:00 leaves the row untouched, while equal times or an incoming 10:10
            // overwrite it.
            if (group.getModifiedDate() != null && (existing.getModifiedDate() == null || !existing.getModifiedDate().after(group.getModifiedDate()))) {
                existing.setName(group.getName());
                existing.setItemState(group.getItemState());

                if (group.getObjectId() != null) {
                    existing.setObjectId(group.getObjectId());
                } else {
                    existing.setObjectId("-1");
                }

                // A missing incoming create date keeps the stored one, and the current time is
                // filled in only when the row has none.
                if (group.getCreateDate() != null) {
                    existing.setCreateDate(group.getCreateDate());
                } else if (existing.getCreateDateString() == null) {
                    existing.setCreateDateString(LocalGroup.dateFormat.format(new Date()));
                }

                if (group.getModifiedDate() != null) {
                    existing.setModifiedDate(group.getModifiedDate());
                    existing.setSyncDate(group.getModifiedDate());
                } else {
                    existing.setModifiedDateNow();
                    existing.setSyncDateNow();
                }

                // A null icon name keeps the stored icon rather than clearing it.
                if (group.getIconName() != null) {
                    existing.setIconName(group.getIconName());
                }
            }
        }
    }

    /**
     * Runs the same upsert as saveGroup over a whole list in one transaction with a single commit;
     * the optional callback fires only after the Realm is closed. An empty list still calls
     * updateLocalChangeDates and commits an empty transaction.
     */
    public static void saveAllGroups(List<Group> groups, OnSaveAllGroupCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // If the list holds the same itemID twice, the first pass inserts and the second updates,
        // as long as the group's user is the current user, because findGroup sees rows created
        // earlier in this transaction.
        for (Group group : groups) {
            LocalGroup existing = findGroup(realm, group.getInt("itemID"));
            if (existing != null) {
                updateExistingGroup(realm, group);
            } else {
                LocalGroup newGroup = realm.createObject(LocalGroup.class);
                newGroup.setItemId(group.getInt("itemID"));
                newGroup.setName(group.getName());
                newGroup.setItemState(group.getItemState());

                if (group.getObjectId() != null) {
                    newGroup.setObjectId(group.getObjectId());
                } else {
                    newGroup.setObjectId("-1");
                }

                if (group.getCreateDate() != null) {
                    newGroup.setCreateDate(group.getCreateDate());
                }

                if (group.getModifiedDate() != null) {
                    newGroup.setModifiedDate(group.getModifiedDate());
                    newGroup.setSyncDate(group.getModifiedDate());
                }

                if (group.getIconName() != null) {
                    newGroup.setIconName(group.getIconName());
                }

                newGroup.setUserId(group.getParseUser("user").getObjectId());
            }
        }
        Util.updateLocalChangeDates();
        realm.commitTransaction();
        realm.close();
        if (callback != null) {
            callback.onAllGroupsSaved();
        }
    }

    /**
     * Variant of saveAllGroups for a Realm owned by the caller. It needs a write transaction that
     * is already open, and it does not commit, close, call updateLocalChangeDates or report
     * through a callback.
     */
    public static void saveAllGroupsIn(Realm realm, List<Group> groups) {
        for (Group group : groups) {
            LocalGroup existing = findGroup(realm, group.getInt("itemID"));
            if (existing != null) {
                updateExistingGroup(realm, group);
            } else {
                LocalGroup newGroup = realm.createObject(LocalGroup.class);
                newGroup.setItemId(group.getInt("itemID"));
                newGroup.setName(group.getName());

                newGroup.setItemState(group.getItemState());

                if (group.getObjectId() != null) {
                    newGroup.setObjectId(group.getObjectId());
                } else {
                    newGroup.setObjectId("-1");
                }

                if (group.getCreateDate() != null) {
                    newGroup.setCreateDate(group.getCreateDate());
                }

                if (group.getModifiedDate() != null) {
                    newGroup.setModifiedDate(group.getModifiedDate());
                    newGroup.setSyncDate(group.getModifiedDate());
                }

                if (group.getIconName() != null) {
                    newGroup.setIconName(group.getIconName());
                }

                newGroup.setUserId(group.getParseUser("user").getObjectId());
            }
        }
    }

    /**
     * Soft delete: the row is kept and given the PERMANENTLY_DELETED state, with its modified and
     * sync dates set to now, so it drops out of active-only reads. The callback must be non-null;
     * it runs after the commit or cancel and before the Realm closes.
     */
    public static void deleteGroup(int itemId, final OnDeleteGroupCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        LocalGroup groupToDelete = realm.where(LocalGroup.class).
                equalTo("itemID", itemId).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).findFirst();

        if (groupToDelete != null) {
            groupToDelete.setItemState(Constants.ITEM_STATES.PERMANENTLY_DELETED);
            groupToDelete.setModifiedDateNow();
            groupToDelete.setSyncDateNow();
            Util.updateLocalChangeDates();
            realm.commitTransaction();
            callback.onGroupDeleted();
        } else {
            // Nothing was changed, so the transaction opened above is cancelled rather than
            // committed.
            realm.cancelTransaction();
            callback.onGroupNotFound();
        }
        realm.close();
    }

    /**
     * Hard-deletes every row of the current user, including rows marked deleted or unsynced, and
     * does not update the local change dates.
     */
    public static void deleteAllGroups() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns an unmanaged copy or null. Callers use it only to choose between insert and update,
     * and any edits made to the copy would not be stored.
     */
    private static LocalGroup findGroup(Realm realm, int itemId) {
        LocalGroup existing = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("itemID", itemId).
                findFirst();

        if (existing != null) {
            return realm.copyFromRealm(existing);
        }

        return null;
    }

    /**
     * Copies the row before closing the Realm because a managed object can't be read once its
     * Realm is closed. Returns null when the current user has no row with itemId, whatever that
     * row's state would be.
     */
    public static LocalGroup getGroup(int itemId) {
        Realm realm = Realm.getDefaultInstance();
        LocalGroup existing = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("itemID", itemId).
                findFirst();

        if (existing != null) {
            LocalGroup result = realm.copyFromRealm(existing);
            realm.close();
            return result;
        }

        realm.close();
        return null;
    }

    /**
     * Calls back synchronously with a copy when a row is found. When nothing matches, the callback
     * is never invoked, so callers get no not-found signal.
     */
    public static void loadGroup(int itemId, final OnGetGroupByIdCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        LocalGroup existing = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("itemID", itemId).
                findFirst();

        if (existing != null) {
            LocalGroup result = realm.copyFromRealm(existing);
            callback.onGroupLoaded(result);
        }
        realm.close();
    }

    /**
     * Returns only the current user's ACTIVE rows, sorted by name, which is the same query as
     * getGroups(true).
     */
    public static List<LocalGroup> getAllGroups() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults records = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value).
                findAllSorted("name");
        List<LocalGroup> allGroups = new ArrayList<>(realm.copyFromRealm(records));
        realm.close();
        return allGroups;
    }

    public static List<LocalGroup> getGroups(boolean onlyActive) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery query = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId());
        if (onlyActive) {
            query = query.equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value);
        }

        RealmResults records = query.findAllSorted("name");
        List<LocalGroup> allGroups = new ArrayList<>(realm.copyFromRealm(records));
        realm.close();
        return allGroups;
    }

    /**
     * Like getAllGroups, but it also leaves out the row whose itemID is 1.
     */
    public static List<LocalGroup> getActiveGroups() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults records = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                notEqualTo("itemID", 1).
                equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value).
                findAllSorted("name");
        List<LocalGroup> allGroups = new ArrayList<>(realm.copyFromRealm(records));
        realm.close();
        return allGroups;
    }

    /**
     * Collects the current user's rows that have a modified date and no Parse object ID ("-1" or
     * null). When lastSyncedDate is given, an or() branch also takes rows that have an object ID
     * and a modifiedAt later than that date; this branch tests the modifiedAt Date rather than the
     * modifiedDate string and repeats the user condition to stay limited to the current user. With
     * a null lastSyncedDate, only rows without an object ID are returned.
     */
    public static List<LocalGroup> getGroupsModifiedSince(Date lastSyncedDate) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery query = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                isNotNull("modifiedDate").
                beginGroup().
                equalTo("objectId", "-1").
                or().
                isNull("objectId").
                endGroup();
        if (lastSyncedDate != null) {
            query = query.
                    or().
                    beginGroup().equalTo("user", ParseUser.getCurrentUser().getObjectId()).isNotNull("objectId").
                    greaterThan("modifiedAt", lastSyncedDate).
                    endGroup();
        }
        RealmResults records = query.findAllSorted("name");
        List<LocalGroup> allGroups = new ArrayList<>(realm.copyFromRealm(records));
        realm.close();
        return allGroups;
    }

    /**
     * Resets every row of the current user to "-1", so each one that has a modified date matches
     * the first branch of getGroupsModifiedSince. Must run inside the caller's write transaction.
     */
    public static void markGroupsUnsynced(Realm realm) {
        RealmResults<LocalGroup> items = realm.where(LocalGroup.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                findAll();

        for (LocalGroup item : items) {
            item.setObjectId("-1");
        }
    }
}
