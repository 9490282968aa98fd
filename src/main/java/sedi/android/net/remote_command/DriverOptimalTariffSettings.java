/*
 * Three-valued setting with the constants Disabled, On and Off; it is the type of
 * OptimalTariffSettings in the initialization data.
 */
package sedi.android.net.remote_command;

public enum DriverOptimalTariffSettings {
    Disabled,
    On,
    Off
}
