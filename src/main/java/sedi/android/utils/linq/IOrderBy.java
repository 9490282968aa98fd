/*
 * Callback returning a Comparable sort key for an item.
 */
package sedi.android.utils.linq;

public interface IOrderBy<T> {

    Comparable OrderBy(T item);
}
