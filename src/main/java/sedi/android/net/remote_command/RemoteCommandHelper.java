/*
 * Connects RemoteCommand to the TinyFormatter binary format. It wraps requests and replies, adds
 * the client language read from the "LANGUAGE" preference, and serializes them to bytes. It parses
 * incoming bytes back into a RemoteCommand and converts a reply's raw result into the expected
 * type.
 */
package sedi.android.net.remote_command;

import sedi.configuration.Prefs;
import sedi.tinytinarytormatter.BinaryArray;
import sedi.tinytinarytormatter.BinaryObject;
import sedi.tinytinarytormatter.TinyFormatter;

public class RemoteCommandHelper {


    /**
     * The varargs parameters become the command's Parameters array, so calling with no parameters
     * gives an empty array and CountParameters of 0.
     */
    public static byte[] GetRemoteCommand(RemoteCommands command, String commandID, RemoteParameter... parameters) {

        RemoteCommand remoteCommand = new RemoteCommand(command, parameters, commandID, Prefs.getString("LANGUAGE"));
        return TinyFormatter.Serialize(remoteCommand);
    }

    /**
     * Uses the four-argument reply constructor, so the serialized reply never carries an exception
     * type.
     */
    public static byte[] GetRemoteCommandResult(String commandId, Object result, String exception) {

        RemoteCommand remoteCommand = new RemoteCommand(commandId, result, exception, Prefs.getString("LANGUAGE"));
        return TinyFormatter.Serialize(remoteCommand);
    }

    public static RemoteCommand GetCommand(byte[] data) {
        return (RemoteCommand) TinyFormatter.Deserialize(data, RemoteCommand.class);
    }
    
    /**
     * A result that is still a BinaryArray or BinaryObject is deserialized into the given type.
     * Otherwise, if the type is an enum, the result's text picks the constant by name; for
     * example, a result of "Off" with type DriverOptimalTariffSettings yields that constant. Any
     * other value is returned unchanged. The checks use exact class equality, and the binary
     * checks come before the enum check.
     */
    public static Object DeserializeResult(Object result, Class<?> type){

        Object oRet = null;

        if(result.getClass() == BinaryArray.class){
            oRet = TinyFormatter.Deserialize((BinaryArray)result, type);
        }
        else if(result.getClass() == BinaryObject.class){
            oRet = TinyFormatter.Deserialize((BinaryObject)result, type);
        }else if(type.isEnum()){
            oRet = TinyFormatter.GetEnumByName(type, result.toString());
        }
        else{
            oRet = result;
        }

        return oRet;
    }
}
