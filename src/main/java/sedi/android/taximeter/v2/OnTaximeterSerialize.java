/*
 * Contract for objects that write their state to a byte array.
 */
package sedi.android.taximeter.v2;

public interface OnTaximeterSerialize {
    byte[] serialize();
}
