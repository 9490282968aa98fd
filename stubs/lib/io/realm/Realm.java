// Stand-in for io.realm.Realm (Realm Java, whose native library can't load on a desktop JVM): an
// object store in the app's files dir with write transactions, queries and copies of the app's
// models (see RealmStore for the file).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {
    private static File sFilesDir;
    private static RealmConfiguration sDefaultConfiguration;
    private static ExecutorService sAsyncExecutor;

    private final RealmStore mStore;
    private boolean mInTransaction;
    private boolean mClosed;

    private Realm(RealmStore store) {
        mStore = store;
    }

    /** Files go to the context's files dir; the default configuration becomes default.realm there. */
    public static synchronized void init(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Non-null context required.");
        sFilesDir = context.getFilesDir();
        setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    static synchronized File getFilesDir() {
        if (sFilesDir == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return sFilesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = sDefaultConfiguration;
        }
        if (configuration == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        // Each call makes a new instance. Realm instead hands a thread one reference-counted
        // instance and refuses its use from any other thread. Here no thread is checked, and
        // because writeLock is reentrant, a second instance on the same thread can also begin a
        // transaction.
        return new Realm(RealmStore.acquire(configuration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Waits while another instance on the same file is writing. */
    public void beginTransaction() {
        checkOpen();
        if (mInTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction");
        mStore.writeLock.lock();
        mInTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            mStore.commit();
        } finally {
            endTransaction();
        }
    }

    /**
     * This is private here, while Realm's cancelTransaction is public, so callers reach it only
     * through a failing executeTransaction or through close.
     */
    private void cancelTransaction() {
        checkInTransaction();
        try {
            mStore.rollback();
        } finally {
            endTransaction();
        }
    }

    private void endTransaction() {
        mInTransaction = false;
        mStore.writeLock.unlock();
    }

    /** Stores a copy of the object and returns the stored one. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object == null)
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return mStore.add(object);
    }

    /** Copies that stay usable after close and are no longer tied to the store. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        // Realm refuses unmanaged or deleted objects here; this copies whatever it is given.
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects)
            copies.add(RealmStore.copy(object));
        return copies;
    }

    /** Runs the transaction on this thread; a failed one is cancelled and its exception rethrown. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null)
            throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (mInTransaction)
                cancelTransaction();
            throw e;
        }
    }

    /**
     * Runs the transaction on a background thread with its own instance; a failed one is
     * cancelled. onSuccess is posted to this thread's looper after the commit.
     */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /**
     * This returns nothing, while Realm returns a RealmAsyncTask that can cancel the pending
     * transaction.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        checkOpen();
        if (transaction == null)
            throw new IllegalArgumentException("Transaction should not be null");
        Looper looper = Looper.myLooper();
        if (looper == null)
            throw new IllegalStateException("Asynchronous transactions need a Looper thread");
        final Handler handler = new Handler(looper);
        final RealmConfiguration configuration = mStore.configuration;
        asyncExecutor().execute(() -> {
            Realm realm = getInstance(configuration);
            try {
                realm.beginTransaction();
                try {
                    transaction.execute(realm);
                    realm.commitTransaction();
                } catch (RuntimeException | Error e) {
                    if (realm.mInTransaction)
                        realm.cancelTransaction();
                    handler.post(() -> {
                        throw new IllegalStateException("Async transaction failed", e);
                    });
                    return;
                }
            } finally {
                realm.close();
            }
            if (onSuccess != null)
                handler.post(onSuccess::onSuccess);
        });
    }

    /** An open transaction is cancelled. */
    public void close() {
        if (mClosed)
            return;
        if (mInTransaction)
            cancelTransaction();
        mClosed = true;
        RealmStore.release(mStore);
    }

    RealmStore store() {
        return mStore;
    }

    void checkOpen() {
        if (mClosed)
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    void checkInTransaction() {
        checkOpen();
        if (!mInTransaction)
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    private static synchronized ExecutorService asyncExecutor() {
        if (sAsyncExecutor == null) {
            sAsyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Realm async transactions");
                thread.setDaemon(true);
                return thread;
            });
        }
        return sAsyncExecutor;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }
}
