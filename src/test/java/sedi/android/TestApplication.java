package sedi.android;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric runs this in place of {@link Application} (its "Test" name prefix): the app's own
 * onCreate runs for every test, and WorkManager, which that onCreate initializes once per process
 * on a device, is released after each test so the next test's onCreate can initialize it again.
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
    }
}
