// Stand-in for io.realm.DynamicRealm (Realm Java): the schema-level view of a stored file that a
// RealmMigration receives.
package io.realm;

public class DynamicRealm {
    private final RealmSchema mSchema;

    DynamicRealm(RealmSchema schema) {
        mSchema = schema;
    }

    public RealmSchema getSchema() {
        return mSchema;
    }
}
