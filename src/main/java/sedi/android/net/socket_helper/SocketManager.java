/*
 * Process-wide singleton that owns the current server transport and picks it from preferences: a
 * SignalR WebSocketWrapper when USE_WEBSOCKETS is set, otherwise a raw TCP SocketWrapper.
 * Initialize must run before Connect so the server address and port are loaded. The manager passes
 * itself to each transport as the event sink. It relays Connected and Disconnected to the handler
 * set by SetSocketEventHandler and clears the connecting flag on either event. It also holds the
 * connection step counter that SocketWrapper uses to count failed attempts.
 */
package sedi.android.net.socket_helper;

import java.io.IOException;

import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class SocketManager implements SocketWrapperEvents {
    private static final SocketManager m_instance = new SocketManager();

    private ISocket m_socket;
    private String m_serverAddress;
    private int m_serverPort;
    private boolean m_isConnecting;
 

    private SocketWrapperEvents m_handler;

    public static SocketManager GetInstance() {return m_instance;}

    public void Initialize() {
        m_serverAddress = Utils.getServerAdress(SeDiDriverClient.Instance, true);
        m_serverPort = Prefs.getInt("SERVER_PORT");
    }

    /**
     * The unsynchronized flag check drops calls while another connect is running. Inside the lock,
     * a transport that is still connecting is kept; any other transport is disposed and replaced.
     */
    public void Connect() {
        if (m_isConnecting)
            return;
        synchronized (mSyncObject) {
            m_isConnecting = true;
            if (m_socket != null) {
                if (m_socket.IsConnecting())
                    return;
                m_socket.Dispose();
            }
            // Only the WebSocket path rewrites known addresses, which may also change the saved
            // SERVER_ADDRESS.
            if (Prefs.getBool("USE_WEBSOCKETS")) {
                fixServerAddressIP();
                m_socket = new WebSocketWrapper(m_serverAddress, m_serverPort, this);
            } else {
                m_socket = new SocketWrapper(m_serverAddress, m_serverPort, this);
            }
            m_socket.Connect();
            m_isConnecting = false;
        }
    }

    public boolean IsConnected() {
        return m_socket != null && m_socket.IsConnected();
    }

    @Override
    public void Connected() {
        m_isConnecting = false;
        if (m_handler != null)
            m_handler.Connected();
    }

    @Override
    public void Disconnected() {
        m_isConnecting = false;
        if (m_handler != null)
            m_handler.Disconnected();
    }

    /**
     * Only a transport that reports itself connected is torn down; a connecting or dead one stays
     * in place.
     */
    public void Disconnect() {
        if (m_socket == null || !m_socket.IsConnected())
            return;
        synchronized (mSyncObject) {
            m_socket.Dispose();
            m_socket = null;
        }
    }

    public void SendCommand(byte[] commandData) throws IOException {
        // When nothing is connected and no connect is under way, a new connection is started
        // (unless the driver disconnected by hand) and this command fails.
        if (!m_isConnecting && !IsConnected()) {
            if(!SeDiDriverClient.Instance.IsManualDisconnect()) {
                Connect();
            }
            throw new IOException("Socket is not connected");
        }
        m_socket.SendCommand(commandData);
    }

    public void SetSocketEventHandler(SocketWrapperEvents handler) {
        m_handler = handler;
    }

    /**
     * Counter of failed connection attempts. SocketWrapper advances it, and either transport
     * resets it to 0 on a successful connect.
     */
    private int mConnectStep = 0;
    public int getConnectionStep() {
        return mConnectStep;
    }
    public void setConnectionStep(int step) {
        LogUtil.log(LogUtil.INFO, "Connection step is: %d", step);
        this.mConnectStep = step;
    }

    private final Object mSyncObject = new Object();

    // Replaces known raw server IPs with their host names
    private void fixServerAddressIP() {
        String localAdress = "";
        if(m_serverAddress.equalsIgnoreCase("203.0.113.68")) {
            localAdress = "primary.dispatch.example";
        }
        if(m_serverAddress.equalsIgnoreCase("203.0.113.69")) {
            localAdress = "reserve-b.dispatch.example";
        }
        if(!localAdress.isEmpty()) {
            m_serverAddress = localAdress;
            Prefs.setValue("SERVER_ADDRESS", m_serverAddress);
        }
    }
}
