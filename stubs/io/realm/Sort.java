// Stand-in for Realm (its native core can't run on the JVM): sort direction of a query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
