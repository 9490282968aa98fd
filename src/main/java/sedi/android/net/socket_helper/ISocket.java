/*
 * Transport contract driven by SocketManager: connect, send raw command bytes, dispose and report
 * state.
 */
package sedi.android.net.socket_helper;

import java.io.IOException;

public interface ISocket {

    void Connect();

    void SendCommand(byte[] data) throws IOException;

    void Dispose();

    boolean IsConnected();

    boolean IsConnecting();
}
