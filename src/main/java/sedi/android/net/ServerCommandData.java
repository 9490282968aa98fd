/*
 * Holds one received command: its name, string parameters and optional binary data, stored as
 * passed.
 */
package sedi.android.net;

public class ServerCommandData {
    public ServerCommandData(String commandName, String[] params, byte[] binary) {
        this.commandName = commandName;
        this.params = params;
        this.binaryData = binary;
    }

    private String commandName;
    private byte[] binaryData;
    private String[] params;

    public String getCommandName() {
        return commandName;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public String[] getParams() {
        return params;
    }

    public boolean isCommand(String commandName) {
        // Comparison ignores case, so isCommand("CANCEL") matches a command named cancel.
        return this.commandName.equalsIgnoreCase(commandName);
    }
}
