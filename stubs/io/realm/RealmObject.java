// Stand-in for Realm (its native core can't run on the JVM): base class of the stored model classes.
package io.realm;

public abstract class RealmObject {

    /** The store holding this object; null while it is unmanaged. */
    transient BaseRealm.Store store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        if (!store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        store.delete(this);
    }
}
