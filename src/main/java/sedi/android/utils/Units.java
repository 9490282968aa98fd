/*
 * Distance units; TransferPoint passes Kilometers to GeoTools.calculateDistance.
 */
package sedi.android.utils;

public enum Units {
    Meters,Kilometers, Miles, Knots
}
