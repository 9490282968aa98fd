/*
 * Carries a command byte array; getCommand returns that same array.
 */
package sedi.android.otto.Events;

public class SendOldCommandEvent {
    private byte[] command;
    public SendOldCommandEvent(byte[] command) {
        this.command = command;
    }

    public byte[] getCommand() {
        return command;
    }
}
