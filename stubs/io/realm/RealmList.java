// Stand-in for Realm (its native core can't run on the JVM): a list of linked objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
