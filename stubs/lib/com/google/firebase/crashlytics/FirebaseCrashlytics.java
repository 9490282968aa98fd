// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics: the served one needs the
// default FirebaseApp, which nothing initializes here (no google-services configuration), so every
// call threw. This one keeps the recent log lines, the user id and the custom keys, and writes each
// recorded exception with them to logcat instead of sending a report.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 64;
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private final ArrayDeque<String> mLog = new ArrayDeque<>();
    private final Map<String, String> mCustomKeys = new LinkedHashMap<>();
    private String mUserId;

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /** Only the latest MAX_LOG_LINES lines go with the next recorded exception. */
    public synchronized void log(String message) {
        if (mLog.size() == MAX_LOG_LINES)
            mLog.removeFirst();
        mLog.addLast(message);
    }

    public synchronized void setUserId(String identifier) {
        mUserId = identifier;
    }

    public synchronized void setCustomKey(String key, int value) {
        mCustomKeys.put(key, String.valueOf(value));
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        Log.w(TAG, "Non-fatal exception; user " + mUserId + ", keys " + mCustomKeys
                + ", log " + String.join("\n", mLog), throwable);
    }
}
