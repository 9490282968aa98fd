// Stand-in for io.realm.RealmSchema (Realm Java): the editable list of stored classes a migration
// sees through DynamicRealm.getSchema().
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class RealmSchema {
    private final JsonObject mClasses;
    private final JsonObject mRows;

    /** Works on the stored file's "schema" and "objects" sections in place. */
    RealmSchema(JsonObject classes, JsonObject rows) {
        mClasses = classes;
        mRows = rows;
    }

    public RealmObjectSchema get(String className) {
        if (!contains(className))
            return null;
        if (!mRows.has(className))
            mRows.add(className, new JsonArray());
        return new RealmObjectSchema(className, mClasses.getAsJsonObject(className), mRows.getAsJsonArray(className));
    }

    public boolean contains(String className) {
        return mClasses.has(className);
    }

    public RealmObjectSchema create(String className) {
        if (contains(className))
            throw new IllegalArgumentException("Class already exists: " + className);
        mClasses.add(className, new JsonObject());
        mRows.add(className, new JsonArray());
        return get(className);
    }
}
