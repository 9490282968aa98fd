/*
 * Checked exception for a service connection timeout; getMessage and toString return the same
 * fixed retry-later text.
 */
package sedi.android.net.remote_command.Exceptions;

public class TimeoutException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String mMessage = "Service connection timeout. Try later.";

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
