/*
 * Callback that converts one input item into an output value.
 */
package sedi.android.utils.linq;

public interface ISelect<Tin,Tout> {

    Tout Select(Tin item);
}
