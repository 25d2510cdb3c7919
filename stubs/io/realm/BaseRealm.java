// Stand-in for Realm (its native core can't run on the JVM): the in-memory store and transactions shared by Realm and DynamicRealm.
package io.realm;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

abstract class BaseRealm implements Closeable {

    final Store store;
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;

    BaseRealm(Store store) {
        this.store = store;
    }

    public void beginTransaction() {
        if (savedTables != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject object : table.getValue()) {
                List<Field> fields = fields(object.getClass());
                Object[] values = new Object[fields.size() * 2];
                for (int i = 0; i < fields.size(); i++) {
                    values[i * 2] = get(object, fields.get(i));
                    if (values[i * 2] instanceof RealmList) {
                        values[i * 2 + 1] = new ArrayList<>((RealmList<?>) values[i * 2]);
                    }
                }
                savedValues.put(object, values);
            }
        }
    }

    public void commitTransaction() {
        endTransaction();
    }

    @SuppressWarnings("unchecked")
    public void cancelTransaction() {
        if (savedTables == null) {
            throw new IllegalStateException("Not in a write transaction.");
        }
        for (List<RealmObject> table : store.tables.values()) {
            for (RealmObject object : table) {
                if (!savedValues.containsKey(object)) {
                    object.store = null;
                }
            }
        }
        synchronized (store) {
            store.tables.clear();
            store.tables.putAll(savedTables);
        }
        for (Map.Entry<RealmObject, Object[]> saved : savedValues.entrySet()) {
            RealmObject object = saved.getKey();
            object.store = store;
            List<Field> fields = fields(object.getClass());
            Object[] values = saved.getValue();
            for (int i = 0; i < fields.size(); i++) {
                set(object, fields.get(i), values[i * 2]);
                if (values[i * 2] instanceof RealmList) {
                    RealmList<Object> list = (RealmList<Object>) values[i * 2];
                    list.clear();
                    list.addAll((List<Object>) values[i * 2 + 1]);
                }
            }
        }
        endTransaction();
    }

    private void endTransaction() {
        if (savedTables == null) {
            throw new IllegalStateException("Not in a write transaction.");
        }
        savedTables = null;
        savedValues = null;
        store.lock.unlock();
    }

    public boolean isInTransaction() {
        return savedTables != null;
    }

    /** A transaction left open is cancelled. */
    @Override
    public void close() {
        if (savedTables != null) {
            cancelTransaction();
        }
    }

    void checkInTransaction() {
        if (!store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** The persisted fields of a model class: its own and its model superclasses', not static or transient. */
    static List<Field> fields(Class<?> type) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(type);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(type, fields);
            }
            return fields;
        }
    }

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in '" + type.getSimpleName() + "'.");
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        return null;
    }

    /** One Realm file: its objects by class, its schema and its version. */
    static final class Store {
        private static final Map<String, Store> OPEN = new HashMap<>();

        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        final Map<String, RealmObjectSchema> schemas = new HashMap<>();
        final ReentrantLock lock = new ReentrantLock();
        long version;

        /** Opens the store at the configuration's path, running its migration when the stored version is older. */
        static Store open(RealmConfiguration configuration) {
            synchronized (OPEN) {
                Store store = OPEN.get(configuration.path);
                if (store == null) {
                    store = new Store();
                    store.version = configuration.schemaVersion;
                    OPEN.put(configuration.path, store);
                } else if (store.version > configuration.schemaVersion) {
                    throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                            + " is less than last set version " + store.version + ".");
                } else if (store.version < configuration.schemaVersion) {
                    if (configuration.migration == null) {
                        throw new IllegalStateException("Migration is required due to the following errors: schema version "
                                + store.version + " differs from " + configuration.schemaVersion + ".");
                    }
                    DynamicRealm realm = new DynamicRealm(store);
                    realm.beginTransaction();
                    try {
                        configuration.migration.migrate(realm, store.version, configuration.schemaVersion);
                        store.version = configuration.schemaVersion;
                        realm.commitTransaction();
                    } finally {
                        realm.close();
                    }
                }
                return store;
            }
        }

        /** A copy of the class's objects, safe to read while another thread writes. */
        synchronized List<RealmObject> rows(Class<?> type) {
            return new ArrayList<>(table(type));
        }

        synchronized List<RealmObject> table(Class<?> type) {
            List<RealmObject> table = tables.get(type);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(type, table);
                schema(type.getSimpleName());
            }
            return table;
        }

        /**
         * The schema of a class by name. A class with no objects yet is looked for beside the stored
         * model classes; one not found there has no fields.
         */
        synchronized RealmObjectSchema schema(String className) {
            RealmObjectSchema schema = schemas.get(className);
            if (schema == null) {
                schema = new RealmObjectSchema(this, className);
                schemas.put(className, schema);
            }
            if (schema.type == null) {
                for (Class<?> type : new ArrayList<>(tables.keySet())) {
                    try {
                        Class<?> found = Class.forName(type.getPackage().getName() + "." + className, false, type.getClassLoader());
                        if (RealmObject.class.isAssignableFrom(found)) {
                            schema.type = found;
                            for (Field field : fields(found)) {
                                schema.fields.add(field.getName());
                            }
                            table(found);
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        // not a model class of that package
                    }
                }
            }
            return schema;
        }

        synchronized void add(RealmObject object) {
            table(object.getClass()).add(object);
            object.store = this;
        }

        /** Removes the object and every link to it. */
        synchronized void delete(RealmObject object) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                table.remove(object);
            }
            for (List<RealmObject> other : tables.values()) {
                for (RealmObject row : other) {
                    for (Field field : fields(row.getClass())) {
                        Object value = get(row, field);
                        if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(element -> element == object);
                        } else if (value == object) {
                            set(row, field, null);
                        }
                    }
                }
            }
            object.store = null;
        }
    }
}
