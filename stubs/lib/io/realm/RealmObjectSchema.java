// Stand-in for io.realm.RealmObjectSchema (Realm Java): one stored class's fields, edited by a
// migration. Field types are kept as names: "int", "String", "link:NameId", "list:ShortCarInfo".
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmObjectSchema {
    private final String mClassName;
    private final JsonObject mFields;
    private final JsonArray mRows;

    RealmObjectSchema(String className, JsonObject fields, JsonArray rows) {
        mClassName = className;
        mFields = fields;
        mRows = rows;
    }

    public boolean hasField(String fieldName) {
        return mFields.has(fieldName);
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(mFields.keySet()));
    }

    /** Stored objects read a new field as its type's default (0, false or null). */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return putField(fieldName, fieldType.getSimpleName());
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return putField(fieldName, "link:" + objectSchema.mClassName);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return putField(fieldName, "list:" + objectSchema.mClassName);
    }

    /** Drops the field and its values from every stored object of this class. */
    public RealmObjectSchema removeField(String fieldName) {
        if (!hasField(fieldName))
            throw new IllegalStateException(fieldName + " does not exist in " + mClassName);
        mFields.remove(fieldName);
        for (JsonElement row : mRows)
            row.getAsJsonObject().remove(fieldName);
        return this;
    }

    private RealmObjectSchema putField(String fieldName, String typeName) {
        if (hasField(fieldName))
            throw new IllegalArgumentException("Field already exists in '" + mClassName + "': " + fieldName);
        mFields.addProperty(fieldName, typeName);
        return this;
    }
}
