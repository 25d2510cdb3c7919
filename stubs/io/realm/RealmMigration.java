// Stand-in for Realm (its native core can't run on the JVM): upgrades a Realm whose schema version is older than the configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
