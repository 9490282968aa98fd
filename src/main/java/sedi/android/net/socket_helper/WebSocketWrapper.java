/*
 * SignalR transport that SocketManager uses when WebSockets are selected. The constructor builds
 * an HTTPS hub connection to the host on fixed port 9011; the port argument is stored but not used
 * in the URL. It also subscribes to the hub's SendCommand method, where each message carries one
 * Base64 command that is decoded and passed to RemoteCommandReceiver. Outgoing commands are
 * Base64-encoded and invoked under the same hub method name. Connection state is read straight
 * from the hub connection's ConnectionState.
 */
package sedi.android.net.socket_helper;

import android.util.Base64;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.MessageReceivedHandler;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.google.gson.JsonElement;

import java.io.IOException;

import sedi.android.async.AsyncAction;
import sedi.android.net.remote_command.RemoteCommandReceiver;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;
import sedi.driverclient.SeDiDriverClient;

public class WebSocketWrapper implements ISocket {
    private String mServerAddress;
    private int mServerPort;
    private HubConnection mConnect;
    private HubProxy mProxy;
    private SocketWrapperEvents mHandler;

    public WebSocketWrapper(String serverAddress, int port, SocketWrapperEvents handler) {
        mServerAddress = serverAddress;
        mServerPort = port;
        mHandler = handler;
        String connectionUrl = "https://" + serverAddress + ":9011/signalr/";
        mConnect = new HubConnection(connectionUrl);
        mProxy = mConnect.createHubProxy("DriversHub");

        // Only the first argument is read, and a decode or handling error is logged here rather
        // than thrown back to the SignalR client.
        mProxy.subscribe("SendCommand").addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                try {
                    String corterBase64 = jsonElements[0].getAsString();
                    byte[] corter = Base64.decode(corterBase64, Base64.NO_WRAP);
                    RemoteCommandReceiver.GetInstance().Handle(corter);
                } catch (Exception ex) {
                    LogUtil.log(ex);
                }
            }
        });
    }

    @Override
    public void Connect() {
        // Start completes asynchronously. Success notifies the handler and resets the connection
        // step to 0, and failure is logged and reported as Disconnected. Both are skipped once
        // Dispose has cleared mHandler.
        mConnect.start()
            .done(v -> {
                if (mHandler != null) {
                    mHandler.Connected();
                    SocketManager.GetInstance().setConnectionStep(0);
                }
            })
            .onError(e -> {
                LogUtil.log(e);
                if (mHandler != null)
                    mHandler.Disconnected();
            });

        mConnect.received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement jsonElements) {
            }
        });

    }

    @Override
    public void SendCommand(byte[] commandData) throws IOException {
        // After Dispose clears mProxy, commands are dropped without error.
        if (mProxy == null)
            return;

        AsyncAction.run(() -> {
           try {
               String dataBase64 = Base64.encodeToString(commandData, Base64.NO_WRAP);
               // Hub-side errors are only logged through onError; the catch handles exceptions
               // thrown synchronously by the encoding or the invoke call.
               mProxy.invoke("SendCommand", dataBase64)
                   .done(new Action<Void>() {
                       @Override
                       public void run(Void aVoid) throws Exception {
                       }
                   })
                   .onError(e -> LogUtil.log(e));
           } catch (Exception e) {
               LogUtil.log(e);
               throw e;
           }

           return null;
        });
    }

    @Override
    public void Dispose() {
        try {
            if(SeDiDriverClient.sDisconnectTime <= 0) {
                SeDiDriverClient.sDisconnectTime = System.currentTimeMillis();
            }
            mHandler = null;
            // A connection still connecting is disconnected before stop. Clearing both references
            // makes IsConnected, IsConnecting and SendCommand treat this wrapper as closed.
            if (mConnect != null) {
                if (mConnect.getState() == ConnectionState.Connecting)
                    mConnect.disconnect();
                mConnect.stop();
                mConnect = null;
                mProxy = null;
            }
        } catch (Exception ex) {
            ToastHelper.showError(71, ex);
        }
    }

    @Override
    public boolean IsConnected() {
        return mConnect != null && mConnect.getState() == ConnectionState.Connected;
    }

    @Override
    public boolean IsConnecting() {
        return mConnect != null && mConnect.getState() == ConnectionState.Connecting;
    }
}
