package sedi.android.net.remote_command;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import sedi.android.net.socket_helper.SocketManager;
import sedi.android.utils.LogUtil;

/**
 * The commands sent to the server whose reply is still awaited. A reply is matched to its
 * synchronizer by CommandId. When the connection drops, every command waits no more (the
 * blocking caller or the callback gets ServiceConnectionException) except those sent with
 * guaranteed delivery (the deferred queue): these stay and are sent again, with the same bytes
 * and CommandId, once the connection is back.
 */
public class RemoteCommandSynchronizerCollection {
    private static final RemoteCommandSynchronizerCollection instance = new RemoteCommandSynchronizerCollection();

    private final List<RemoteCommandSynchronizer> synchronizers = new ArrayList<>();

    public static RemoteCommandSynchronizerCollection GetInstance() {
        return instance;
    }

    public void Add(RemoteCommandSynchronizer synchronizer) {
        synchronized (synchronizers) {
            synchronizers.add(synchronizer);
        }
    }

    public void Remove(RemoteCommandSynchronizer synchronizer) {
        synchronized (synchronizers) {
            synchronizers.remove(synchronizer);
        }
    }

    /**
     * Hands the reply to the command with this id. The entry is taken out first, so a second
     * reply to the same id (after a deferred command was sent twice) is ignored.
     */
    public void Stop(String commandId, Object result, String exception, String exceptionType) {
        RemoteCommandSynchronizer found = null;
        synchronized (synchronizers) {
            for (RemoteCommandSynchronizer synchronizer : synchronizers) {
                if (synchronizer.commandId != null && synchronizer.commandId.equals(commandId)) {
                    found = synchronizer;
                    break;
                }
            }
            if (found != null)
                synchronizers.remove(found);
        }
        if (found != null)
            found.stopWait(result, exception, exceptionType);
    }

    /**
     * Sends the deferred commands again. Nothing is sent unless the socket really is connected.
     */
    public void ServerConnected() {
        if (!SocketManager.GetInstance().IsConnected())
            return;
        for (RemoteCommandSynchronizer synchronizer : snapshot(true)) {
            try {
                synchronizer.lastSendTime = DateTime.now();
                ServerProxy.GetInstance().SendRemoteCommandData(synchronizer.command);
            } catch (Exception ex) {
                LogUtil.log(ex);
            }
        }
    }

    /**
     * Ends the wait of every command that is not deferred.
     */
    public void ServerDisconnected() {
        for (RemoteCommandSynchronizer synchronizer : snapshot(false)) {
            Remove(synchronizer);
            synchronizer.setServerDisconnected();
        }
    }

    private List<RemoteCommandSynchronizer> snapshot(boolean guaranteedDelivery) {
        List<RemoteCommandSynchronizer> result = new ArrayList<>();
        synchronized (synchronizers) {
            for (RemoteCommandSynchronizer synchronizer : synchronizers) {
                if (synchronizer.guaranteedDelivery == guaranteedDelivery)
                    result.add(synchronizer);
            }
        }
        return result;
    }
}
