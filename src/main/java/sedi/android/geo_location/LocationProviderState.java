/*
 * States reported to the server when a location provider is switched.
 */
package sedi.android.geo_location;

public enum LocationProviderState {
    ENABLED,
    DISABLED;
}
