/*
 * Single-method callback that receives either an error or a result of type T; the method may
 * itself throw.
 */
package sedi.android.net.remote_command;

public interface IRemoteCallback<T> {

    void Callback(Exception error, T result) throws Exception;
}
