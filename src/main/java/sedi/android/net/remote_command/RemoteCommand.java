/*
 * Serves as the single wire message for both directions. A request has a command name and named
 * parameters, and a reply has IsResult set with a result and an exception text. Both kinds carry
 * an optional command id that links a reply to its request. GetParameter and GetResult turn the
 * raw stored values back into typed objects.
 */
package sedi.android.net.remote_command;

public class RemoteCommand{
    public int CountParameters;
    public String Command;
    public String CommandId;
    public String ExceptionType;
    public boolean IsResult;
    public RemoteParameter[] Parameters;
    public String ClientLanguage;
    public String Exception;
    public Object Result;

    public RemoteCommand() {
    }

    /**
     * Passes a null command id, so the request carries no id at all.
     */
    public RemoteCommand(RemoteCommands command, RemoteParameter[] parameters, String clientLanguage) {
       this(command, parameters, null, clientLanguage);
    }

    /**
     * The parameters array must not be null, because its length is read first. The command is
     * stored as the enum constant's toString text.
     */
    public RemoteCommand(RemoteCommands command, RemoteParameter[] parameters, String commandId, String clientLanguage) {
        this.CountParameters = parameters.length;
        this.Command = command.toString();
        this.Parameters = parameters;
        this.ClientLanguage = clientLanguage;


        // A null id leaves CommandId unassigned, so it stays null.
        if(commandId != null)
            this.CommandId = commandId;
    }


    /**
     * Builds a reply. IsResult is true and ExceptionType stays null; the five-argument overload
     * below also sets the exception type.
     */
    public RemoteCommand(String commandId, Object result, String exception, String clientLanguage) {

        CommandId = commandId;
        Result = result;
        Exception = exception;
        IsResult = true;
        ClientLanguage = clientLanguage;
    }

    public RemoteCommand(String commandId, Object result, String exception, String exceptionType, String clientLanguage) {

        CommandId = commandId;
        Result = result;
        Exception = exception;
        ExceptionType = exceptionType;
        IsResult = true;
        ClientLanguage = clientLanguage;
    }

    /**
     * Finds the first parameter whose name matches ignoring case and converts it to cls. For
     * example, asking for "orderid" matches a parameter named "OrderId". If no name matches or the
     * value converts to null, Integer and int give 0, Boolean and boolean give false, and Double
     * and double give 0.0. Any other type gives null.
     */
    public Object GetParameter(String name, Class<?> cls) throws Exception {

        Object oRet = null;

        for(int i = 0; i < Parameters.length; i++){

            if(Parameters[i].Name.toLowerCase().equals(name.toLowerCase())) {
                oRet = Parameters[i].GetValue(cls);
                break;
            }
        }

        // Missing primitive parameters get their default values
        if(oRet == null) {
            if(cls == Integer.class || cls == int.class)
                oRet = 0;
            else if(cls == Boolean.class || cls == boolean.class)
                oRet = false;
            else if(cls == Double.class || cls == double.class)
                oRet = 0.0;
        }

        return oRet;
    }

    /**
     * Delegates to RemoteCommandHelper.DeserializeResult, so the rules for binary objects, arrays
     * and enums are those given there.
     */
    public Object GetResult(Class<?> cls){
        return RemoteCommandHelper.DeserializeResult(this.Result, cls);
    }
}
