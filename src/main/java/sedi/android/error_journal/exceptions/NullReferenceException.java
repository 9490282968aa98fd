/*
 * A checked exception that carries only a message, passed to Exception's constructor.
 */
package sedi.android.error_journal.exceptions;

public class NullReferenceException extends Exception {
    public NullReferenceException(String message) {
        super(message);
    }
}
