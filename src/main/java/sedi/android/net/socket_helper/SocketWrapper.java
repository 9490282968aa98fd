/*
 * Raw TCP transport. Connect opens a blocking SocketChannel with a 7-second connect timeout and
 * starts a daemon thread. That thread's run loop reads length-prefixed frames and hands each body
 * to RemoteCommandReceiver, while SendCommand writes bytes through AsyncAction under a shared
 * lock. Connect, send and read failures all go through the private Disconnect. Disconnect stamps
 * the first disconnect time and, during first authorization, counts failures in SocketManager's
 * connection step. It then either shows a repeat/exit dialog on the third failure or notifies the
 * handler and disposes the channel. An unresolvable host during connect can rotate the address
 * through a fixed reserve list.
 */
package sedi.android.net.socket_helper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.remote_command.RemoteCommandReceiver;
import sedi.android.timer_tasks.NetworkStateObserver;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.BinaryConverter;

public class SocketWrapper implements Runnable, ISocket {
    private String mServerAddress;
    private int mServerPort;
    private Thread mSocketThread;
    private SocketChannel mSocketChanel;
    private SocketWrapperEvents mHandler;

    /**
     * The position is static so it survives across the new SocketWrapper that SocketManager
     * creates for each connect.
     */
    private static int reservServerPosition = 0;
    private String[] reservServers = new String[]{"reserve-a.dispatch.example", "reserve-b.dispatch.example", "primary.dispatch.example"};

    public SocketWrapper(String serverAddress, int tcpPort, SocketWrapperEvents handler) {
        mServerAddress = serverAddress;
        mServerPort = tcpPort;
        mHandler = handler;
    }

    @Override
    public void Connect() {
        String serverAdress = mServerAddress;
        try {
            // Once the step has passed 3 during first authorization, meaning the failure dialog is
            // up, attempts are skipped until a dialog choice resets the step to 0.
            if(SocketManager.GetInstance().getConnectionStep() > 3 && SeDiDriverClient.IsFirstAuthorization) {
                return;
            }
            mSocketChanel = SocketChannel.open();
            mSocketChanel.socket().connect(new InetSocketAddress(mServerAddress, mServerPort), 7000);
            // ReadData reads through the socket's InputStream, which works only while the channel
            // is in blocking mode.
            mSocketChanel.configureBlocking(true);
            mSocketThread = new Thread(this);
            mSocketThread.setDaemon(true);
            mSocketThread.start();
            LogUtil.log(LogUtil.INFO, "Connect to server %s", mServerAddress);
            if (mHandler != null) {
                mHandler.Connected();
                SocketManager.GetInstance().setConnectionStep(0);
            }
        } catch (Exception ex) {
            boolean isHasLan = Application.haveLan(SeDiDriverClient.Instance);
            boolean isClientHost = ex instanceof UnknownHostException;
            // UnknownHostException and SocketTimeoutException are tested before IOException
            // because both extend it; any other exception gets an empty label.
            String exceptionType = isClientHost ? "UnknownHostException: " :
                ex instanceof SocketTimeoutException ? "SocketTimeoutException: " :
                    ex instanceof IOException ? "IOException: " : "";
            // Unresolvable host: switch to the next reserve server
            if(isHasLan && isClientHost && !isIgnoredAppBuild() && !SeDiDriverClient.IsFullAuthorized) {
                // This runs only with a network present, a build type not excluded and no full
                // authorization. Example: at position 0 the address becomes the first reserve
                // entry and the position becomes 1; at position 2 it wraps to 0. The failure
                // report still names the original host kept in serverAdress.
                mServerAddress = reservServers[reservServerPosition];
                reservServerPosition = ++reservServerPosition % reservServers.length;
                Prefs.setValue("SERVER_ADDRESS", mServerAddress);
                LogUtil.log(LogUtil.ERROR, "ApiConnector change by: %s", mServerAddress);
            }
            LogUtil.log(LogUtil.INFO, ex.getMessage());
            Disconnect(serverAdress, mServerPort, exceptionType, ex);
        }
    }

