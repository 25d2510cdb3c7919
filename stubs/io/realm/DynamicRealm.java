// Stand-in for Realm (its native core can't run on the JVM): untyped access to a Realm, handed to a RealmMigration.
package io.realm;

import java.util.ArrayList;

public class DynamicRealm extends BaseRealm {

    DynamicRealm(Store store) {
        super(store);
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        RealmObjectSchema schema = store.schema(className);
        return new RealmQuery<>(schema.type == null ? new ArrayList<>() : store.rows(schema.type),
                object -> new DynamicRealmObject(object, schema));
    }
}
