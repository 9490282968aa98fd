/*
 * Pairs a command name with its byte payload; the constructor keeps the given array reference
 * rather than a copy.
 */
package sedi.android.net;

public class QueueCommandInfo {
    public QueueCommandInfo(String Command, byte[] Data)
    {
        commandName = Command;
        commandData = Data;
    }

    private String commandName;
    private byte[] commandData;

    public String getCommandName()
    {
        return commandName;
    }

    public byte[] getCommandData()
    {
        return commandData;
    }

}
