/*
 * Enumerates employee group kinds; declaration order fixes each constant's ordinal.
 */
package sedi.android.net;

/**
 * Типы сотрудников.
 */
public enum EmployeeGroupType {
    TaxiDrivers,
    Test,
    VirtualDispatchers,
    CarsService,
    ConsultingService,
    Farmers,
    GeoService,
    CargoTransportation,
    Evacuator
}
