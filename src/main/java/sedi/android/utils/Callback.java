/*
 * Single-method callback that BourseManager runs just before inserting a new order.
 */
package sedi.android.utils;

public interface Callback {
    void action();
}
