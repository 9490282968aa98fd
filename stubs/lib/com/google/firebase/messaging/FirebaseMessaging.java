// Stand-in for com.google.firebase.messaging.FirebaseMessaging: the served one needs the default
// FirebaseApp, which nothing initializes here (no google-services configuration), so getInstance()
// threw. A registration token comes from Google's push service, which is not rebuilt here: this
// stand-in makes a random one itself, once, as the service keeps one per install, and getToken()
// answers it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final String token = new BigInteger(640, new SecureRandom()).toString(36);

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
