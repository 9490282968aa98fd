/*
 * Delivers an asynchronous result of type T, or its failure.
 */
package sedi.android.net;

public interface ISimpleCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
