package sedi.android.utils;

/**
 * Called after every change to InformationLogger's messages, on the thread that made the change.
 */
public interface IInformationLoggerListner {

    void updateMessageLog();

}
