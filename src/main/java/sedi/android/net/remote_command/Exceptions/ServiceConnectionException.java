/*
 * Checked exception for a failed service connection; getMessage and toString both return one fixed
 * retry-later text.
 */
package sedi.android.net.remote_command.Exceptions;

public class ServiceConnectionException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String mMessage = "Service connection error. Try later.";

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