    private void Disconnect(String serverAdress, int mServerPort, String exceptionType, Exception ex) {
        // Dialog text made of the host, the label and the top three stack frames joined by arrows.
        String result = serverAdress + " " + exceptionType  + "\t" + ex.getStackTrace()[0] + " -> "
            + ex.getStackTrace()[1] + " -> " + ex.getStackTrace()[2];

        // Only the first disconnect is stamped; later failures keep the earlier time until it is
        // cleared to zero or below.
        if(SeDiDriverClient.sDisconnectTime <= 0) {
            SeDiDriverClient.sDisconnectTime = System.currentTimeMillis();
        }
        // During first authorization, each failure below step 3 advances the step 0→1→2→3, so the
        // third consecutive failure takes the dialog branch. In that branch the handler is not
        // notified and the channel is not disposed.
        if(SocketManager.GetInstance().getConnectionStep() < 3 && SeDiDriverClient.IsFirstAuthorization) {
            SocketManager.GetInstance().setConnectionStep(SocketManager.GetInstance().getConnectionStep() + 1);
        }
        if(SocketManager.GetInstance().getConnectionStep() == 3 && SeDiDriverClient.IsFirstAuthorization) {
            // On the UI thread the step first moves to 4, which makes Connect and later Disconnect
            // calls return early until a choice is made.
            SeDiDriverClient.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SocketManager.GetInstance().setConnectionStep(SocketManager.GetInstance().getConnectionStep() + 1);
                    try {
                        // OnOkClick and OnCancelButtonClick reset the step to 0 so connecting is
                        // allowed again; onCancelClick calls tryExit.
                        MessageBox.show(Application.getInstance().getString(R.string.msg_ServerConnectionIsFail) + " " + result, null, new UserChoiseListener() {
                            @Override
                            public void OnOkClick() {
                                super.OnOkClick();
                                SocketManager.GetInstance().setConnectionStep(0);
                            }

                            @Override
                            public void OnCancelButtonClick() {
                                super.OnCancelButtonClick();
                                SocketManager.GetInstance().setConnectionStep(0);
                            }

                            @Override
                            public void onCancelClick() {
                                super.onCancelClick();
                                SeDiDriverClient.Instance.tryExit();
                            }
                        }, true, new int[]{R.string.Repeat, R.string.Exit});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else{
            if(SocketManager.GetInstance().getConnectionStep() > 3 && SeDiDriverClient.IsFirstAuthorization) {
                return;
            }
            // The handler is notified before Dispose because Dispose clears mHandler.
            if (mHandler != null)
                mHandler.Disconnected();
            Dispose();
        }
    }

    @Override
    public void SendCommand(final byte[] commandData) throws IOException {
        if (mSocketChanel == null)
            return;
        AsyncAction.run(() -> {
           try {
               // The shared lock keeps two commands' bytes from interleaving. The loop repeats
               // because one channel write may send only part of the buffer.
               synchronized (Utils.SOCKET_SYNC) {
                   ByteBuffer buffer = ByteBuffer.wrap(commandData);
                   while (buffer.hasRemaining()) mSocketChanel.write(buffer);
               }
           } catch (IOException e) {
               LogUtil.log(e);
               Disconnect(mServerAddress, mServerPort, "IOException: ", e);
               throw e;
           }

           return null;
        });
    }

    @Override
    public void run() {
        // A SocketTimeoutException is reported and passed to Disconnect, but the loop keeps
        // reading. Any other exception ends the thread after Disconnect.
        while (true) {
            String serverAdress = mServerAddress;
            try {
                RemoteCommandReceiver.GetInstance().Handle(ReadData());
                NetworkStateObserver.ResetTimeouts();
            } catch (SocketTimeoutException ex) {
                ToastHelper.showError(72, ex);
                Disconnect(serverAdress, mServerPort, "SocketTimeoutException: ", ex);
            } catch (Exception ex) {
                final String exceptionType = ex instanceof UnknownHostException ? "UnknownHostException" : "";
                Disconnect(serverAdress, mServerPort, exceptionType + ": ", ex);
                // The toast appears only if Disconnect left the handler set; the normal teardown
                // path runs Dispose, which clears it.
                if (mHandler != null)
                    ToastHelper.showError(73, ex);
                break;
            }
        }
    }

    // Reads one command: a 4-byte length header followed by the command body
    private byte[] ReadData() throws Exception {
        byte[] intBuffer = new byte[4];
        int result = 0;
        do
            result = mSocketChanel.socket().getInputStream().read(intBuffer);
        while (result == 0);
        if (result < 0)
            throw new Exception("Socked dead");
        // A read may return fewer than 4 header bytes, so the rest is read into the same buffer at
        // the next offset.
        int headerRead = result;
        while (headerRead < intBuffer.length) {
            result = mSocketChanel.socket().getInputStream().read(intBuffer, headerRead, intBuffer.length - headerRead);
            if (result < 0)
                throw new Exception("Socked dead");
            headerRead += result;
        }
        // Lengths above 1,000,000 bytes are rejected before the body buffer is allocated.
        int dataSize = BinaryConverter.ToInt(intBuffer);
        if (dataSize > 1000000)
            throw new Exception("The client's command has an incorrect size: Command Length");

        byte[] data = new byte[dataSize];

        int offset = 0;
        int read = 0;
        // A read of 0 or less here counts as a broken frame. Example: a header decoding to 10 with
        // reads of 6 and then 4 bytes fills offsets 0–5 and then 6–9.
        while (offset < dataSize) {
            read = mSocketChanel.socket().getInputStream().read(data, offset, dataSize - offset);
            if (read <= 0)
                throw new Exception("The client's command has an incorrect size: Command Length");
            offset += read;
        }
        return data;
    }

    @Override
    public void Dispose() {
        try {
            if(SeDiDriverClient.sDisconnectTime <= 0) {
                SeDiDriverClient.sDisconnectTime = System.currentTimeMillis();
            }
            // After this, later Disconnect calls on this wrapper no longer reach SocketManager.
            mHandler = null;
            if (mSocketChanel != null) {
                mSocketChanel.socket().close();
                mSocketChanel.close();
                LogUtil.log(LogUtil.INFO, "Dispose");
            }
        } catch (Exception ex) {ToastHelper.showError(71, ex);}
    }

    @Override
    public boolean IsConnected() {
        // A dead reader thread makes the link count as down even if the channel is still
        // connected.
        return mSocketThread != null && mSocketChanel.isConnected() && mSocketThread.isAlive();
    }

    @Override
    public boolean IsConnecting() {
        return mSocketThread != null && mSocketChanel.isConnectionPending();
    }

    /**
     * Build types for which Connect skips the reserve-server switch.
     */
    private boolean isIgnoredAppBuild() {
        return Application.isBuildType(BuildTypes.LiveTaxi) ||
                Application.isBuildType(BuildTypes.UjeEdu) ||
                Application.isBuildType(BuildTypes.Busvan) ||
                Application.isBuildType(BuildTypes.Snt) ||
                Application.isBuildType(BuildTypes.MyTaxiPro) ||
                Application.isBuildType(BuildTypes.DobriMir) ||
                Application.isBuildType(BuildTypes.Freedom);
    }
}
