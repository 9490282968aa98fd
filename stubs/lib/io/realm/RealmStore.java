// Stand-in internals for Realm Java: one open database file, shared by every Realm instance on it.
// The file is JSON: {"schemaVersion": n, "schema": {class: {field: type}}, "objects": {class: [..]}}.
// Opening an older file runs the configured migration on it; the stored schema must then match the
// model classes. Commits rewrite the file, so the objects outlive the process.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

final class RealmStore {
    private static final Map<File, RealmStore> sOpenStores = new HashMap<>();
    private static final Gson sGson = new Gson();

    final RealmConfiguration configuration;
    /** Held by the thread whose instance is in a write transaction: one writer at a time. */
    final ReentrantLock writeLock = new ReentrantLock();
    /**
     * Every Realm instance on the file, on any thread, reads and edits these same objects.
     * Uncommitted changes are therefore seen by other instances at once, unlike Realm, where other
     * threads see only committed versions. A change made outside a transaction is written by
     * whichever commit comes next.
     */
    private final Map<Class<?>, List<RealmObject>> mObjects = new HashMap<>();
    /** The file's contents as last written; a cancelled transaction goes back to it. */
    private JsonObject mCommitted;
    private int mOpenCount;

    static synchronized RealmStore acquire(RealmConfiguration configuration) {
        RealmStore store = sOpenStores.get(configuration.getFile());
        if (store == null) {
            store = new RealmStore(configuration);
            sOpenStores.put(configuration.getFile(), store);
        } else if (store.configuration.getSchemaVersion() != configuration.getSchemaVersion()) {
            throw new IllegalArgumentException("Configurations cannot be different if used to open the same file: "
                    + configuration.getFile());
        }
        store.mOpenCount++;
        return store;
    }

