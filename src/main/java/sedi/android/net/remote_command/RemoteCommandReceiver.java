/*
 * Receives raw command bytes and processes each message in turn on one background thread. A reply
 * is handed to the synchronizer that waits for it. A request is matched by name to a public method
 * of ServerService and invoked with parameters read by the names in that method's annotation. The
 * outcome is then sent back once per command id through ServerProxy.
 */
package sedi.android.net.remote_command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sedi.android.async.ProgressDialogHelper;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;

public class RemoteCommandReceiver{

    private volatile static RemoteCommandReceiver instance;
    /**
     * A single-thread executor runs each message one at a time in the order received.
     * commandIdBank is read and written only from that thread.
     */
    private static ExecutorService pool = Executors.newSingleThreadExecutor();

    /**
     * Holds every command id already answered. It is never cleared, so it grows by one entry for
     * each distinct answered id.
     */
    HashSet<String> commandIdBank = new HashSet<>();

    public static RemoteCommandReceiver GetInstance() {
        if (instance == null) {
            synchronized (RemoteCommandReceiver.class) {
                if (instance == null) {
                    instance = new RemoteCommandReceiver();
                }
            }
        }
        return instance;
    }

    /**
     * Returns as soon as the task is queued; the work happens later on the pool thread.
     */
    public void Handle(byte[] data) {

        HandlerCommand handlerCommand = new HandlerCommand(data);
        pool.submit(handlerCommand);
    }


    public class HandlerCommand implements Runnable {

        byte[] command;

        public HandlerCommand(byte[] command) {
            this.command = command;
        }

        @Override
        public void run() {

            RemoteCommand remoteCommand = null;

            try{
                // A parse failure leaves remoteCommand null, and the message is dropped without
                // any reply.
                remoteCommand = RemoteCommandHelper.GetCommand(command);
            }catch (Exception ex){
                //ошибка десериализации
            }

            if(remoteCommand == null)
                return;

            try {

                // A reply completes the waiting request with its result, exception text and
                // exception type, and no reply is sent back for it.
                if(remoteCommand.IsResult){
                    RemoteCommandSynchronizerCollection.GetInstance().Stop(remoteCommand.CommandId, remoteCommand.Result, remoteCommand.Exception, remoteCommand.ExceptionType);
                    return;
                }


                // The exception text starts empty rather than null, so a successful call replies
                // with an empty exception string.
                Object result = null;
                String exception = "";

                Method method = null;

                // Methods are matched by name only and the first match wins, so overloads of one
                // name cannot be told apart.
                for(Method m : ServerService.class.getMethods()){
                    if(m.getName().equals(remoteCommand.Command)){
                        method = m;
                        break;
                    }
                }

                if(method != null){

                    Class[] methodParams = method.getParameterTypes();
                    RemoteCommandParametersInfo annotation = method.getAnnotation(RemoteCommandParametersInfo.class);

                    // Each parameter is looked up by the annotation name at the same index as the
                    // method's parameter type.
                    Object[] params = new Object[methodParams.length];
                    for(int i = 0; i < methodParams.length; i++){
                        try {
                            params[i] = remoteCommand.GetParameter(annotation.parameters()[i], methodParams[i]);
                        }
                        catch(Exception ex){
                            // A parameter that fails to convert is left null in params and the
                            // loop goes on with the rest.
                            ToastHelper.showError(990, ex);
                        }
                    }

                    try {

                        // Exceptions thrown by the invoked method are shown and reported
                        // in the reply.
                        result = method.invoke(ServerService.GetInstance(), params);
                    }
                    catch (InvocationTargetException ex) {
                        // The message of the exception thrown inside the method goes into the
                        // reply, falling back to toString when the message is null.
                        Throwable target = ex.getTargetException();
                        exception = target.getMessage() != null ? target.getMessage() : target.toString();
                        ToastHelper.showError(51, (Exception)ex.getTargetException()); // тут ошибка 51!!!
                    }
                    catch (Exception ex) {
                        exception = ex.getMessage();
                        if(ex.getMessage() == null){
                            // A failure with no message gets a toast naming the command and the
                            // parameter count instead.
                            ToastHelper.showError(51, new Exception(String.format("remoteCommand: %s, parametersCount: %d", remoteCommand.Command, params.length)));
                        }else {
                            ToastHelper.showError(51, ex); // тут ошибка 51!!!
                        }
                    }

                }else{
                    // An unknown command is not invoked, but a reply with this text is still sent
                    // when an id is present.
                    exception = "Method '" + remoteCommand.Command + "' not found";
                }

                // Each command id is answered only once
                if (remoteCommand.CommandId != null && remoteCommand.CommandId.length() > 0 && !commandIdBank.contains(remoteCommand.CommandId)) {

                    // The id is recorded only after the send succeeds, so a failed send leaves the
                    // id free to be answered if the same id arrives again.
                    try {
                        byte[] data = RemoteCommandHelper.GetRemoteCommandResult(remoteCommand.CommandId, result, exception);
                        ServerProxy.GetInstance().SendRemoteCommandData(data);

                        commandIdBank.add(remoteCommand.CommandId);
                    } catch (Exception ex) {
                        ToastHelper.showError(991, ex);
                    }
                }
            }
            catch (Exception ex) {
                // Any other failure is logged and any shown progress dialog is hidden.
                LogUtil.log(LogUtil.ERROR, ex.getMessage());
                ProgressDialogHelper.hide();
            }

        }
    }
}
