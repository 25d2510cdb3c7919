// Stand-in for Realm (its native core can't run on the JVM): one stored object read and written by field name.
package io.realm;

import java.lang.reflect.Field;
import java.util.Date;

public class DynamicRealmObject {

    final RealmObject object;
    private final RealmObjectSchema schema;

    DynamicRealmObject(RealmObject object, RealmObjectSchema schema) {
        this.object = object;
        this.schema = schema;
    }

    public boolean hasField(String fieldName) {
        return schema.hasField(fieldName);
    }

    public String getString(String fieldName) {
        return (String) BaseRealm.get(object, field(fieldName));
    }

    public long getLong(String fieldName) {
        return ((Number) BaseRealm.get(object, field(fieldName))).longValue();
    }

    public void setString(String fieldName, String value) {
        BaseRealm.set(object, field(fieldName), value);
    }

    public void setBoolean(String fieldName, boolean value) {
        BaseRealm.set(object, field(fieldName), value);
    }

    public void setDate(String fieldName, Date value) {
        BaseRealm.set(object, field(fieldName), value);
    }

    private Field field(String fieldName) {
        if (!schema.hasField(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        return BaseRealm.field(object.getClass(), fieldName);
    }
}
