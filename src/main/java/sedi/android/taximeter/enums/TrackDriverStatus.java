/*
 * Four driver track states; plain constants with no fields or behaviour.
 */
package sedi.android.taximeter.enums;

public enum TrackDriverStatus {
    InWay,
    NearCustomer,
    Work,
    WaitNextOrder;
}
