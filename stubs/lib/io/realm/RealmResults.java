// Stand-in for io.realm.RealmResults (Realm Java): the stored objects a query matched, taken when
// the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm mRealm;
    private final List<E> mObjects;

    RealmResults(Realm realm, List<E> objects) {
        mRealm = realm;
        mObjects = new ArrayList<>(objects);
    }

    @Override
    public E get(int location) {
        return mObjects.get(location);
    }

    @Override
    public int size() {
        return mObjects.size();
    }

    /** Deletes the matched objects; like every change, only inside a write transaction. */
    public boolean deleteAllFromRealm() {
        mRealm.checkInTransaction();
        if (mObjects.isEmpty())
            return false;
        mRealm.store().remove(mObjects);
        mObjects.clear();
        return true;
    }
}
