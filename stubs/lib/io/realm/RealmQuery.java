// Stand-in for io.realm.RealmQuery (Realm Java): conditions on stored fields, all of which an
// object must meet.
package io.realm;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm mRealm;
    private final Class<E> mClass;
    private Predicate<E> mCondition = object -> true;

    RealmQuery(Realm realm, Class<E> clazz) {
        RealmStore.checkModel(clazz);
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, fieldValue -> value == null ? fieldValue == null
                : fieldValue instanceof Number && ((Number) fieldValue).longValue() == value.longValue());
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return where(fieldName, fieldValue -> !Objects.equals(fieldValue, value));
    }

    /** Strings and lists that are neither null nor empty. */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return where(fieldName, fieldValue -> fieldValue instanceof String ? !((String) fieldValue).isEmpty()
                : fieldValue instanceof Collection && !((Collection<?>) fieldValue).isEmpty());
    }

    /** Conditions are joined by AND anyway; this only reads as the callers write it. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmResults<E> findAll() {
        mRealm.checkOpen();
        // The results are a snapshot taken now, while Realm's RealmResults update themselves after
        // later commits on a looper thread.
        return new RealmResults<>(mRealm, mRealm.store().find(mClass, mCondition));
    }

    public E findFirst() {
        mRealm.checkOpen();
        List<E> found = mRealm.store().find(mClass, mCondition);
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        // Only a field declared on the queried class is accepted. A linked path such as "a.b",
        // which Realm queries across links, fails here with IllegalArgumentException.
        if (!mRealm.store().hasField(mClass, fieldName))
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + mClass.getSimpleName() + "'.");
        Field field = findField(fieldName);
        Predicate<E> previous = mCondition;
        mCondition = object -> previous.test(object) && test.test(read(field, object));
        return this;
    }

    private Field findField(String fieldName) {
        for (Class<?> c = mClass; c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + mClass.getName());
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
