package sedi.android.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;

import javax.net.ssl.SSLException;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import sedi.android.Application;
import sedi.android.net.remote_command.Exceptions.RemoteClientException;
import sedi.android.net.remote_command.Exceptions.ServiceConnectionException;
import sedi.android.net.remote_command.Exceptions.TimeoutException;
import sedi.android.objects.Driver;

/**
 * Messages go only to Crashlytics; logcat gets only throwables and this class's own failures.
 */
public class LogUtil {
    public static final int INFO = 1;
    public static final int ERROR = 2;
    public static final int WARNING = 3;
    private static final String DRIVER_ID_KEY = "DriverID";

    private static String TAG;

    /**
     * Must run before any logging, or TAG stays null in the logcat calls.
     */
    public static void init(Context context) {
        TAG = context.getPackageName() + "_log";
    }

    /**
     * Formatting happens only when there are params, so a bare message containing "%" is passed
     * through unchanged. Format errors and Crashlytics errors are caught and sent to logcat.
     */
    public static void log(final int type, final String message, final Object... params) {
        try {
            String mymessage = message;
            if (params != null && params.length >= 1) {
                mymessage = String.format(mymessage, params);
            }
            if (mymessage != null) {

                // The user id and key are set only for a positive driver id.
                int driverId = Driver.me().getDriverId();

                if (driverId > 0) {
                    FirebaseCrashlytics.getInstance().setUserId(String.valueOf(driverId));
                    FirebaseCrashlytics.getInstance().setCustomKey(DRIVER_ID_KEY, driverId);
                }
                FirebaseCrashlytics.getInstance().log(WrapperCrashliticsLogsKt.wrapLogs(mymessage));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * trace[0] is this method, so trace[1] is the caller, for example "[Foo.java : bar : 42
     * line]".
     */
    public static void log(Throwable e) {
        String shortStackTrace;
        StackTraceElement[] trace = new Exception().getStackTrace();
        shortStackTrace = String.format("[%s : %s : %d line]", trace[1].getFileName(), trace[1].getMethodName(), trace[1].getLineNumber());

        try {
            logToFirebaseCrashlytics(e);
            Log.e(TAG, shortStackTrace + ":" + e.getMessage(), e);
        } catch (Exception ex) {
            // A failure while logging goes back into this method once more with the new exception.
            log(ex);
        }
    }

    /**
     * Connection-type exceptions, including their subclasses because instanceof is used, and
     * "Broken pipe" messages are expected. They are never recorded.
     */
    public static void logToFirebaseCrashlytics(Throwable e) {
        if (e instanceof ServiceConnectionException ||
            e instanceof NotYetConnectedException ||
            e instanceof SocketTimeoutException ||
            e instanceof TimeoutException ||
            e instanceof UnknownHostException ||
            e instanceof RemoteClientException ||
            e instanceof SSLException ||
            e instanceof SocketException ||
            e instanceof ClosedChannelException ||
            e instanceof WebsocketNotConnectedException) {
            return;
        }

        if (e.getMessage() != null && e.getMessage().equals("Broken pipe")) {
            return;
        }

        FirebaseCrashlytics.getInstance().setCustomKey(DRIVER_ID_KEY, Driver.me().getDriverId());
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Index 2 skips this helper and its direct caller, so it points at the caller's caller.
     */
    private static String getStackTrace() {
        String shortStackTrace;
        StackTraceElement[] trace = new Exception().getStackTrace();
        shortStackTrace = String.format("[%s : %s : %d line]", trace[2].getFileName(), trace[2].getMethodName(), trace[2].getLineNumber());
        return shortStackTrace;
    }

    private static String getLogFolderPath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/" + Application.getInstance().getPackageName() + "/";
    }

    private static void writeToFile(String message) {
    }
}
