/*
 * Checks that AsyncAction.run does its work on a thread other than the main looper's, and then
 * hands the return value, or the exception the work threw, to a feedback callback on the main
 * looper's thread. Each test goes through run, which records the threads and the outcome in a
 * Delivery. It then drives the main looper with awaitFeedback until the callback has fired.
 */
package sedi.android.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Work runs off the main thread; its result or its exception reaches the feedback on the main
 * thread. Only the Android main looper is needed, so a plain Application hosts the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncActionTest {

    /**
     * The work lambda writes workThread; the feedback writes the other fields. The feedback sets
     * delivered last, so once delivered is true, error and result are filled.
     */
    private static class Delivery<T> {
        Thread workThread;
        Thread feedbackThread;
        Exception error;
        T result;
        boolean delivered;
    }

    /** Runs the main looper until the feedback has come, for at most 5 s. */
    private static void awaitFeedback(Delivery<?> delivery) throws InterruptedException {
        // 500 rounds of 10 ms sleep bound the wait at about 5 s. The feedback is posted to the
        // main looper, so it runs only when idle drains that looper's queue.
        for (int i = 0; i < 500 && !delivery.delivered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("feedback delivered", true, delivery.delivered);
    }

    private static <T> Delivery<T> run(IFunc<T> work) throws InterruptedException {
        Delivery<T> delivery = new Delivery<>();
        // The wrapper around work captures the worker thread before calling it, so a value and a
        // throw are recorded alike.
        AsyncAction.run(() -> {
            delivery.workThread = Thread.currentThread();
            return work.Func();
        }, (ex, result) -> {
            delivery.feedbackThread = Thread.currentThread();
            delivery.error = ex;
            delivery.result = result;
            delivery.delivered = true;
        });
        awaitFeedback(delivery);
        return delivery;
    }

    @Test
    public void resultComesToFeedbackOnMainThread() throws InterruptedException {
        Delivery<Integer> delivery = run(() -> 42);

        assertNotSame(Looper.getMainLooper().getThread(), delivery.workThread);
        assertSame(Looper.getMainLooper().getThread(), delivery.feedbackThread);
        assertNull(delivery.error);
        assertEquals(Integer.valueOf(42), delivery.result);
    }

    @Test
    public void errorComesToFeedbackOnMainThread() throws InterruptedException {
        Exception failure = new Exception("server did not answer");
        // Func may throw a checked exception, so the work throws this exact instance. The test
        // then checks by identity that this same object reaches the feedback, with a null result.
        Delivery<Integer> delivery = run(() -> {
            throw failure;
        });

        assertSame(Looper.getMainLooper().getThread(), delivery.feedbackThread);
        assertSame(failure, delivery.error);
        assertNull(delivery.result);
    }
}
