/*
 * Tracks one outstanding remote command and delivers its outcome in one of two modes chosen by the
 * constructor. With a callback, stopWait runs the callback on the UI thread and removes this
 * instance from RemoteCommandSynchronizerCollection. Without one, stopWait stores the result and
 * error text and sets an AutoResetEvent, so a thread blocked in waitSync or waitResultSync wakes
 * up and reads them. setServerDisconnected takes the same fork for a lost connection. One thread
 * calls a wait method, and another thread later calls stopWait or setServerDisconnected to release
 * it.
 */
package sedi.android.net.remote_command;

import org.joda.time.DateTime;

import sedi.android.async.AsyncAction;
import sedi.android.net.remote_command.Exceptions.RemoteClientException;
import sedi.android.net.remote_command.Exceptions.ServiceConnectionException;
import sedi.android.net.remote_command.Exceptions.TimeoutException;
import sedi.android.net.remote_command.ServiceDiagnostics.ServiceDiagnosticsHelper;
import sedi.android.net.remote_command.ServiceDiagnostics.ServiceErrorType;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;
import sedi.driverclient.SeDiDriverClient;

public class RemoteCommandSynchronizer {
    public byte[] command;
    /**
     * Starts at construction time; being public and mutable, other code may overwrite it.
     */
    public DateTime lastSendTime = DateTime.now();
    public IRemoteCallback remoteCallback;
    public boolean guaranteedDelivery;
    public String commandId;

    private Object result;
    private String exception;
    private boolean serverDisconnected;
    private AutoResetEvent startWaitingEvent;
    private Class<?> returnType;
    /**
     * Wall-clock start in milliseconds, used by stopWait to measure how long the command took.
     */
    private final long startTime;
    private final RemoteCommands remoteCommand;

    /**
     * Callback-mode constructor: it creates no AutoResetEvent, so the outcome reaches the caller
     * only through remoteCallback.
     */
    public RemoteCommandSynchronizer(byte[] command, String commandId, Class<?> returnType, IRemoteCallback remoteCallback, boolean guaranteedDelivery, RemoteCommands remoteCommand) {
        this.command = command;
        this.commandId = commandId;
        this.remoteCallback = remoteCallback;
        this.returnType = returnType;
        this.guaranteedDelivery = guaranteedDelivery;
        this.remoteCommand = remoteCommand;

        this.startTime = System.currentTimeMillis();
    }

    /**
     * Blocking-mode constructor: remoteCallback stays null, so stopWait and setServerDisconnected
     * take their signalling branches and set the event created here.
     */
    public RemoteCommandSynchronizer(byte[] command, String commandId, RemoteCommands remoteCommand) {
        this.command = command;
        this.commandId = commandId;
        this.startWaitingEvent = new AutoResetEvent();
        this.remoteCommand = remoteCommand;

        this.startTime = System.currentTimeMillis();
    }

    public void waitSync(int millisecondsTimeout) throws InterruptedException, TimeoutException, RemoteClientException, ServiceConnectionException {

        // A true result means the event was set in time; false leads to the timeout branch.
        if (this.startWaitingEvent.Wait(millisecondsTimeout)) {

            // Disconnection is checked before the error text, so a lost connection wins over any
            // stored error.
            if (serverDisconnected == true) {
                throw new ServiceConnectionException();
            }

            // An empty error string counts as success, the same as null.
            if (this.exception != null && this.exception.length() > 0) {
                throw new RemoteClientException(this.exception);
            }
        } else {
            // On timeout the command bytes are saved for diagnostics before TimeoutException is
            // thrown.
            ServiceDiagnosticsHelper.Save(this.command, ServiceErrorType.TimeOut);
            throw new TimeoutException();
        }
    }

    public Object waitResultSync(int millisecondsTimeout, Class<?> type) throws Exception {

        if (startWaitingEvent.Wait(millisecondsTimeout)) {

            if (this.serverDisconnected) {
                throw new ServiceConnectionException();
            }

            if (this.exception != null && this.exception.length() > 0) {
                throw new RemoteClientException(this.exception);
            }

            // A null result returns null without calling DeserializeResult; otherwise the stored
            // object is converted to the requested type.
            if (this.result == null) {
                return null;
            }

            return RemoteCommandHelper.DeserializeResult(this.result, type);
        } else {
            ServiceDiagnosticsHelper.Save(this.command, ServiceErrorType.TimeOut);
            throw new TimeoutException();
        }
    }

    public void stopWait(final Object result, final String exception, final String ex) {
        // Elapsed time since construction; for example, a start at 1000 and a finish at 12500 give
        // 11500 ms, which is above the 10000 ms threshold and gets logged.
        long milliseconds = System.currentTimeMillis() - startTime;

        if (milliseconds > 10000) {
            LogUtil.log(LogUtil.INFO, "Command: %s; Executed in %d ms.", remoteCommand, milliseconds);
        }

        if (this.remoteCallback != null) {
            // The callback runs on the UI thread; any exception from building the error,
            // deserializing or the callback itself is only logged and never reaches the caller of
            // stopWait.
            SeDiDriverClient.Instance.runOnUiThread(() -> {
                try {
                    RemoteClientException ex1 = null;
                    if (exception != null && exception.length() > 0) {
                        ex1 = new RemoteClientException(exception, ex);
                    }

                    remoteCallback.Callback(ex1, (result != null) ? RemoteCommandHelper.DeserializeResult(result, returnType) : null);
                } catch (Exception e) {
                    LogUtil.log(LogUtil.INFO, "Command: %s; Callback failed: %s", remoteCommand, e);
                }
            });

            // Removal from the collection is posted separately and asynchronously, so it is not
            // ordered against the UI-thread callback.
            AsyncAction.run(() -> {
                RemoteCommandSynchronizerCollection.GetInstance().Remove(RemoteCommandSynchronizer.this);
                return null;
            });
        } else {
            // Result and error are stored before Set, so the woken waiter sees them.
            this.result = result;
            this.exception = exception;
            this.startWaitingEvent.Set();
        }
    }

    public void setServerDisconnected() {
        // Unlike stopWait, the callback runs here on the calling thread and the removal is
        // synchronous; a callback failure is shown as an error toast and does not prevent the
        // removal.
        if (remoteCallback != null) {
            try {
                remoteCallback.Callback(new ServiceConnectionException(), null);
            } catch (Exception ex) {
                ToastHelper.showError(53, ex);
            }
            RemoteCommandSynchronizerCollection.GetInstance().Remove(RemoteCommandSynchronizer.this);
        } else {
            serverDisconnected = true;
            startWaitingEvent.Set();
        }
    }
}
