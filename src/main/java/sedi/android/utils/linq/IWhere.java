/*
 * Predicate callback that tests one item against a condition.
 */
package sedi.android.utils.linq;

public interface IWhere<T> {

    boolean Condition(T item);

}
