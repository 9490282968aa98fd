package sedi.driverclient.activities.driver_filter_activity;

/**
 * Tariff groups of the driver filter. All stands for the shared values used when no group has its
 * own ones; the order is the order of the tariff spinner in DriverFilterActivity.
 */
public enum TariffType {
    All,
    City,
    Intercity,
    Transfer,
    Rent
}