    /** When the last instance on the file closes, the next open reads the file again. */
    static synchronized void release(RealmStore store) {
        if (--store.mOpenCount == 0)
            sOpenStores.remove(store.configuration.getFile());
    }

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        File file = configuration.getFile();
        JsonObject data = file.exists() ? read(file) : null;
        if (data != null) {
            long storedVersion = data.get("schemaVersion").getAsLong();
            long version = configuration.getSchemaVersion();
            if (storedVersion > version)
                throw new IllegalArgumentException("Provided schema version " + version
                        + " is less than last set version " + storedVersion + ".");
            String mismatch = schemaMismatch(data.getAsJsonObject("schema"));
            if (configuration.shouldDeleteRealmIfMigrationNeeded()) {
                if (storedVersion < version || mismatch != null)
                    data = null;
            } else {
                if (storedVersion < version && configuration.getMigration() != null) {
                    RealmSchema schema = new RealmSchema(data.getAsJsonObject("schema"), data.getAsJsonObject("objects"));
                    configuration.getMigration().migrate(new DynamicRealm(schema), storedVersion, version);
                    mismatch = schemaMismatch(data.getAsJsonObject("schema"));
                }
                // Realm throws RealmMigrationNeededException here, which is not an
                // IllegalStateException, so code that catches one does not catch the other.
                if (mismatch != null)
                    throw new IllegalStateException("Migration is required due to the following errors: " + mismatch);
            }
        }
        if (data == null) {
            data = new JsonObject();
            JsonObject schema = new JsonObject();
            JsonObject objects = new JsonObject();
            for (Class<? extends RealmObject> modelClass : DefaultRealmModuleMediator.MODEL_CLASSES) {
                schema.add(modelClass.getSimpleName(), describe(modelClass));
                objects.add(modelClass.getSimpleName(), new JsonArray());
            }
            data.add("schema", schema);
            data.add("objects", objects);
        }
        data.addProperty("schemaVersion", configuration.getSchemaVersion());
        mCommitted = data;
        load();
        write(data);
    }

    static void checkModel(Class<?> clazz) {
        if (!DefaultRealmModuleMediator.MODEL_CLASSES.contains(clazz))
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
    }

    /** Whether the stored class has this field (queries may only name stored fields). */
    synchronized boolean hasField(Class<?> clazz, String fieldName) {
        return mCommitted.getAsJsonObject("schema").getAsJsonObject(clazz.getSimpleName()).has(fieldName);
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> find(Class<E> clazz, Predicate<E> condition) {
        List<E> found = new ArrayList<>();
        for (RealmObject object : mObjects.get(clazz)) {
            if (condition.test((E) object))
                found.add((E) object);
        }
        return found;
    }

    /**
     * Realm's copyToRealm also copies linked objects into their own classes. Here they stay inline
     * in the object that holds them, so where() on their class does not find them.
     */
    synchronized <E extends RealmObject> E add(E object) {
        checkModel(object.getClass());
        E stored = copy(object);
        mObjects.get(object.getClass()).add(stored);
        return stored;
    }

    synchronized void remove(Collection<?> objects) {
        Set<Object> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        removed.addAll(objects);
        for (List<RealmObject> stored : mObjects.values())
            stored.removeIf(removed::contains);
    }

    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        Class<E> clazz = (Class<E>) object.getClass();
        return sGson.fromJson(sGson.toJsonTree(object, clazz), clazz);
    }

    /** Writes the current objects to the file. */
    synchronized void commit() {
        JsonObject data = mCommitted.deepCopy();
        JsonObject objects = data.getAsJsonObject("objects");
        for (Map.Entry<Class<?>, List<RealmObject>> entry : mObjects.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmObject object : entry.getValue())
                rows.add(sGson.toJsonTree(object, entry.getKey()));
            objects.add(entry.getKey().getSimpleName(), rows);
        }
        write(data);
        mCommitted = data;
    }

    /** Drops the changes made since the last commit. */
    synchronized void rollback() {
        // Reloading builds fresh instances, so objects read before the transaction are no longer
        // the stored ones, and later edits to them are lost. Realm keeps such objects valid.
        load();
    }

    private void load() {
        JsonObject objects = mCommitted.getAsJsonObject("objects");
        for (Class<? extends RealmObject> modelClass : DefaultRealmModuleMediator.MODEL_CLASSES) {
            List<RealmObject> list = new ArrayList<>();
            JsonArray rows = objects.getAsJsonArray(modelClass.getSimpleName());
            if (rows != null) {
                for (JsonElement row : rows)
                    list.add(sGson.fromJson(row, modelClass));
            }
            mObjects.put(modelClass, list);
        }
    }

    private static String schemaMismatch(JsonObject storedSchema) {
        StringBuilder errors = new StringBuilder();
        for (Class<? extends RealmObject> modelClass : DefaultRealmModuleMediator.MODEL_CLASSES) {
            String name = modelClass.getSimpleName();
            JsonObject expected = describe(modelClass);
            JsonObject stored = storedSchema.getAsJsonObject(name);
            if (stored == null)
                errors.append("\n- Class '").append(name).append("' has been added.");
            else if (!stored.equals(expected))
                errors.append("\n- Fields of '").append(name).append("' are ").append(stored)
                        .append(" in the file but ").append(expected).append(" in the model.");
        }
        return errors.length() == 0 ? null : errors.toString();
    }

    /** The stored form of a model class: its persisted fields and their type names. */
    private static JsonObject describe(Class<?> modelClass) {
        JsonObject fields = new JsonObject();
        for (Class<?> c = modelClass; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                Class<?> type = field.getType();
                String typeName;
                if (RealmList.class.isAssignableFrom(type))
                    typeName = "list:" + ((Class<?>) ((ParameterizedType) field.getGenericType())
                            .getActualTypeArguments()[0]).getSimpleName();
                else if (RealmObject.class.isAssignableFrom(type))
                    typeName = "link:" + type.getSimpleName();
                else
                    typeName = type.getSimpleName();
                fields.addProperty(field.getName(), typeName);
            }
        }
        return fields;
    }

    private static JsonObject read(File file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void write(JsonObject data) {
        File file = configuration.getFile();
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            Files.write(temp.toPath(), sGson.toJson(data).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
