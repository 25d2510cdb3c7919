// Stand-in for Realm (its native core can't run on the JVM): objects are kept in memory, one store per Realm file.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm extends BaseRealm {

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private Realm(Store store) {
        super(store);
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(Store.open(configuration));
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            store.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create " + clazz.getSimpleName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store.rows(clazz), object -> clazz.cast(object));
    }

    /** Copies an unmanaged object (and the unmanaged objects it links to) into the Realm and returns the managed copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        return copy(object, true);
    }

    /** A detached copy: changes to it are not saved. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        if (object.store != store) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return copy(object, false);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean toRealm) {
        if (toRealm && object.store == store) {
            return object;
        }
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (java.lang.reflect.Field field : fields(object.getClass())) {
                Object value = get(object, field);
                if (value instanceof RealmList) {
                    RealmList<RealmObject> list = new RealmList<>();
                    for (Object element : (RealmList<?>) value) {
                        list.add(copy((RealmObject) element, toRealm));
                    }
                    value = list;
                } else if (value instanceof RealmObject) {
                    value = copy((RealmObject) value, toRealm);
                }
                set(copy, field, value);
            }
            if (toRealm) {
                store.add(copy);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not copy " + object.getClass().getSimpleName(), e);
        }
    }
}
