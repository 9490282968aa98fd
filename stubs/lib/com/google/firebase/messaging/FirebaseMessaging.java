// Stand-in for com.google.firebase.messaging.FirebaseMessaging: the served one needs the default
// FirebaseApp, which nothing initializes here (no google-services configuration), so getInstance()
// threw. A registration token only comes from Google's servers, which can't be reached here, so
// getToken() fails the way it does offline.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
