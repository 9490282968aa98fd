/*
 * Serializes one outgoing legacy command into bytes: callers clean(), set a name, add string and
 * binary arguments, then call buildCommand(). The output is a 4-byte big-endian entry count
 * followed by length-prefixed entries: the UTF-8 name, each string argument in the order added,
 * then each binary block.
 */
package sedi.android.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import sedi.android.ui.ToastHelper;

/**
 * Serverに送るコマンドを構成するためのクラスです。
 * コマンドのバイトデータを作成する機能を持ちます。
 * コマンドはclean()→setCommandName()→addArgument()→...の順でフィールドやパラメータを設定することで構成されます。
 */
public class ServerCommandBuilder {
    /**
     * Starts as null, so clean() or setCommandName() must run before buildCommand(), whose
     * length() check would otherwise throw.
     */
    private String commandName;
    private Vector<KeyValuePair> commandParams = new Vector<KeyValuePair>();
    private Vector<KeyValuePair> binaryParams = new Vector<KeyValuePair>();

    private ByteArrayOutputStream arrayStream;
    private DataOutputStream dataStream;

    public ServerCommandBuilder() {
        arrayStream = new ByteArrayOutputStream();
        dataStream = new DataOutputStream(arrayStream);
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public void addBinaryData(String fieldName, byte[] fieldData) {
        this.binaryParams.addElement(new KeyValuePair(fieldName, fieldData));
    }

    public void addArgument(String argName, String argValue) {
        this.commandParams.addElement(new KeyValuePair(argName, argValue));
    }

    /**
     * Добавлениет в очередь записи строку.
     *
     * @param val - строку для записи.
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    private void writeData(String val) throws UnsupportedEncodingException, IOException {
        // The length counts UTF-8 bytes, not characters, so "é" is written with length 2.
        writeData(val.getBytes("UTF-8"));
    }

    /**
     * Добавляет в очередь записи массив байтов.
     *
     * @param buf - массив байтов.
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    private void writeData(byte[] buf) throws UnsupportedEncodingException, IOException {
        // DataOutputStream writes the length big-endian, so a 5-byte value is preceded by 00 00 00
        // 05.
        dataStream.writeInt(buf.length);
        dataStream.write(buf);
    }

    /**
     * Очищает список команды, и текущую очередь.
     */
    public void clean() {
        this.commandParams.removeAllElements();
        this.binaryParams.removeAllElements();
        this.commandName = "";

        // dataStream writes into this buffer, so without the reset a later buildCommand() would
        // return the previous command's bytes with the new ones appended.
        this.arrayStream.reset();
    }

    /**
     * Создает набор байтов рабочей команды.
     *
     * @return - набор байтов с командами.
     * @throws Exception
     */
    public byte[] buildCommand() throws Exception {
        if (this.commandName.length() == 0) {
            throw new Exception("ServerCommandBuilderCommand.buildCommand(),command name is empty");
        } else {
            // The count covers the name plus the string arguments; binary blocks are written after
            // them without being counted. Example: the name getbalanceinfo with no arguments
            // yields 00 00 00 01, then 00 00 00 0E and its 14 bytes.
            dataStream.writeInt(commandParams.size() + 1);

            try {
                // write command
                writeData(this.commandName);

                // write strings data
                for (int i = 0; i < commandParams.size(); i++) {
                    writeData(((KeyValuePair) commandParams.elementAt(i)).getStringValue());
                }

                //write binary data
                for (int i = 0; i < binaryParams.size(); i++) {
                    writeData(((KeyValuePair) binaryParams.elementAt(i)).getBytesValue());
                }

                return arrayStream.toByteArray();

            } catch (UnsupportedEncodingException e) {
                // On an encoding or write error the error is shown and null is returned instead of
                // an exception; bytes already written stay in the buffer until clean().
                ToastHelper.showError(38, e);
            } catch (IOException e) {
                ToastHelper.showError(39, e);
            }
        }
        return null;
    }
}
