/*
 * Bridges the socket layer and the UI. Socket connect and disconnect events arrive through the
 * callbacks registered in the constructor, and onServerConnect then restores a cached session,
 * resumes an unfinished authorization, or chooses how the driver signs in. Incoming legacy
 * commands are parsed by HandleOldCommand and filtered by receiveCommand. They are then posted,
 * like status changes, as MessageObject instances to the Android Handler set by reset(). Outgoing
 * legacy commands reuse one ServerCommandBuilder, so each send method holds Utils.SENDING_SYNC
 * while it cleans, fills and builds it.
 */
package sedi.android.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.nio.ByteBuffer;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.messaging.MessageStatus;
import sedi.android.net.remote_command.MobileDriverInfo;
import sedi.android.net.remote_command.RemoteCommandSynchronizerCollection;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.net.socket_helper.SocketWrapperEvents;
import sedi.android.objects.SessionCacheData;
import sedi.android.timer_tasks.NetworkStateObserver;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.SelectDriverForm;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;
import sedi.driverclient.realm_db.data.DeviceUserAccount;
import sedi.driverclient.services.UserAuthManager;

/**
 * Serverとの通信を行うためのクラスです。
 * Serverからのコマンドを受信した場合は、receiveCommand()で処理します。
 */
public final class ServerConnection implements ICommandReceiver {
    /**
     * Kept so a later connect can see whether the driver selection form is already open; it is
     * assigned on the main thread.
     */
    public SelectDriverForm mDriverForm;
    /**
     * Null until reset() is called; while it is null, SendMsg drops every message.
     */
    private Handler messageHandler;
    // Command Builder Class
    private ServerCommandBuilder commandBuilder = new ServerCommandBuilder();

    public ServerConnection() {
        // Подключаем события потоков для обработки состояний.
        SocketManager.GetInstance().SetSocketEventHandler(new SocketWrapperEvents() {
            @Override
            public void Connected() {
                onServerConnect();
                NetworkStateObserver.ResetTimeouts();
            }

            @Override
            public void Disconnected() {
                onServerDisconnect();
            }
        });
    }

    /**
     * Устанавливает обработчик сообщений об изменении статуса подключения.
     *
     * @param handler обработчик сообщений.
     */
    public void reset(Handler handler) {
        messageHandler = handler;
    }

    /**
     * Вызывается при подключении к серверу.
     */
    @Override
    public void onServerConnect() {
        // The remote command synchronizers learn of the connection before any authorization step
        // below runs.
        RemoteCommandSynchronizerCollection.GetInstance().ServerConnected();

        // Only the first authorization picks a sign-in path: a saved SESSION_DATA JSON is restored
        // directly. Later connects just call reconnect().
        if (SeDiDriverClient.IsFirstAuthorization) {
            String sessionData = Prefs.getString("SESSION_DATA");
            if (!TextUtils.isEmpty(sessionData)) {
                SessionCacheData sessionCacheData = new Gson().fromJson(sessionData, SessionCacheData.class);
                UserAuthManager.me().restoreSession(SeDiDriverClient.Instance, sessionCacheData);
            } else {
                // && binds tighter than ||, so this returns when the selection form exists and is
                // showing, or when the SMS dialog is showing, so no second sign-in flow starts.
                if (mDriverForm != null && mDriverForm.isShowing() || SmsAuthorizationDialog.isShowing) return;

                MobileDriverInfo tempDriver = UserAuthManager.me().getTempDriverData();
                // A driver kept from an unfinished authorization is processed again with its
                // licence key.
                if (tempDriver != null) {
                    UserAuthManager.me().processedDriverInfoResult(SeDiDriverClient.Instance, tempDriver.getLicenceKey(), tempDriver);
                } else {
                    DeviceUserAccount[] drivers = UserAuthManager.me().getDeviceUsers();
                    if (drivers == null) return;
                    if (Prefs.getBool("CALL_TO_ROBOT_PROCESSING"))
                    //ако прошли по "позвонить роботу"
                    {
                        // The robot-call flag is cleared before authorizing, so the next connect
                        // does not take this path again.
                        Prefs.setValue("CALL_TO_ROBOT_PROCESSING", false);
                        SeDiDriverClient.Instance.doAuthorizationOnServer(SeDiDriverClient.Instance, Prefs.getString("FIREBASE_KEY"));
                    } else if (drivers.length == 0) {
                        // With no accounts on the device, the UI is asked through NEWAUTHTASK to
                        // start a new authorization.
                        SendMsg(MainMessages.NEWAUTHTASK);
                    } else if (drivers.length == 1 && Application.getNewRegisterUser() != null && Application.getNewRegisterUser().equals(drivers[0])) {
                        UserAuthManager.me().getDriverInfo(SeDiDriverClient.Instance, drivers[0].getDriverKey());
                    } else {
                        // Any other account list opens the selection form, which is a UI object
                        // and so is built on the main thread.
                        AsyncAction.runInMainThread(() -> {
                            mDriverForm = new SelectDriverForm();
                            mDriverForm.setDrivers(drivers).Show();
                        });
                    }
                }
            }
        } else UserAuthManager.me().reconnect();
    }

    /**
     * Вызывается при отключении от сервера. Рассылает сообщения в хендлеры.
     */
    @Override
    public void onServerDisconnect() {
      RemoteCommandSynchronizerCollection.GetInstance().ServerDisconnected();
      SendMsg(MainMessages.ON_DISCONNECTED);
    }

