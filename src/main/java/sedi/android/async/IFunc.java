/*
 * Work that produces a T and may throw; AsyncJob runs it off the main thread.
 */
package sedi.android.async;

public interface IFunc<T> {
    T Func() throws Exception;
}
