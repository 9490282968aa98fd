/*
 * Window status values: None alongside the Show and Hide states.
 */
package sedi.android.utils;

public enum WindowsStatusType {
    None, Show, Hide
}