    /**
     * Обрабатывает полученные с сервера сообщения.
     *
     * @param commandData
     */
    public void receiveCommand(ServerCommandData commandData) {
        // Null or nameless commands are dropped; others reach the UI as INFORMSOCKETDATA with
        // name, params and binary data as arguments, in that order.
        if (commandData == null) {
            return;
        }
        if (commandData.getCommandName().length() == 0) {
            return;
        }
        SendMsg(MainMessages.INFORMSOCKETDATA, commandData.getCommandName(), commandData.getParams(), commandData.getBinaryData());
    }

    /**
     * Выполняет отправку сообщения в потоки.
     *
     * @param messageType - тип сообщения.
     * @param args        - аргументы команды.
     */
    public void SendMsg(String messageType, Object... args) {
        if (messageHandler == null) return;

        // The varargs array becomes the MessageObject arguments, so SendMsg(ON_DISCONNECTED)
        // carries an empty array.
        Message msg = messageHandler.obtainMessage();
        msg.obj = new MessageObject(messageType, args);
        messageHandler.sendMessage(msg);
    }

    /**
     * Отключает сервис. Рассылает сообщение об отключении.
     *
     */
    public void Disconnect() {
        // The UI is told before the socket is closed.
        SendMsg(MainMessages.ON_DISCONNECTED);
        SocketManager.GetInstance().Disconnect();
    }

    public void sendMessage(int accept, String messageId) throws Exception {
        // SENDING_SYNC serializes this send with the other send methods here.
        synchronized (Utils.SENDING_SYNC) {
            ServerProxy.GetInstance().SendMessage(accept, messageId);
        }
    }

    public void sendDataMessageStatus(String messageId, String accept) throws Exception {
        synchronized (Utils.SENDING_SYNC) {
            MessageStatus status = MessageStatus.Unknown;
            // Matching is case-sensitive; any string other than the three names leaves Unknown,
            // and a null accept makes the switch throw NullPointerException.
            switch (accept) {
                case "Read":
                    status = MessageStatus.Read;
                    break;
                case "Received":
                    status = MessageStatus.Received;
                    break;
                case "Unknown":
                    status = MessageStatus.Unknown;
                    break;
            }
            // messageId must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException to the caller.
            ServerProxy.GetInstance().SendMessageStatus(Integer.parseInt(messageId), status);
        }
    }

    public void sendGetBalanceInfo() throws Exception {
        synchronized (Utils.SENDING_SYNC) {
            //EN: new server command builder
            //RU: новый объект строителя команды.
            commandBuilder.clean();
            commandBuilder.setCommandName("getbalanceinfo");
            //EN: Send current command
            //RU: отправить что построил.
            ServerProxy.GetInstance().SendOldCommand(commandBuilder.buildCommand());
        }
    }

    /**
     * Parses a legacy command: a count byte, then that many entries, each a 4-byte big-endian
     * length followed by UTF-8 bytes. The first entry is the command name and the rest become
     * params.
     */
    public void HandleOldCommand(byte[] data) {
        String commandName = "";
        try {
            ByteBuffer message = ByteBuffer.wrap(data);
            int num = message.get();
            // A leading zero byte means the count sits in the next byte, so 00 03 gives num 3.
            if (num == 0) num = message.get(); // for new length byte order
            // Java bytes are signed, so a count byte 0xFF reads as -1 and becomes 255, and a zero
            // count becomes 256.
            if (num <= 0) num = num + 256; // add one unsigned byte (lower value not used really)
            // Example: num 3 gives the name plus a params array of length 2.
            String[] params = new String[num - 1];
            if (num > 0) {
                for (int i = 0; i < num; i++) {
                    // get length of string
                    int len = message.getInt();
                    // The command is abandoned with no error shown.
                    if (len < 0 || len > 1024 * 1024) return; // wrong format - skip package

                    // get string as bytes
                    byte[] str = new byte[len];
                    // If fewer bytes remain than the length announces, ByteBuffer throws
                    // BufferUnderflowException, which is caught below.
                    message.get(str);

                    // reserialize string
                    String s;
                    if (len == 0) s = ""; // empry string
                    else s = new String(str, "UTF-8");
                    if (i == 0) commandName = s; // first parameter - title
                    else params[i - 1] = s;
                }
            }

            // No binary part is parsed in this format, so null is passed.
            ServerCommandData commandData = new ServerCommandData(commandName, params, null);
            // An empty first entry leads to no dispatch.
            if (commandData.getCommandName().length() > 0) {
                Log.i("HandleOldCommand", commandName);
                receiveCommand(commandData);
            }
        } catch (Exception ex) {
            // Any parsing failure is shown through ToastHelper and does not propagate to the
            // caller.
            ToastHelper.showError(42, ex);
        }
    }

    public void sendDataCancel(int cancelObjectId) throws Exception {
        synchronized (Utils.SENDING_SYNC) {
            //EN: new server command builder
            //RU: новый объект строителя команды.
            commandBuilder.clean();
            commandBuilder.setCommandName("cancel");
            // The order id is sent as its decimal string, so 42 becomes "42"; builder locking
            // works as in sendGetBalanceInfo.
            commandBuilder.addArgument("order", Integer.toString(cancelObjectId));
            //EN: Send current command
            //RU: отправить что построил.
            ServerProxy.GetInstance().SendOldCommand(commandBuilder.buildCommand());
        }
    }


}
