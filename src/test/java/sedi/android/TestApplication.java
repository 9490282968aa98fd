package sedi.android;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import sedi.android.net.socket_helper.SocketManager;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;

/**
 * Robolectric runs this in place of {@link Application} (its "Test" name prefix): the app's own
 * onCreate runs for every test, and WorkManager, which that onCreate initializes once per process
 * on a device, is released after each test so the next test's onCreate can initialize it again,
 * on that test's application (else workers would run on the first test's and load its Prefs).
 * The main activity is ended as far as this JVM allows (its onDestroy would exit the process):
 * finish stops its GPS timer and drops the connection, and the process-wide flags go back to what a
 * new process starts with, so nothing of one test runs on into the next.
 */
public class TestApplication extends Application implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        WorkManagerImpl.setDelegate(null);
        try {
            Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            workManager.setAccessible(true);
            workManager.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        if (SeDiDriverClient.Instance != null)
            SeDiDriverClient.Instance.finish();
        SeDiDriverClient.Instance = null;
        SeDiDriverClient.IsFirstAuthorization = true;
        SeDiDriverClient.IsFullAuthorized = false;
        SmsAuthorizationDialog.isShowing = false;
        SocketManager.GetInstance().setConnectionStep(0);
        // ---- the notification helper (and its channels) is made anew by the next onCreate
        try {
            Field notifications = NotificationHelper.class.getDeclaredField("mInstance");
            notifications.setAccessible(true);
            notifications.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
