// Stand-in for Realm (its native core can't run on the JVM): the classes of a Realm, during a migration.
package io.realm;

public class RealmSchema {

    private final BaseRealm.Store store;

    RealmSchema(BaseRealm.Store store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        return store.schema(className);
    }
}
