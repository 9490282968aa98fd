/*
 * A point's place relative to a polygon: inside, outside or on its border.
 */
package sedi.android.taximeter.geo_tools;

public enum GeoPointStates {
    In, Out, OnBorder
}
