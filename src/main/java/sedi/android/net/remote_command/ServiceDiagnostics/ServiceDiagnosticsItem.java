/*
 * Record of one service failure: its time, ServiceErrorType and RemoteCommands value. The
 * two-argument constructor stamps the current Joda DateTime, while the empty one leaves every
 * field null.
 */
package sedi.android.net.remote_command.ServiceDiagnostics;

import org.joda.time.DateTime;

import sedi.android.net.remote_command.RemoteCommands;

public class ServiceDiagnosticsItem {
    public DateTime ErrorTime;
    public ServiceErrorType ErrorType;
    public RemoteCommands RemoteCommand;

    public ServiceDiagnosticsItem() {
    }

    public ServiceDiagnosticsItem(ServiceErrorType errorType, RemoteCommands remoteCommand) {
        this.ErrorTime = DateTime.now();
        this.ErrorType = errorType;
        this.RemoteCommand = remoteCommand;
    }
}
