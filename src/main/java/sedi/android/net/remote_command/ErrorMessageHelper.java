/*
 * Sorts a failure into one of two handling paths: connection-type exceptions go to the log and a
 * socket reconnect, and anything else is shown to the user as an error toast.
 */
package sedi.android.net.remote_command;

import sedi.android.net.remote_command.Exceptions.RemoteClientException;
import sedi.android.net.remote_command.Exceptions.ServiceConnectionException;
import sedi.android.net.remote_command.Exceptions.TimeoutException;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;

public class ErrorMessageHelper {
    public static void ShowMessage(Exception ex) {

        // A null exception is ignored, so callers can pass a callback's error argument without
        // checking it first.
        if (ex == null)
            return;

        // Connection errors are only logged and trigger a reconnect
        if (ex.getClass() == TimeoutException.class ||
                ex.getClass() == ServiceConnectionException.class ||
                ex.getClass() == RemoteClientException.class) {
            LogUtil.log(ex);

            SocketManager.GetInstance().Connect();
        } else {
            ToastHelper.showError(50, ex);
        }
    }
}
