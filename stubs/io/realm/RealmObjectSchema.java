// Stand-in for Realm (its native core can't run on the JVM): the fields of one stored class, changed by a migration.
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmObjectSchema {

    private final BaseRealm.Store store;
    private final String className;
    /** The model class, once objects of it are stored. */
    Class<?> type;
    final Set<String> fields = new LinkedHashSet<>();

    RealmObjectSchema(BaseRealm.Store store, String className) {
        this.store = store;
        this.className = className;
    }

    /** A new field starts with its type's default value in every object. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fields.contains(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.add(fieldName);
        if (type != null) {
            Field field = BaseRealm.field(type, fieldName);
            for (RealmObject object : store.table(type)) {
                BaseRealm.set(object, field, BaseRealm.defaultValue(field.getType()));
            }
        }
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (!fields.remove(fieldName)) {
            throw new IllegalStateException(fieldName + " does not exist.");
        }
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    public RealmObjectSchema addIndex(String fieldName) {
        if (!fields.contains(fieldName)) {
            throw new IllegalStateException(fieldName + " does not exist.");
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        if (type != null) {
            for (RealmObject object : store.rows(type)) {
                function.apply(new DynamicRealmObject(object, this));
            }
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
