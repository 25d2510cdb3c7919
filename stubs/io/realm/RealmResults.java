// Stand-in for Realm (its native core can't run on the JVM): the objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(List<E> objects) {
        super(objects);
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = !isEmpty();
        for (E object : this) {
            ((RealmObject) object).deleteFromRealm();
        }
        clear();
        return deleted;
    }
}
