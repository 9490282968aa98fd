/*
 * Callback that extracts a double value from an item.
 */
package sedi.android.utils.linq;

public interface IMath<T> {

    double GetValue(T item);
}
