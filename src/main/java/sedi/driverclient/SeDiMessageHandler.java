/*
 * Routes messages posted to a main-looper Handler. Each message whose obj is a MessageObject is
 * matched by name and forwarded either to SeDiDriverClient.Instance or, for command data, to every
 * registered CommandReceiver. The constructor registers the client singleton as a receiver, and
 * nothing is registered if it is still null. Other code gets the Handler through getHandler and
 * posts to it. Any exception from a branch is caught and shown as an error toast with code 268.
 */
package sedi.driverclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import sedi.android.net.MessageObject;
import sedi.android.ui.CommandReceiver;
import sedi.android.ui.ToastHelper;

public class SeDiMessageHandler {

    public SeDiMessageHandler() {
        addReceiver(SeDiDriverClient.Instance);
        // Binding to the main looper makes every dispatch below run on the UI thread, whichever
        // thread posted the message.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages without a MessageObject payload are dropped silently.
                if (!(msg.obj instanceof MessageObject)) {
                    return;
                }
                try {
                    MessageObject msgObj = (MessageObject) msg.obj;
                    if (msgObj.isMessage("NAT")) {

                        SeDiDriverClient.Instance.showSmsAuthDialog();

                    } else if (msgObj.isMessage("IC")) {

                        // Argument 0 must be an Integer; a wrong type or null fails the cast or
                        // unboxing and ends in the catch below.
                        SeDiDriverClient.Instance.informClear((int) msgObj.getArguments()[0]);

                    } else if (msgObj.isMessage("OC")) {

                        SeDiDriverClient.Instance.onServerConnected();

                    } else if (msgObj.isMessage("OD")) {

                        SeDiDriverClient.Instance.onServerDisconnected();

                    } else if (msgObj.isMessage("IM")) {

                        SeDiDriverClient.Instance.informMessage((String) msgObj.getArguments()[0]);

                    } else if (msgObj.isMessage("ISD")) {

                        // The Vector check skips the update without error when the payload has
                        // another type.
                        if (msgObj.getArguments()[0] instanceof Vector) {
                            SeDiDriverClient.Instance.onDriversReceived((Vector) msgObj.getArguments()[0], true);
                        }

                    } else if (msgObj.isMessage("ISC")) {

                        if (msgObj.getArguments()[0] instanceof Vector) {
                            SeDiDriverClient.Instance.onCarsReceived((Vector) msgObj.getArguments()[0], true);
                        }

                    } else if (msgObj.isMessage("ISDA")) {
                        // ISDA carries a command name, a string array and a byte payload; every
                        // receiver that says it can handle the name gets the call, so several
                        // receivers may act on one message.
                        for (CommandReceiver receiver : receivers) {
                            if (receiver != null && receiver.canHandleCommand((String) msgObj.getArguments()[0])) {
                                receiver.onCommandReceived((String) msgObj.getArguments()[0],
                                        (String[]) msgObj.getArguments()[1],
                                        (byte[]) msgObj.getArguments()[2]);
                            }
                        }
                    } else if (msgObj.isMessage("IANIM")) {
                        SeDiDriverClient.Instance.updateGpsConnImages();
                    } else if (msgObj.isMessage("ICERR")) {
                        SeDiDriverClient.Instance.onConnectionError();
                    }
                } catch (Exception ex) {
                    ToastHelper.showError(268, ex);
                }
            }
        };
    }

    public Handler getHandler() {
        return messageHandler;
    }

    /**
     * Null is ignored, but duplicates are not checked, so a receiver added twice is called twice
     * per command.
     */
    public void addReceiver(CommandReceiver receiver) {
        if (receiver != null) {
            receivers.add(receiver);
        }
    }

    public void removeReceiver(CommandReceiver receiver) {
        if (receiver != null) {
            // List.remove drops only the first matching entry, so a receiver added twice needs two
            // removals.
            receivers.remove(receiver);
        }
    }

    private final List<CommandReceiver> receivers = new ArrayList<>();
    private final Handler messageHandler;
}
