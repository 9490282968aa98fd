/*
 * Checked exception that carries the caller's text; getMessage and toString both return it, and
 * the optional exceptionType string is stored but not read here.
 */
package sedi.android.net.remote_command.Exceptions;

public class RemoteClientException extends Exception {
    private static final long serialVersionUID = 1L;
    private String message;
    private String exceptionType;

    public RemoteClientException(String message) {
        this.message = message;
    }

    public RemoteClientException(String message, String exceptionType) {
        this.message = message;
        this.exceptionType = exceptionType;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return message;
    }

}
