package sedi.android.ui;

/**
 * Receives the server commands that SeDiMessageHandler dispatches ("ISDA" messages).
 */
public interface CommandReceiver {
    /**
     * True when this receiver wants the command with the given code.
     */
    boolean canHandleCommand(String commandCode);

    void onCommandReceived(String commandCode, String[] args, byte[] rawData);
}
