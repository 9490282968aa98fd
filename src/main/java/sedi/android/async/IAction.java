/*
 * Callback that receives one value of type T and returns nothing.
 */
package sedi.android.async;

public interface IAction<T> {
    void action(T param);
}
