/*
 * Callback for taximeter changes; handling cost changes is required, time changes optional.
 */
package sedi.android.taximeter;

public interface TaximeterChangesListener {

    void OnTaximeterCostChanged();

    default void OnTaximeterTimeChanged() {
    }
}
